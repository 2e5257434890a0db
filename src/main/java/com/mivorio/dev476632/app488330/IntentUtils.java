package com.mivorio.dev476632.app488330;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtils {
    /**
     * Hands the URL to a browser.
     *
     * @throws android.content.ActivityNotFoundException when no app opens it
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens an app link, mivorio://Name: the screen of this app that the activity-class arrays
     * name.
     *
     * @return false when no screen has that name
     */
    public static boolean openUri(Activity activity, Uri uri) {
        String className = NotificationHelper.resolveActivityClass(activity, uri.getHost());
        try {
            Class<?> cls = activity.getClassLoader().loadClass(className);
            if (!Activity.class.isAssignableFrom(cls)) {
                return false;
            }
            activity.startActivity(new Intent(activity, cls));
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** A message to the number of an sms: or smsto: link. */
    public static Intent createIntent(Uri data, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + data.getSchemeSpecificPart()));
    }
}
