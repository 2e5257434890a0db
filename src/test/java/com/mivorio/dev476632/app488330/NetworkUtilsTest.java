/*
 * Checks the static helpers in NetworkUtils: resolving a URL against a base, the http or https
 * scheme test, a reachability probe against a LoopbackServer, and the mobile and connected checks.
 * The last two are driven through Robolectric's shadow ConnectivityManager.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    @Test
    public void resolvesRelativeUrlsAndKeepsAbsoluteOnes() {
        // A bare name resolves against the base's directory, so ep1.mp3 under /feed/index.xml
        // becomes /feed/ep1.mp3; a leading slash starts again from the host root.
        assertEquals("http://a.example/feed/ep1.mp3", NetworkUtils.resolveUrl("ep1.mp3", "http://a.example/feed/index.xml"));
        assertEquals("http://a.example/x.mp3", NetworkUtils.resolveUrl("/x.mp3", "http://a.example/feed/index.xml"));
        // An absolute URL comes back unchanged, even with an upper-case scheme that is not http.
        assertEquals("RTSP://b/stream", NetworkUtils.resolveUrl("RTSP://b/stream", "http://a.example/"));
        // Both null and a string with a space give the empty string rather than throwing.
        assertEquals("", NetworkUtils.resolveUrl(null, "http://a.example/"));
        assertEquals("", NetworkUtils.resolveUrl("a b", "http://a.example/"));
        // The scheme match ignores case; a bare "http" and an ftp URL are both rejected.
        assertTrue(NetworkUtils.isHttpUrl("HTTPS://x"));
        assertFalse(NetworkUtils.isHttpUrl("http"));
        assertFalse(NetworkUtils.isHttpUrl("ftp://x"));
    }

    @Test
    public void urlIsReachableOnlyOn200() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/ok", 200, "text/plain", "ok".getBytes());
            server.serve("/gone", 404, "text/plain", "gone".getBytes());
            // Only a 200 answer counts as reachable; 404 and the empty string both give false.
            assertTrue(NetworkUtils.isUrlReachable(server.url("/ok")));
            assertFalse(NetworkUtils.isUrlReachable(server.url("/gone")));
            assertFalse(NetworkUtils.isUrlReachable(""));
        }
    }

    @Test
    public void mobileNetworkIsAConnectedOneThatIsNotHomeWifi() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype 0, available, and state, so this
        // network is a connected mobile one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isOnMobileNetwork(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(NetworkUtils.isOnMobileNetwork(context));
        // With no active network, both the mobile check and the connected check are false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isOnMobileNetwork(context));
        assertFalse(NetworkUtils.isNetworkConnected(context));
    }
}
