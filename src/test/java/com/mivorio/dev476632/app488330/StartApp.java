/*
 * Runs the app from its launcher activity against a local podcast server and prints the episode
 * list it shows. PodcastHost serves files from stubs/podcast-host for the length of the test.
 * ServiceHost binds the audio services so the screen's binds reach running instances, and its
 * until method drives the looper and started services until the list has three rows.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import podcasthost.PodcastHost;

/**
 * The app's start command (README): with the stand-in podcast host serving, the launcher screen
 * that the manifest names is started as a phone would, and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class StartApp {
    /**
     * The tall screen qualifier matters because a RecyclerView has child views only for rows laid
     * out on screen, so the three-row wait depends on them fitting.
     */
    @Test
    public void startsTheLauncherScreenAndPrintsIt() throws Exception {
        HttpServer podcastHost = PodcastHost.start(new File("stubs/podcast-host").getAbsoluteFile());
        try {
            ServiceHost host = new ServiceHost();
            // Bindings are set before setup runs the activity's lifecycle; otherwise a bind made
            // during that lifecycle would not reach these instances.
            host.bind(AudioService.class, "com.mivorio.dev476632.app488330.audio.action.START",
                    "com.mivorio.dev476632.app488330.audio.action.PLAY");
            host.bind(AudioCacheService.class, AudioCacheService.ACTION_START);
            // The launch intent comes from the manifest's launcher entry, so the test follows
            // whichever activity is declared there.
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            RecyclerView rows = screen.findViewById(R.id.recycler);
            host.until("episode rows", () -> rows.getChildCount() == 3);

            StringBuilder shown = new StringBuilder("Screen: " + screen.getTitle() + "\n");
            for (int i = 0; i < rows.getChildCount(); i++) {
                shown.append("  ").append(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText())
                        .append("  ").append(((TextView) rows.getChildAt(i).findViewById(R.id.row_status)).getText()).append('\n');
            }
            System.out.print(shown);
            // The printed text doubles as the failure message.
            assertTrue(shown.toString(), shown.toString().startsWith("Screen: Podcast\n  Episode 1: A"));
        } finally {
            // Stops the server at once, pass or fail.
            podcastHost.stop(0);
        }
    }
}
