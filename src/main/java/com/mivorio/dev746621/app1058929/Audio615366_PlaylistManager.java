/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a saved file and accepts
 * it only if it is young enough. An expand rebuilds the current playlist with tracks taken from
 * four string-array resources and may then save it, and a save writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * the static helpers can query progress without a service instance. The loaded or expanded
 * playlist sits in a static field shared with callers, and cancel requests arrive through
 * onStartCommand on the main thread, where they flag the loader and builder the worker is using.
 */
package com.mivorio.dev746621.app1058929;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio615366_PlaylistManager extends IntentService {
    /**
     * Status is stored under STATUS_PREFS_KEY in this private preferences file as the enum
     * constant's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    private static final String ACTION_CANCEL = "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.action.SAVE";
    /**
     * Broadcast names sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the action names, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Applies only to load intents that carry no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; other components read the persisted copy through readStatus
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; load and expand replace it on success, and save
     * reads it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only onStartCommand assigns it, and only to true.
     */
    private volatile boolean cancelled;
    public Audio615366_PlaylistManager() {
        super("Audio615366_PlaylistManager");
    }
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio615366_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // With zero here, loads started through this factory never end STALE, whatever the saved
        // copy's timestamp.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    /**
     * Returns the playlist only when the file opens without cancel or error and passes the age
     * test; every other path returns null and leaves the reason in status. It also replaces the
     * loader field, which lets a cancel request reach the open in progress.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the measured age does not include time spent
                // reading the file.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example with the one-day default: a copy saved two days earlier gives an age
                    // of 172,800,000 ms, above 86,400,000, so status becomes STALE and null is
                    // returned; a timestamp in the future gives a negative age, which is also
                    // STALE.
                    long age = currentTime - loader.timestamp;
                    // A max age of zero or less accepts a saved copy of any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none was stored; valueOf throws
     * if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREFS_KEY)) {
            result = PlaylistStatus.valueOf(settings.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * Common prefix shared by every ACTION_ constant, covering both the requests and the
     * broadcasts.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.";
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before touching any file; otherwise it writes through a new loader wrapping the playlist and
     * ends in SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write, so onDestroy leaves this loader uncancelled while it
        // runs.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException x) {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Updates the field and commits the name synchronously to preferences, so a readStatus call
     * from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings;
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREFS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }
    /**
     * Sends the status current at call time, so every caller sets the failure status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * These helpers query the persisted status, so they need no service instance; they reflect the
     * last status written, which persists across runs.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running load is marked
        // cancelled, and a pending or running expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over a result: even a loaded playlist is
                    // dropped if the cancel flag or either worker object reports cancelled.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so receivers calling getCurrentPlaylist
                        // get this playlist.
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // The status extra carries the reason that loadPlaylist set, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already held; with none, it fails with
                // ERROR_EXPANDING and an error broadcast that carries no id.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String id = original.id;
                    Playlist expanded = null;
                    // All four resource ids must be supplied: with the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the extra is true; a null
                    // filename still reaches savePlaylist, which answers with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else if (original != null) {
                         Resources resources = this.getResources();
                         if (resources != null) {
                             // The builder starts from the original's id and title and copies its
                             // descriptive fields, with the original folder as path, before the
                             // resource tracks are added.
                             expander = new Playlist.PlaylistBuilder(original.id, original.title);
                             if (expander != null) {
                                 String[] files = resources.getStringArray(filesResId);
                                 String[] titles = resources.getStringArray(titlesResId);
                                 String[] descriptions = resources.getStringArray(descriptionsResId);
                                 String[] trackTypes = resources.getStringArray(trackTypesResId);
                                 expander.description = original.description;
                                 expander.imageUrl = original.imageUrl;
                                 expander.author = original.author;
                                 expander.link = original.link;
                                 expander.path = original.folder;
                                 expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                             }
                         }
                    }
                    // A cancel during building wins over any result, as it does when loading.
                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before listeners receive the
                        // broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if it is null, savePlaylist rejects it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again according to status; the cancel
                // intent is still handed to super.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
