/*
 * Checks the web page screen under Robolectric. Each test opens the activity through open, which
 * runs setup and drains the main looper, then takes the WebView and the WebViewClient the screen
 * gave it. Tests then call the client's callbacks directly and read the outcome from the shadows:
 * the last URL loaded, the activities started, and the latest toast or dialog. link asserts that
 * the client handles a URL itself and returns the activity it started, or null when none was.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.onesignal.ai;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The asset page loaded when no navigation page is given; the back test also pushes it as a
     * history entry.
     */
    static final String HOME = "file:///android_asset/Website_1587537056_60fbf566ba/index.html";

    Website_1587537056_60fbf566ba activity;
    WebView webView;
    WebViewClient client;

    /**
     * Every test must call this first, since webView and client are set only here, after posted
     * work on the main looper has run.
     */
    void open(Intent intent) {
        activity = Robolectric.buildActivity(Website_1587537056_60fbf566ba.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    void open() {
        open(new Intent(RuntimeEnvironment.getApplication(), Website_1587537056_60fbf566ba.class));
    }

    /**
     * A true return means the view does not load the URL; the result is null when the screen
     * started nothing.
     */
    Intent link(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheConfiguredPageUnderItsTitle() {
        open();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Website", activity.getSupportActionBar().getTitle());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The up button starts the podcast screen and finishes this one.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Podcast13429.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationPageOpensThatAssetPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website_1587537056_60fbf566ba.class);
        // The path is joined to the same asset folder, in place of index.html.
        intent.putExtra("com.mivorio.dev476632.app488330.NAVIGATION_PAGE", "/about.html");
        open(intent);
        assertEquals("file:///android_asset/Website_1587537056_60fbf566ba/about.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshSpinsWhileLoadingAndReloadsTheLastPage() {
        open();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // onPageStarted swaps the refresh item's view for a spinner, and onPageFinished removes it
        // again.
        client.onPageStarted(webView, "http://example.org/news", null);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client.onPageFinished(webView, "http://example.org/news");
        assertNull(refresh.getActionView());
        // Because about:blank is loaded last, the refresh result shows that it reloads the page
        // last reported to the client, not the view's current URL.
        webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals("http://example.org/news", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheViewOrTheAppThatTakesThem() {
        open();
        // Plain web links return false and start nothing, so the view loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.org/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Spaces and brackets are stripped, so tel:+1 (555) 0100 becomes tel:+15550100 in a dial
        // intent.
        Intent dial = link("tel:+1 (555) 0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        // These schemes pass through unchanged as view intents.
        for (String url : new String[]{"mailto:a@example.org", "geo:0,0?q=Paris", "market://details?id=x", "vnd.youtube:abc"}) {
            Intent view = link(url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // The sms: prefix is rewritten to smsto: for a send-to intent, keeping the number, so
        // sms:5550100 becomes smsto:5550100.
        Intent sms = link("sms:5550100");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550100", sms.getDataString());
        // The app's own scheme names a screen class; an unknown name starts nothing and shows a
        // toast with the URL.
        Intent screen = link("mivorio://Website_1587537056_60fbf566ba");
        assertEquals(Website_1587537056_60fbf566ba.class.getName(), screen.getComponent().getClassName());
        assertNull(link("mivorio://NoSuchScreen"));
        assertEquals("Failed to open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());

        // With activity checking on, Robolectric throws ActivityNotFoundException for starts that
        // no activity resolves, so the geo link finds no handler and the screen reports it with a
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(link("geo:1,1"));
        assertEquals("No app found to open the map location", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedMainPageGoesBlankAndRetryLoadsItAgain() {
        open();
        String url = "http://example.org/down";
        client.onPageStarted(webView, url, null);
        // An error for another URL than the page being loaded, such as an image here, shows no
        // dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://example.org/img.png");
        assertNull(ShadowDialog.getLatestDialog());
        // An error for the page itself blanks the view and shows a retry dialog; its positive
        // button loads the failed URL again once the looper idles.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistory() {
        open();
        // Two history entries make going back possible, so the back key is consumed and goBack
        // runs once.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory("http://example.org/second");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void geolocationIsDeniedAndDownloadsGoToAViewer() {
        open();
        // The array starts true, so only a reported denial can make it false.
        boolean[] answer = {true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org",
                (origin, allow, retain) -> answer[0] = allow);
        assertFalse(answer[0]);

        // The download listener turns the URL into a view intent carrying the reported mime type,
        // here application/pdf.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.org/a.pdf", "ua", "", "application/pdf", 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void notificationWithAppLinkOpensThisScreen() {
        // The assertions require that a link in the app's scheme starts this screen with the
        // new-task flag, needed when starting from outside an activity, and that a null link
        // starts an intent with the launcher category.
        ai.openNotification("mivorio://Website_1587537056_60fbf566ba", false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Website_1587537056_60fbf566ba.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ai.openNotification(null, false);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
