/*
 * Handles one intent at a time on the IntentService worker thread. It reads the file named by the
 * FILENAME extra into a new map, registers that map with AudioCacheService unless the load was
 * cancelled, and broadcasts an action whose suffix names the outcome. The running task is kept in
 * a volatile field so that onDestroy, which runs on the main thread, can cancel a load in
 * progress.
 */
package com.mivorio.dev746621.app1058929;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads a cache file into AudioCacheService's registry and broadcasts how that went.
public class AudioCacheLoader extends IntentService {

    private volatile DownloadTask downloadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        DownloadTask task = downloadTask;
        // Stops a load that is still running; loadFromFile checks the flag before each item.
        if (task != null) task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap cacheMap = new AudioCacheMap();
        DownloadTask task = new CancelSignal();
        downloadTask = task;
        try {
            cacheMap.loadFromFile(this, filename, task);
            // A cancelled load leaves a partly filled map, so it is dropped rather than
            // registered.
            if (task.isCancelled()) result = "CANCELLED";
            else AudioCacheService.putCache(filename, cacheMap);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        downloadTask = null;

        // The action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is
        // echoed back unchanged, or false when it is absent, for the receiver to act on.
        Intent broadcast = new Intent("com.mivorio.dev746621.app1058929.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev746621.app1058929.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev746621.app1058929.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev746621.app1058929.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
