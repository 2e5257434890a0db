package com.onesignal;

/**
 * Stand-in for the push SDK's opened-notification result (see ai): the notification, whether the
 * app was in focus, and its payload's launch URL.
 */
public final class ab {
    public Notification a;

    public static final class Notification {
        public boolean a;
        public Payload d;
    }

    public static final class Payload {
        public String k;
    }
}
