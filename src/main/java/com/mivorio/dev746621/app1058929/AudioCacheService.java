/*
 * Runs an Android service that keeps the current map of downloaded audio items in `cache`, named
 * by `currentFilename`, plus a static registry of maps keyed by cache filename. Downloads go out
 * as intents to FileDownloader, and the map is read and written through the AudioCacheLoader and
 * AudioCacheSaver services. Four inner receivers turn those helpers' local broadcasts into state
 * changes and into this service's own AudioCache broadcasts. `activeDownloads` and
 * `pendingDownloads` together decide how long the service stays in the foreground: when the count
 * drops back to zero, a changed map is saved and the notification is removed. `loadingFilename`,
 * `savingFilename` and `pendingFilename` record which loader or saver request is in flight, so
 * that replies for other files are ignored and duplicate requests are dropped.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceHandle {

    /**
     * Handles FileDownloader broadcasts, registered in onCreate. Each action updates the item's
     * state in the current map, adjusts the pending set and counter, and re-broadcasts under this
     * service's own action names.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only process broadcasts if EITHER this event is for the current Cache OR the broadcast
            // pertains to a URL that we added to this Cache and are still tracking.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.AUDIO_CACHE_FILENAME");
            // False when the cache-filename extra is missing or names another cache. For example,
            // a download started while cache "a" was current and finishing after a switch to "b"
            // gives false, and then only cache.hasItem decides whether it is handled.
            boolean forThisCache = (filename != null && filename.equals(currentFilename));

            if ("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The pending set ignores duplicates, so re-adding a URL that download()
                    // already added changes nothing.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
                // forget it if the file is no longer in the cache
            }

            // Two independent parts run here: a local update when the URL belongs to the current
            // map, and a hand-off to AudioCacheUpdater when the broadcast names another cache.
            // Both can run for one broadcast if the current map also holds the URL.
            if ("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forThisCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH");
                        // The saved flag is set before the state, so the item is already marked
                        // saved when the DOWNLOADED state is applied.
                        cache.setSaved(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY", false);
                        // Autoplay fires the caller's PendingIntent once the file is on disk; a
                        // cancelled PendingIntent is swallowed so the bookkeeping below still
                        // runs.
                        if (autoplay) {
                            // Send playback intent
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Ignore this, it means the intent is no longer valid
                                }
                            }
                        }

                        // Must be worked out before the URL is removed from pendingDownloads just
                        // below, since isPending would then return false and the counter would
                        // never be decremented.
                        boolean wasActive = false;
                        if (forThisCache || isPending(fromUri)) wasActive = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set is dropped once empty; isPending treats null as empty and
                            // addPending recreates it.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads this service counted decrement activeDownloads. Clamping
                        // at zero keeps extra broadcasts from driving it negative. At zero, a
                        // changed map is saved and stopForeground(true) removes the download
                        // notification.
                        if (wasActive) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!forThisCache) {
                        // The download belongs to another cache: let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH");
                        // The updater needs the other cache's name, the URL and the target path,
                        // so the hand-off is skipped if any of them is null or empty.
                        if (   filename == null || filename.isEmpty()
                                || fromUri == null || fromUri.isEmpty()
                                || toPath  == null || toPath.isEmpty()
                        ) return;

                        // Explicit intent to AudioCacheUpdater. All extras of the received
                        // broadcast, including any autoplay flag and PendingIntent, are copied
                        // first, then the cache filename, KEY and PATH are set on top.
                        Intent updateIntent = new Intent(
                                "com.mivorio.dev746621.app1058929.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.mivorio.dev746621.app1058929.extra.KEY", fromUri);
                        updateIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PATH", toPath);
                        // ContextCompat starts it with startForegroundService on Android O and
                        // later and with startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            // Progress only refreshes the notification; the map's state is not touched.
            if ("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisCache || cache.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev746621.app1058929.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev746621.app1058929.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH");
                    // The notification shows the last path segment: "/a/b/song.mp3" gives
                    // "song.mp3". A backslash is tried only when there is no slash, a path with
                    // neither separator is shown whole, and a null path shows empty text.
                    String shortPath = "";
                    if (toPath != null) {
                        int lastIndex = toPath.lastIndexOf('/');
                        if (lastIndex < 0) {
                            lastIndex = toPath.lastIndexOf('\\');
                        }

                        if (lastIndex >= 0) {
                            shortPath = toPath.substring(lastIndex + 1);
                        } else {
                            shortPath = toPath;
                        }
                    }

                    // Reuses the single shared builder, so text and progress set here stay in
                    // later builds until download() resets the text. A missing total or progress
                    // extra reads as 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortPath)
                            .setProgress((int)total, (int)progress, false)
                            .build()
                    ;

                    // Same id that download() passes to startForeground, so this updates the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Cancellation gets the same pending and counter bookkeeping as a finished download,
            // but this branch sends no broadcast and leaves the saved flag as it is.
            if ("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisCache || cache.hasItem(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (forThisCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisCache || cache.hasItem(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.ERROR_MESSAGE");
                    // With text, the message goes out in the FILE extra of the ERROR broadcast;
                    // without it, broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (forThisCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the file in savingFilename. Every outcome clears
     * savingFilename, so a later save of that name can start, and then runs any load held in
     * pendingFilename. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the map still
     * counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev746621.app1058929.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Moving lastSaveTime to now makes isDirty false until the next status change
                    // bumps lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else
            if ("com.mivorio.dev746621.app1058929.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else
            if ("com.mivorio.dev746621.app1058929.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra: a
     * normal load of the current file, or folding another cache file into the current map and then
     * deleting that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev746621.app1058929.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDestroy = intent.getBooleanExtra("com.mivorio.dev746621.app1058929.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDestroy) {
                        boolean broadcastLoaded = false;
                        // A merge request naming the current file is ignored. The incoming map is
                        // looked up in the static registry by filename; if none is registered
                        // there, nothing changes and no LOADED broadcast goes out.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap incoming = getCache(filename);
                            if (incoming != null) {
                                // The incoming map takes over this service's callbacks, so its
                                // deletions and status changes reach this service's broadcasts.
                                incoming.deleteCallback = deleteCallback;
                                incoming.statusCallback = statusCallback;
                                // incoming.merge is called with the current map, then the incoming
                                // map becomes current and is registered under currentFilename. The
                                // current cache keeps its name while holding the merged contents.
                                if (incoming != cache && cache != null) {
                                    incoming.merge(cache);
                                }
                                cache = incoming;
                                putCache(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a background task, and a
                                // failure is reported as an error broadcast carrying the path.
                                File current = getFileStreamPath(filename);
                                String currentPath = current.getAbsolutePath();
                                if (current.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (!success) {
                                                broadcastErrorMessage(getString(R.string.unable_to_delete_file, currentPath));
                                            }
                                        }
                                    }).execute(currentPath);
                                }
                                // Recording the name in preferences makes later mergeAndDelete
                                // calls for it return early. Its registry entry is removed as
                                // well, so only currentFilename refers to the merged map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null) caches.remove(filename);

                                broadcastLoaded = true;
                            }
                        }
                        if (broadcastLoaded) {
                            // Bumping lastChangeTime marks the merged map as changed, so the next
                            // saveCurrentCache writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only while its file is still the current one.
                        if (filename.equals(currentFilename)) {
                            // Merge is requested here. If the map registered under filename is a
                            // different object from the current one, for instance a freshly loaded
                            // map, the current map's entries are merged into it. If it is the same
                            // object, nothing is merged.
                            switchToCache(filename, true);
                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else
            if ("com.mivorio.dev746621.app1058929.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
                // Only the file this service asked to load is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else
            if ("com.mivorio.dev746621.app1058929.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
                boolean mergeAndDestroy = intent.getBooleanExtra("com.mivorio.dev746621.app1058929.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded in preferences, so mergeAndDelete
                // will not ask for it again. In normal mode it is reported as an error for the
                // file being loaded.
                if (mergeAndDestroy) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else
            if ("com.mivorio.dev746621.app1058929.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
                boolean mergeAndDestroy = intent.getBooleanExtra("com.mivorio.dev746621.app1058929.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are silent and not recorded as not-found, so a later
                // mergeAndDelete for that file will try again.
                if (!mergeAndDestroy) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads handed off at the DOWNLOADED branch above.
     * Keys still in pendingDownloads get the same counter bookkeeping as direct downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev746621.app1058929.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Send playback intent
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Ignore this, it means the intent is no longer valid
                            }
                        }
                    }

                    // SAVED always re-broadcasts DOWNLOADED. Only a key that is still pending also
                    // decrements the counter and may end the foreground state.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.mivorio.dev746621.app1058929.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.KEY");
                // Cancel and error replies matter only for keys still pending; they end that
                // download's share of the foreground count without any broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else
            if ("com.mivorio.dev746621.app1058929.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate; every broadcast method needs it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Number of downloads counted by download() that are not yet finished, cancelled or failed.
     * The service stays in the foreground while it is above zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds. The map counts as changed when lastChangeTime is later than
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the cache file that the map in `cache` belongs to; empty until a file is chosen.
     */
    private String currentFilename = "";
    /**
     * Name of the file with a loader request in flight, or empty for none. It is null only until
     * onCreate sets it.
     */
    private String loadingFilename;
    /**
     * Name of the file with a saver request in flight, or empty for none. It is null only until
     * onCreate sets it.
     */
    private String savingFilename;
    /**
     * A load to run once the current save finishes; empty when none is waiting.
     */
    private String pendingFilename = "";
    /**
     * URLs whose completion must decrement activeDownloads; null stands for empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it is shared by every instance and outlives a destroyed service. It is created
     * lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Registers a map under a cache filename; a null map removes the entry instead. A null or
     * empty filename is ignored.
     */
    public static void putCache(String filename, AudioCacheMap aCache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (aCache != null) {
                    caches.put(filename, aCache);
                }   else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }   else
            return null;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an error broadcast with the
     * URL in FILE and the path in the message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String fromUri, String path, boolean success) {
            if (success) broadcastDeleted(fromUri, path);
            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current map. onCreate replaces it when it is null or the EMPTY sentinel, and onDestroy
     * sets it to null, so the public methods check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    private CacheServiceHandle.StatusCallback externalListener;

    /**
     * Every state change in the current map marks it as changed, broadcasts STATUS_CHANGE and is
     * passed on to externalListener when one is set.
     */
    private CacheServiceHandle.StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatus(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fromUri, state);
            if (externalListener != null) externalListener.onStatus(fromUri, state);
        }
    };

// These functions forward to the current cache, if there is one
    public void setStatus(String fromUri, CacheItem.CacheState state) {
        if (cache != null) cache.setState(fromUri, state);
    }
    public void setPlaybackPosition(String fromUri, int playbackPosition) {
        if (cache != null) cache.setPlaybackPosition(fromUri, playbackPosition);
    }
    public void setSaved(String fromUri, boolean saved) {
        if (cache != null) cache.setSaved(fromUri, saved);
    }

    /*
        returns true if a download fo the inserted url is already pending, if the file is already
        cached or if it was added to the download queue.
    */
    public boolean requestDownload(String fromUrl) {
        // A plain request: it does not force a new download, does not autoplay and passes no
        // PendingIntent.
        return download(fromUrl, false, false, null);
    }

    public void cancelDownload(String fromUrl) {
        // Only QUEUED or DOWNLOADING items can be cancelled. The counter and pending set are not
        // touched here; the CANCELLED broadcast from the downloader does that.
        if (cache == null || fromUrl == null || fromUrl.length() <= 0) return;

        CacheItem.CacheState state = cache.getState(fromUrl);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) return;

        // An active download is cancelled using an intent dispatched to the FileDownloader service
        Intent downloadIntent = new Intent(
                "com.mivorio.dev746621.app1058929.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class
        );

        downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", fromUrl);
        downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.TIMESTAMP", System.currentTimeMillis());
        // The current cache's name goes along so the downloader's reply can be matched against
        // currentFilename.
        downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUDIO_CACHE_FILENAME", currentFilename);

        startService(downloadIntent);
    }

    /*
        returns true if a download is already pending, if the file is already cached or if it was
        added to the download queue.
    */
    public boolean download(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent pendingIntent) {
        // Returning early for a URL already pending keeps one download from being counted twice in
        // activeDownloads.
        if (isPending(fromUri)) return true;

        // Must call startForeground any time there is an active download
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cache hit needs both the map's cached flag and the file on disk. If the file was
            // removed, the code falls through and downloads again to a newly generated path.
            if (!forceDownload && cache.isCached(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                if ((new File(filePath).exists())) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            // When CachePolicy reports caching unavailable, nothing is queued and false is
            // returned without touching the counter.
            if (CachePolicy.isAvailable()) {
                // Each increment here is matched by one decrement in a receiver, reached through
                // pendingDownloads when the download ends, fails or is cancelled.
                activeDownloads += 1;
                startForeground(R.id.audio_download_notification, notification);

                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Makes sure the target directory exists; the result of mkdirs is not checked.
                new File(cache.getDirectory()).mkdirs();

                // Add a new filename to the cache and queue it for download
                String filename = cache.generatePath(fromUri);
                cache.setPath(fromUri, filename);

                Intent downloadIntent = new Intent(
                        AudioCacheService.this,
                        FileDownloader.class
                );
                downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", fromUri);
                // TO_PATH is read back through getFilePath after setPath, not taken from the
                // generated name directly.
                downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                downloadIntent.putExtra("com.mivorio.dev746621.app1058929.extra.OVERWRITE", false);

                // Limit the acceptable mime types
                ArrayList<String> mimeList = new ArrayList<>();
                mimeList.add("text/html");
                // The unwanted types go to the downloader as an extra named
                // UNACCEPTABLE_MIME_TYPES.
                downloadIntent.putStringArrayListExtra("com.mivorio.dev746621.app1058929.extra.UNACCEPTABLE_MIME_TYPES", mimeList);

                startService(downloadIntent);

                // LocalBroadcastManager.sendBroadcast posts delivery to the main thread, so this
                // service's receivers cannot run between startService and this line.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Built once and reused by download() and by progress updates. setOnlyAlertOnce keeps repeated
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public boolean deleteCached(String fromUri) {
        // Check the prerequisites to perform this operation - return true if there is a local
        // download of this url, but only TRY to delete the file if this device should have one.
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !CachePolicy.isAvailable()) return false;
        if (!this.cache.isCached(fromUri)) return false;

        final String path = this.cache.getFilePath(fromUri);
        // True does not mean the file was deleted. An empty path returns at once with no change,
        // and an existing file is deleted asynchronously, with its result reported by broadcast.
        if (path == null || path.length() <= 0) {
            return true;
        }   else
        if (new File(path).exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        // The item is marked unsaved and READY only after the background delete
                        // succeeds.
                        AudioCacheService.this.cache.setSaved(fromUri, false);
                        AudioCacheService.this.cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    }   else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleteTask.execute(path);
            return true;
        }   else {
            // Already deleted?
            this.cache.setSaved(fromUri, false);
            this.cache.setState(fromUri, CacheItem.CacheState.READY);
            return true;
        }
    }

    public CacheItem getCacheItem(String fromUri) {
        // With no map, for instance after onDestroy, an empty item is returned instead of null.
        if (cache != null) return cache.getItem(fromUri);
        else return CacheItem.empty();
    }

    public boolean hasItem(String fromUri) {
        return (cache != null && cache.hasItem(fromUri));
    }

    public boolean isCached(String fromUri) { return (cache != null) && cache.isCached(fromUri); }

    public String getFilePath(String fromUri) {
        // Returns an empty string instead of null when there is no map.
        if (cache != null) return cache.getFilePath(fromUri);
        else return "";
    }

    /*
        Saves the current cache (if there is one) and switches to the cache of the given file.
     */
    public void setCurrentFile(String filename) {
        // The name must not be null. For the same name nothing happens. If a named cache was
        // current, it is registered and saved, then the switch runs without merging. If no name
        // was set yet, the switch merges, so items gathered in the unnamed map carry over.
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename != null && currentFilename.length() > 0) {
                putCache(currentFilename, cache);
                startSaving(currentFilename);
            } else {
                switchToCache(filename, true);
                return;
            }
        }
        switchToCache(filename, false);
    }

    /**
     * With no map registered under the name, a new empty map becomes current, is registered and a
     * load is requested; the LOADED broadcast later calls this again with merge set. Otherwise the
     * registered map is reused and takes over this service's callbacks.
     */
    private void switchToCache(String filename, boolean merge) {
        AudioCacheMap incoming = getCache(filename);
        if (incoming == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusCallback = statusCallback;
            putCache(filename, cache);
            loadFile(filename);
        }   else {
            incoming.deleteCallback = deleteCallback;
            incoming.statusCallback = statusCallback;
            if (merge && cache != null && incoming != cache) {
                incoming.merge(cache);
            }
            cache = incoming;
        }
        // Set in both branches, so replies from the loader are matched against the new name.
        currentFilename = filename;
    }

    /**
     * Skips the save when nothing changed since the last confirmed save.
     */
    private void saveCurrentCache() {
        if (isDirty()) { // save dirty caches only
            startSaving(currentFilename);
        }
    }

    /**
     * Static so it only needs a Context. apply() writes the flag under "notfound_" plus the
     * filename in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips names recorded as not found and the current file, then asks the loader to run in merge
     * mode. The reply is handled in the LOADED merge branch of AudioCacheLoaderReceiver. This
     * request is not recorded in loadingFilename.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() <= 0) return;
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(KEY_NOT_FOUND_PREFIX + filename, false);
            }
            if (notFound) return;
        }
        if (filename.equals(currentFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Created lazily as a small ArraySet, since only a few downloads are usually pending at once.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Always saves the current map, under whatever name it is given.
     */
    private void startSaving(String filename) {
        startSaver(filename, cache);
    }

    final static String CHANNEL_ID = "audio_cache";

    /**
     * Example: a change at 1000 and a save at 900 gives true; after a save confirmed at 1200 it
     * gives false.
     */
    private boolean isDirty() { return (lastChangeTime > lastSaveTime); }

    /**
     * Does nothing if that file is already loading. loadingFilename is set before the service
     * starts, so the receiver can match its reply, and a deferred load of the same file is
     * cleared.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev746621.app1058929.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * A second request for a file that is already saving is dropped, not queued. The map is
     * registered under the filename first, and only the filename travels in the intent.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.mivorio.dev746621.app1058929.extra.FILENAME", filename);

            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action string.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev746621.app1058929.AudioCache.action.START")) {
            // nothing to do
        }else
        if (action.equals("com.mivorio.dev746621.app1058929.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given. An
            // empty name is then ignored by startSaver or loadFile.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev746621.app1058929.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when isDirty is true.
            if (!onlyIfChanged || isDirty()) {
                startSaving(filename);
            }
        }   else
        if (action.equals("com.mivorio.dev746621.app1058929.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }   else
        if (action.equals("com.mivorio.dev746621.app1058929.AudioCache.action.SET_ITEM")) {
            // not handled
        } else
        if (action.equals("com.mivorio.dev746621.app1058929.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.mivorio.dev746621.app1058929.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY_INTENT");

            download(fromUri, forceDownload, autoplay, pendingIntent);
        } else
        if (action.equals("com.mivorio.dev746621.app1058929.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted on its own.
        return START_NOT_STICKY;
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH", toPath);
        // Local broadcasts reach only receivers in this app's process. Every broadcast here adds
        // CATEGORY_DEFAULT.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The state is sent as its enum name string, and the URL goes under FILE, not FROM_URI.
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // A generic error: the FILE extra is empty.
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends the error text in the FILE extra
    void broadcastErrorMessage(String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FILE", error);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev746621.app1058929.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Unlike the one-argument form, the URL goes in FILE and the text in ERROR_MESSAGE.
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev746621.app1058929.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Preferences file that holds the not-found flags written by markNotFound and read by
     * mergeAndDelete.
     */
    private static final String SHARED_PREFERENCES = "AudioCacheService";
    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get manager instances
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channel for the download notification on Android O or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            // Creating a channel that already exists with this id does not add a second channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // Set up the cache object if there isn't already one available
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(deleteCallback);
        }
        this.cache.statusCallback = statusCallback;

        // Set up the receivers for the broadcasts of the helper services
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app1058929.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1058929.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev746621.app1058929.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app1058929.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1058929.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev746621.app1058929.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev746621.app1058929.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app1058929.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1058929.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev746621.app1058929.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev746621.app1058929.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no broadcast can reach a service being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the map if it changed. The saver's reply is not received by this instance, since
        // its receiver is already gone.
        saveCurrentCache();

        // The map may still be held in the static registry, so its callbacks are detached to stop
        // it calling into this destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the default handling runs; the maps in the static registry are kept.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Task removal neither cancels downloads nor saves the map here.
        super.onTaskRemoved(rootIntent);
    }
}
