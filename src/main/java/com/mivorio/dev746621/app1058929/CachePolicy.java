package com.mivorio.dev746621.app1058929;

import android.os.Environment;

// The audio cache keeps its files on the external storage (AudioCacheMap.getDirectory).
final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * False when external storage is not mounted, and then the cache has nowhere to write.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
