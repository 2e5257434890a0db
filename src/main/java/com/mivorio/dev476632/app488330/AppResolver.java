package com.mivorio.dev476632.app488330;

import android.content.Context;

public final class AppResolver {
    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getAppTitleResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppTitle(Context context, int titleResId) {
        return titleResId > 0 ? context.getString(titleResId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The screen at that position of the app's screen list, "" when there is none. */
    public static String getActivityName(Context context, int activityIndex) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return activityIndex >= 0 && activityIndex < names.length ? names[activityIndex] : "";
    }
}
