package com.mivorio.dev476632.app488330;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings screen: how episodes play, and the push notification switches that
 * NotificationHelper reads.
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAY_MODE = "play_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * @return the chosen play mode, STREAM when none was chosen
     */
    public static PlayerType getPlayMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
