/*
 * Background service that marks one audio cache entry as downloaded, saves the cache map, and
 * reports the outcome through local broadcasts. onStartCommand runs on the main thread. On Android
 * O and later it puts the service in the foreground with a quiet notification on the channel made
 * in onCreate, and a CANCEL intent cancels whatever task is in flight. onHandleIntent runs queued
 * intents on the IntentService worker thread: it loads the map from the named file, updates the
 * entry and saves it back. The volatile downloadTask field is the shared handle the main thread
 * uses to cancel the worker's load or save.
 */
package com.mivorio.dev746621.app1058929;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Written by the worker thread, and read and cancelled from the main thread in onStartCommand
     * and onDestroy; volatile so each thread sees the other's latest task, and null when nothing
     * is loading or saving.
     */
    private volatile DownloadTask     downloadTask   = null;
    private LocalBroadcastManager     broadcastManager;
    /**
     * Tracks whether startForeground is in effect, so onHandleIntent and onDestroy skip
     * stopForeground when the service was never promoted.
     */
    private boolean                   isForeground   = false;
    private static String             channelId      = "audio_cache";
    /**
     * A constant id, so each startForeground call replaces the same notification rather than
     * adding another.
     */
    private static int                notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the original request's extras so receivers can tell which key and path the cancelled
     * load or save belonged to.
     */
    private void  sendCancelledBroadcast(Intent source) {
        Intent dest = new Intent();
        dest.setAction("com.mivorio.dev746621.app1058929.AudioCacheUpdater.broadcast.CANCELLED");
        dest.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null)
            dest.putExtras(source.getExtras());
        broadcastManager.sendBroadcast(dest);
    }

    /**
     * Unlike the cancelled broadcast, this also accepts a request with no extras and then sends
     * the ERROR action bare.
     */
    private void  sendErrorBroadcast(Intent source) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev746621.app1058929.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null && source.getExtras() != null)
            errorIntent.putExtras(source.getExtras());
        broadcastManager.sendBroadcast(errorIntent);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     * - Create broadcast manager and the notification channel for Oreo
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and this one must be in place before onStartCommand
        // posts its foreground notification under channelId; low importance with no badge, lights
        // or vibration keeps the saving notice quiet, and it is hidden on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mgr.createNotificationChannel(channel);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     * - Clean up resources
     */
    @Override
    public void onDestroy() {
        // Copied into a local because the worker thread may null the field at any moment;
        // cancelling stops a load or save still running when the service is torn down.
        DownloadTask task = downloadTask;
        if (task != null) {
            task.cancel();
            downloadTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String   filename;
        // Each intent reaching here was already queued by onStartCommand, and a CANCEL intent did
        // its work there, so only SET_DOWNLOADED is acted on.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev746621.app1058929.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // Every early exit breaks out of this labelled block rather than returning, so the
                // foreground cleanup after it still runs.
                handleSetDownloaded: {
                    // Filename, key and path are all required; a null or empty value ends the
                    // request with an ERROR broadcast before any file is touched.
                    filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.AUDIO_CACHE_FILENAME");
                    if ((filename == null) || (filename.length() <= 0)) {
                        sendErrorBroadcast(intent);
                        break handleSetDownloaded;
                    }
                    final String key = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.KEY");
                    if ((key == null) || (key.length() <= 0)) {
                        sendErrorBroadcast(intent);
                        break handleSetDownloaded;
                    }
                    final String path = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.PATH");
                    if ((path == null) || (path.length() <= 0)) {
                        sendErrorBroadcast(intent);
                        break handleSetDownloaded;
                    }

                    // A fresh map per request, filled from the file so the other entries are
                    // written back by the save below.
                    AudioCacheMap cacheMap = new AudioCacheMap();

                    // The load gets a cancellable task, so a CANCEL arriving on the main thread
                    // can interrupt it.
                    downloadTask = new CancelSignal();
                    try {
                        cacheMap.loadFromFile(this, filename, downloadTask);
                        // The field is checked for null because onDestroy may have cleared it
                        // meanwhile.
                        if ((downloadTask != null) && (downloadTask.isCancelled())) {
                            sendCancelledBroadcast(intent);
                            downloadTask = null;
                            break handleSetDownloaded;
                        }
                        downloadTask = null;
                    }
                    catch (FileNotFoundException e) {
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        sendErrorBroadcast(intent);
                        downloadTask = null;
                        break handleSetDownloaded;
                    }
                    // A missing cache file is not treated as an error: the FileNotFoundException
                    // above is swallowed and the update goes on with the map as it stands.
                    cacheMap.setPath(key, path);

                    // Update cache map
                    cacheMap.setSaved(key, true);
                    // Path, saved flag and DOWNLOADED state are all set before saving, so one save
                    // writes all three.
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                    // Save cache map
                    if ((filename != null) && (filename.length() > 0)) {
                        // The save's task is held in a local, so the cancel check reads the same
                        // object even if onDestroy clears the field.
                        DownloadTask task = new CancelSignal();
                        downloadTask = task;
                        try {
                            cacheMap.saveToFile(this, filename, task);
                            if (task.isCancelled()) {
                                sendCancelledBroadcast(intent);
                                break handleSetDownloaded;
                            }
                            else {
                                downloadTask = null;
                                // Success is announced with SAVED, carrying the request's extras
                                // so listeners can match it to their key.
                                Intent dest = new Intent();
                                dest.setAction("com.mivorio.dev746621.app1058929.AudioCacheUpdater.broadcast.SAVED");
                                dest.addCategory(Intent.CATEGORY_DEFAULT);
                                if (intent != null)
                                    dest.putExtras(intent.getExtras());
                                broadcastManager.sendBroadcast(dest);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            sendErrorBroadcast(intent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev746621.app1058929.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Nothing to do
            }
        }
        // Runs after each handled intent, including CANCEL and failed requests, and removes the
        // saving notification once the queued work is done.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // On Android O and later, every non-null start promotes the service to the foreground
            // before the intent is queued, using the channel created in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = (new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), channelId))
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false).build();
                isForeground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because the worker thread may be busy with
            // the running request; cancelling the current task lets its load or save stop, and
            // stopSelf asks the service to end.
            if((action != null) && action.equals("com.mivorio.dev746621.app1058929.AudioCacheUpdater.action.CANCEL")) {
                DownloadTask task = downloadTask;
                if (task != null)
                    task.cancel();
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        // The base IntentService queues the intent for onHandleIntent, CANCEL intents included.
        return super.onStartCommand(intent, flags, startId);
    }
}
