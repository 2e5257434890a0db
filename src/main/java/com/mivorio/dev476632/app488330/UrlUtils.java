package com.mivorio.dev476632.app488330;

import android.net.Uri;

public final class UrlUtils {
    private static final int DISPLAY_LENGTH = 60;

    /** mivorio://Name, a link to a screen of this app. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme()) && uri.getHost() != null;
    }

    /** The link as a person reads it: decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long text for a message, ending it with "…". */
    public static String formatForDisplay(String text) {
        return text.length() <= DISPLAY_LENGTH ? text : text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** tel: with only the characters a dialler takes. */
    public static Uri toDialUri(Uri uri) {
        return Uri.parse("tel:" + Uri.encode(uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""), "+,;"));
    }

    /** The app's own pages and blank pages stay in the web view even when links go outside. */
    public static boolean shouldStayInWebView(Uri uri) {
        String url = uri.toString();
        return url.startsWith("file:///android_asset/") || url.startsWith("about:");
    }
}
