/*
 * Each start first puts the service in the foreground with a "saving" notification; the worker
 * thread then writes the map that AudioCacheService holds for the FILENAME extra. It broadcasts an
 * action whose suffix is the outcome and drops the notification after each intent. onDestroy
 * cancels a save in progress through the volatile task field, which is shared with the worker
 * thread.
 */
package com.mivorio.dev746621.app1058929;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Saves the map that AudioCacheService registered for a cache file into that file, in the foreground.
public class AudioCacheSaver extends IntentService {

    private volatile DownloadTask downloadTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start, before the intent is queued, so the
        // notification is already up while the intent waits.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
        startForeground(R.id.audio_cache_save_notification, notification);
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        DownloadTask task = downloadTask;
        if (task != null) task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // ERROR stays the result when no map is registered under the name or when writing throws.
        String result = "ERROR";
        if (cacheMap != null) {
            DownloadTask task = new CancelSignal();
            downloadTask = task;
            try {
                cacheMap.saveToFile(this, filename, task);
                // A cancel before the file is opened skips writing; a cancel during writing lets
                // it finish. Both cases report CANCELLED.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            downloadTask = null;
        }

        Intent broadcast = new Intent("com.mivorio.dev746621.app1058929.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev746621.app1058929.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true removes the saving notification once this intent has been handled.
        stopForeground(true);
    }
}
