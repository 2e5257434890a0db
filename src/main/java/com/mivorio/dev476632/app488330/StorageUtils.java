package com.mivorio.dev476632.app488330;

import android.os.Environment;

public final class StorageUtils {
    /** External storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
