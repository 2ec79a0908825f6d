package com.ZalraVio.bestsongs;

import android.os.Environment;

public class StorageState {

    /// Returns true when the external storage, which holds the cache folder, is mounted.
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
