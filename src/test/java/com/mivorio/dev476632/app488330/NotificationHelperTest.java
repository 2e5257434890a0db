/*
 * Checks that starting the application has already handed its context and settings to ai, that a
 * later preference change is passed on, and what ai.openNotification starts for a web target and
 * for an unknown app target.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.onesignal.ai;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    @Test
    public void appStartSetsUpPushAndPassesSettingsOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's application class, so MivorioApplication's start-up
        // has run before the first assertion.
        assertTrue(app instanceof MivorioApplication);
        assertSame(app, ai.started().context);
        assertEquals(ai.k.c, ai.started().i);
        assertFalse(ai.started().h);
        assertTrue(ai.subscribed && ai.sound && ai.vibrate);

        // commit writes synchronously, and the change reaches ai.sound without idling a looper;
        // the other two flags stay on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_sound", false).commit();
        assertFalse(ai.sound);
        assertTrue(ai.subscribed && ai.vibrate);
    }

    @Test
    public void openingAWebTargetViewsIt() {
        // An https target starts an ACTION_VIEW intent with that address as its data.
        ai.openNotification("https://example.org/news", false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/news", started.getDataString());
    }

    @Test
    public void openingAnUnknownAppTargetInFocusStartsNothing() {
        // With the second argument true and an unknown screen name, no activity is started at all.
        ai.openNotification("mivorio://NoSuchScreen", true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
