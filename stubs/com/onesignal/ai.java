package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the push-notification service's SDK (none is served): it keeps what the app set up
 * (its settings, the handler for opened notifications and the three switches) and lets a run open
 * a notification through that handler. It receives no pushes.
 */
public final class ai {
    /** Opened-notification handler. */
    public interface i {
        void a(ab result);
    }

    /** How a notification shows while the app is in focus. */
    public enum k {
        a, b, c
    }

    /** Start-up settings. */
    public static final class a {
        public final Context context;
        public i b;
        public boolean f;
        public k i;
        public boolean h = true;

        a(Context context) {
            this.context = context;
        }
    }

    private static a current;
    private static a started;
    /** Set by c(boolean), b(boolean) and a(boolean): subscription, sound and vibration. */
    public static boolean subscribed;
    public static boolean sound;
    public static boolean vibrate;

    /** Starts new settings; they take effect with a(a). */
    public static a b(Context context) {
        current = new a(context);
        return current;
    }

    /** The settings being set up. */
    public static a c() {
        return current;
    }

    /** Starts the service with the given settings. */
    public static void a(a config) {
        started = config;
    }

    public static a started() {
        return started;
    }

    public static void c(boolean enabled) {
        subscribed = enabled;
    }

    public static void b(boolean enabled) {
        sound = enabled;
    }

    public static void a(boolean enabled) {
        vibrate = enabled;
    }

    /**
     * Opens a notification as a person would tap it: its launch URL (may be null) goes to the
     * handler that the app registered.
     */
    public static void openNotification(String launchUrl, boolean appInFocus) {
        ab result = new ab();
        result.a = new ab.Notification();
        result.a.a = appInFocus;
        result.a.d = new ab.Payload();
        result.a.d.k = launchUrl;
        started.b.a(result);
    }
}
