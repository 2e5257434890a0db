package com.mivorio.dev476632.app488330;

import android.net.Uri;

public final class UriFilter {
    /**
     * The link to hand to another app. The code is the caller's own for the kind of link; every
     * kind passes whole.
     */
    public static Uri filter(Uri uri, int code) {
        return uri;
    }

    /** The link to hand to a browser. */
    public static Uri forExternalBrowser(Uri uri) {
        return uri;
    }
}
