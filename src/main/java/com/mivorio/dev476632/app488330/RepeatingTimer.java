/*
 * Runs a task on the main looper every 500 ms. start posts the tick once, to run after one
 * interval, and each tick runs the task and then reposts itself until stop removes it.
 */
package com.mivorio.dev476632.app488330;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class RepeatingTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public RepeatingTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        if (!running) {
            // The flag keeps a second start from posting a second, parallel chain of ticks.
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
