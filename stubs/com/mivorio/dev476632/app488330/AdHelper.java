package com.mivorio.dev476632.app488330;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's bridge to its ad network, which is not rebuilt: a launch runs at once
 * with no interstitial, and no ad is shown.
 */
public final class AdHelper {
    /** Runs the launch; the real bridge may show an ad first. */
    public static void launch(Activity activity, Runnable launch) {
        launch.run();
    }

    /** Leaves the ad layout empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
