package com.mivorio.dev476632.app488330;

import android.content.Context;
import android.content.Intent;

/**
 * Launches an activity when run.
 */
public final class ActivityLauncher implements Runnable {
    /**
     * With a non-activity context, the intent needs FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;
    private final Intent intent;

    /**
     * @param context Context to use to launch the new activity
     * @param intent  Intent for the launch
     */
    public ActivityLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on whichever thread executes this Runnable.
        context.startActivity(intent);
    }
}
