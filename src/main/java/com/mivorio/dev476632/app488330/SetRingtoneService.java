/*
 * Copies an episode's audio into the public external folder that matches the requested sound type
 * and makes the copy the system default for that type. onHandleIntent picks the folder and file
 * name. open chooses between an asset, a local file and the cache service's downloaded copy. The
 * outcome goes out as a local broadcast.
 */
package com.mivorio.dev476632.app488330;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an episode as the phone's ringtone, notification or alarm sound: its sound (an asset of
 * AUDIO_FOLDER, a local file or the downloaded copy of a remote episode) is copied to the shared
 * sounds folder of that type and made the default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev476632.app488330.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error answer, so any exception below leaves ERROR to be sent, carrying the
        // exception's message.
        Intent answer = new Intent(PREFIX + "ERROR");
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    Uri.parse(item.uri).getLastPathSegment());
            target.getParentFile().mkdirs();
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // Runs only after try-with-resources has closed both streams, so the default points at
            // a complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
            answer = new Intent(PREFIX + "RINGTONE_SET");
            answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            answer.putExtra("com.mivorio.dev476632.app488330.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is looked up under AUDIO_FOLDER when one is given, e.g. folder "sounds" and
            // uri "ep.mp3" open "sounds/ep.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A remote episode must already be downloaded; when findCachedPath gives null, the
        // IOException below is thrown.
        String path = item.isLocalFile() ? Uri.parse(item.uri).getPath() : AudioCacheService.findCachedPath(item.uri);
        if (path == null) {
            throw new IOException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(path);
    }
}
