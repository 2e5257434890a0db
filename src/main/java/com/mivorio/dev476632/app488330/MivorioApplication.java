package com.mivorio.dev476632.app488330;

import android.app.Application;

/**
 * The app's application class: sets up push notifications at start.
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.init(this);
    }
}
