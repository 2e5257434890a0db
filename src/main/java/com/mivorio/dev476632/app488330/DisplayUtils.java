package com.mivorio.dev476632.app488330;

import android.content.Context;
import android.util.TypedValue;

public final class DisplayUtils {
    /**
     * @return dips converted to whole pixels for the context's display
     */
    public static int dpToPx(Context context, float dips) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics()));
    }
}
