/*
 * Each request runs on the IntentService worker thread, one after another, and ends in exactly one
 * local broadcast whose action is BROADCAST followed by the result word, so receivers filter on
 * the three full action names.
 */
package com.mivorio.dev476632.app488330;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from app-private storage, registers the map under the file's name with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST = "com.mivorio.dev476632.app488330.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // A null or empty name counts as a missing file, so the answer is FILE_NOT_FOUND and
        // getFileStreamPath never sees it.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The stream is closed whatever happens; a wrong format version, an unknown state name
            // or a truncated file surfaces as IOException and becomes ERROR.
            try (InputStream in = openFileInput(filename)) {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in, AudioCacheService.defaultCacheSize()));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // MERGE_AND_DELETE is not acted on here, only copied from the request (false when absent)
        // into the answer.
        answer.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
