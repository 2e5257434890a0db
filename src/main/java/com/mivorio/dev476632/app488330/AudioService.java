package com.mivorio.dev476632.app488330;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the items of a playlist.
 */
public class AudioService extends Service {
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }
}
