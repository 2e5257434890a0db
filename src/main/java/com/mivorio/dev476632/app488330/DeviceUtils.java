package com.mivorio.dev476632.app488330;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class DeviceUtils {
    /**
     * Column counts are set for the display's portrait width; a wider layout adapts them.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels != getReferenceWidth(context);
    }

    /**
     * @return the display's portrait width in pixels
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * @return the resource id that the theme gives the attribute, or 0 when it gives none
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return the primary colour of the given theme (transparent when it has none)
     */
    public static int getThemeColor(Context context, int themeId) {
        TypedArray a = context.obtainStyledAttributes(themeId,
                new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
        try {
            return a.getColor(0, Color.TRANSPARENT);
        } finally {
            a.recycle();
        }
    }

    /**
     * @return black on a light colour, white on a dark one
     */
    public static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
