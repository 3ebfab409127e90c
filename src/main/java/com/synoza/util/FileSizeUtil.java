package com.synoza.util;

import android.os.Environment;

/**
 * Free space of the device's storage.
 */
public class FileSizeUtil {

    /** Bytes free on external storage, or on the data partition when none is mounted. */
    public static long getAvailableExternalMemorySize() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getUsableSpace();
        }
        return Environment.getDataDirectory().getUsableSpace();
    }
}
