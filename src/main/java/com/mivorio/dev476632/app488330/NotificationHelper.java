/*
 * Sets up the push-notification library and acts on the results its handler receives. init stores
 * the context that notificationHandler later uses to start activities, passes the handler and its
 * options to the library, and then applies three notification preferences. It applies them again
 * whenever shared preferences change. The handler opens http targets in a viewer, maps
 * custom-scheme targets to activity classes through resolveActivityClass, and otherwise brings up
 * the app's launch activity.
 */
package com.mivorio.dev476632.app488330;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public final class NotificationHelper {
    private static Context appContext;
    private static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    // Opens the target of a notification: a web link, an app activity or the launch activity.
    private static final com.onesignal.ai.i notificationHandler = new com.onesignal.ai.i() {
        @Override
        public void a(com.onesignal.ab result) {
            boolean handled = false;

            if (result.a != null) {
                if (result.a.d != null) {
                    String target = result.a.d.k;
                    if ((target != null) && !target.isEmpty()) {
                        if (target.startsWith("http")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                            // FLAG_ACTIVITY_NEW_TASK is needed because appContext may not be an
                            // Activity, and Android throws when an activity is started from a
                            // non-Activity context without this flag.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                            handled = true;
                        } else if (target.startsWith("mivorio://")) {
                            // For example, "<scheme>://Settings" splits into ["<scheme>",
                            // "Settings"], so actName is "Settings". When there is no match,
                            // resolveActivityClass returns "", loadClass throws, the catch
                            // swallows the error and handled stays false, so control falls through
                            // to the launch activity.
                            String[] parts = target.split("://", -1);
                            String actName = parts[1];
                            String clsName = resolveActivityClass(appContext, actName);
                            try {
                                Class cls = appContext.getClassLoader().loadClass(clsName);
                                // Only Activity subclasses are started; any other class leaves
                                // handled false.
                                if (Activity.class.isAssignableFrom(cls)) {
                                    Class actCls = cls;
                                    Intent intent = new Intent(appContext, actCls);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    appContext.startActivity(intent);
                                    handled = true;
                                }
                            } catch (Throwable th) {
                            }
                        }
                    }
                }
            }

            // Runs when no branch above started an activity and the result.a.a flag is false.
            if (!handled && !result.a.a) {
                // Launch root activity
                Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                }
            }
        }
    };

    /**
     * Searches the two string arrays in order and returns the first case-insensitive match,
     * spelled as the array spells it and prefixed with the package name. For example, "settings"
     * matching the entry "Settings" gives "<package>.Settings". No match returns an empty string.
     */
    static String resolveActivityClass(Context context, String name) {
        int[] resourceId = {
                R.array.activity_000_classes,
                R.array.hidden_activity_classes
        };

        for (int i = 0; i < resourceId.length; i++) {
            String[] activities = context.getResources().getStringArray(resourceId[i]);
            for (String clsName : activities) {
                if (clsName.equalsIgnoreCase(name)) {
                    return context.getPackageName() + "." + clsName;
                }
            }
        }

        return "";
    }

    public static void init(Context context) {
        // Must be set before the handler can fire, because every branch of the handler starts
        // activities through appContext.
        appContext = context;

        // Initialise OneSignal
        com.onesignal.ai.a config = com.onesignal.ai.b(context);
        config.b = notificationHandler;
        config.i = com.onesignal.ai.k.c;
        com.onesignal.ai.c().h = false;
        config.f = true;
        com.onesignal.ai.a(config);

        // Read in configuration options and track future changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Applied once now so the library starts with the stored values instead of waiting for the
        // first change.
        applyNotificationSettings(prefs);

        // Kept in a static field because SharedPreferences holds registered listeners only weakly,
        // and a listener referenced nowhere else could be collected and stop firing.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A change to any key re-reads all three flags, even a key unrelated to
                // notifications.
                applyNotificationSettings(sharedPreferences);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private static void applyNotificationSettings(SharedPreferences prefs) {
        // Each flag defaults to true when it was never stored.
        boolean notificationEnabled = prefs.getBoolean("notification_enabled", true);
        boolean notificationSound = prefs.getBoolean("notification_sound", true);
        boolean notificationVibrate = prefs.getBoolean("notification_vibrate", true);
        com.onesignal.ai.c(notificationEnabled);
        com.onesignal.ai.b(notificationSound);
        com.onesignal.ai.a(notificationVibrate);
    }
}
