/*
 * Static helpers for URL handling and network state. resolveUrl and isHttpUrl share one prefix
 * test for the http:, https: and rtsp: schemes. Relative URLs are resolved against a base with
 * java.net.URI and then validated. The connectivity checks read the active network from
 * ConnectivityManager through getActiveNetworkInfo2, and isUrlReachable makes a blocking HEAD
 * request.
 */
package com.mivorio.dev476632.app488330;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class NetworkUtils {
    public static String resolveUrl(String url, String base) {
        // Each length guard keeps substring in bounds, so a prefix is compared only when the
        // string is at least as long as it. The comparison ignores case, so "HTTPS:" also counts
        // as absolute.
        boolean isAbsolute = (url != null) &&
                (((url.length() > 4) && "http:".equalsIgnoreCase(url.substring(0, 5))) ||
                        ((url.length() > 5) && "https:".equalsIgnoreCase(url.substring(0, 6))) ||
                        ((url.length() > 4) && "rtsp:".equalsIgnoreCase(url.substring(0, 5))));
        String result = "";
        if (isAbsolute) {
            result = url;
        } else if (url != null) {
            // A relative url is resolved against the base, so "img/a.png" against a base whose
            // path is "/dir/page" gives the path "/dir/img/a.png". A parse failure, or a result
            // that URLUtil rejects, leaves the empty string.
            try {
                URI baseUri = new URI(base);
                URI resolved = baseUri.resolve(new URI(url));
                if (resolved != null) {
                    result = resolved.toString();
                    if (!URLUtil.isValidUrl(result)) {
                        result = "";
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean isOnMobileNetwork(Context context) {
        // Roaming Wi-Fi or Ethernet, and every other connected type such as cellular, counts as
        // mobile here; no active network gives false.
        return !isUnroamingWifiOrEthernet(context) && isNetworkConnected(context);
    }

    public static boolean isHttpUrl(String url) {
        return (url != null) &&
                (((url.length() > 4) && "http:".equalsIgnoreCase(url.substring(0, 5))) ||
                        ((url.length() > 5) && "https:".equalsIgnoreCase(url.substring(0, 6))) ||
                        ((url.length() > 4) && "rtsp:".equalsIgnoreCase(url.substring(0, 5))));
    }

    private static NetworkInfo getActiveNetworkInfo2(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Blocks on network I/O, so Android requires that it be called off the main thread. Only an
     * exact 200 reply to the HEAD request gives true, and any parse or I/O failure gives false.
     */
    public static boolean isUrlReachable(String url) {
        boolean result = false;
        if ((url != null) && (url.length() > 0)) {
            try {
                URI uri = new URI(url);
                URL urlObj = uri.toURL();
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                try {
                    connection.setRequestMethod("HEAD");
                    int responseCode = connection.getResponseCode();
                    result = responseCode == HttpURLConnection.HTTP_OK;
                } finally {
                    connection.disconnect();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }

    private static boolean isUnroamingWifiOrEthernet(Context context) {
        boolean result = false;
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info != null) {
            if (!info.isRoaming()) {
                if ((info.getType() == ConnectivityManager.TYPE_ETHERNET) ||
                        (info.getType() == ConnectivityManager.TYPE_WIFI)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        return (info != null) && info.isConnected();
    }
}
