/*
 * Runs playlist load, expand and save jobs as an IntentService. Callers send intents with an
 * action and extras, each job runs on the service's worker thread, and its outcome goes out as a
 * local broadcast. Every step records a PlaylistStatus in a private SharedPreferences file, so
 * other components can poll it through readStatus and the is... helpers. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which a later EXPAND or SAVE reads, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand, not in the job queue.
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

public class Audio615365_PlaylistManager
  extends IntentService
{
  private static final String PM_ACTION_PREFIX = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.";

  private static final String PM_PREF_KEY = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager";

  private static final String PM_ACTION_LOAD = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.action.LOAD";

  private static final String PM_ACTION_SAVE = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.action.SAVE";

  private static final String PM_ACTION_EXPAND = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.action.EXPAND";

  private static final String PM_ACTION_CANCEL = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.action.CANCEL";

  public static String actionPrefix() {
    return PM_ACTION_PREFIX;
  }

  /**
   * Key under which setStatus stores the enum name inside the PM_PREF_KEY preferences file;
   * readStatus reads the same key.
   */
  private static final String PM_SAVE_STATUS = "STATUS";

  private static final String PM_EXTRA_FILENAME = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME";

  private static final String PM_EXTRA_MAX_AGE = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String PM_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String PM_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String PM_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String PM_BROADCAST_ERROR = "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.ERROR";

  private static final String PM_EXTRA_PLAYLIST_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.PLAYLIST_ID";

  private static final String PM_EXTRA_STATUS = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.STATUS";

  private static final String PM_EXTRA_FILES_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILES_RES_ID";

  private static final String PM_EXTRA_TITLES_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.TITLES_RES_ID";

  private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Set only by a CANCEL intent in onStartCommand, which runs on the main thread while
   * onHandleIntent runs on the worker thread; volatile makes the write visible to the job in
   * progress. Nothing here resets it to false.
   */
  private volatile boolean cancelled;
  /**
   * Last status set by this instance; broadcastError and the NOT_LOADED broadcast copy its name
   * into the intent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The loader and builder of the current job are kept in fields so that onStartCommand and
   * onDestroy can cancel them from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so it is shared with static callers. It is set after a successful load or expand and
   * read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  public Audio615365_PlaylistManager()
  {
    super("Audio615365_PlaylistManager");
  }

  /**
   * Builds a LOAD intent for this service. A max age of 0 turns off the staleness check in
   * loadPlaylist, so a saved playlist is accepted whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    Intent intent = new Intent(PM_ACTION_LOAD, null, context, Audio615365_PlaylistManager.class);
    intent.putExtra(PM_EXTRA_FILENAME, playlistFilename);
    intent.putExtra(PM_EXTRA_MAX_AGE, 0L);
    return intent;
  }

  /**
   * Returns null on any failure. For an error it first sets a status that tells why:
   * ERROR_LOADING, STALE or NOT_FOUND. A cancelled loader without an error returns null and leaves
   * the status at LOADING, and onHandleIntent then reports CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;

    // Stored in the field before open, so a CANCEL that arrives while the file is being read can
    // set its loadMode.
    this.loader = new Playlist.PlaylistLoader();

    if (this.loader != null) {
      try
      {
        // The time is taken before opening, so age compares the file's timestamp with the start of
        // this load.
        long startTime = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if ((this.loader.isCancelled()) || (this.loader.hasError())) {
          if (this.loader.hasError()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // Example: startTime 1,000,000 and timestamp 900,000 give an age of 100,000 ms, and with
        // maxAgeMillis 50,000 the playlist is STALE. A negative age, meaning a timestamp later
        // than now, also counts as stale, and a maxAgeMillis of 0 or less skips the check.
        long age = startTime - this.loader.timestamp;

        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);

          return null;
        }
        playlist = this.loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // AudioService is told about the playlist before onHandleIntent sends the LOADED
        // broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes playlist to playlistFilename and broadcasts PLAYLIST_SAVED, or else sets ERROR_SAVING
   * and broadcasts ERROR. A null playlist, a null or empty filename, or an IOException all end on
   * the error path.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename)
  {
    boolean saved = false;

    if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
      setStatus(PlaylistStatus.SAVING);

      // The loader field now wraps the playlist being saved, so onStartCommand can flag it while
      // it runs; onDestroy leaves it alone while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);
        saved = true;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }

    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
    } else {
      Intent intent = new Intent();

      intent.setAction(PM_BROADCAST_PLAYLIST_SAVED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(PM_EXTRA_FILENAME, playlistFilename);
      this.broadcaster.sendBroadcast(intent);
    }
  }

  /**
   * Keeps the status in memory and persists its enum name with commit, which writes synchronously,
   * so a readStatus call right after this one sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;

    SharedPreferences preferences = getSharedPreferences(PM_PREF_KEY, Context.MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PM_SAVE_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends ERROR with the current status name. Callers set the failure status first, so the extra
   * reports it. The filename and playlist id extras are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(PM_BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(PM_EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(PM_EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if the
   * stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = cw.getSharedPreferences(PM_PREF_KEY, Context.MODE_PRIVATE);

    if ((preferences != null) && (preferences.contains(PM_SAVE_STATUS))) {
      status = PlaylistStatus.valueOf(preferences.getString(PM_SAVE_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * This and the next two helpers read the persisted status, so they reflect the last setStatus of
   * any instance, not this object's field.
   */
  static boolean isExpanding(ContextWrapper cw) {
    boolean expanding = false;

    PlaylistStatus status = readStatus(cw);

    if (PlaylistStatus.EXPANDING == status) {
      expanding = true;
    }

    return expanding;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    boolean loadingOrExpanding = false;

    PlaylistStatus status = readStatus(cw);

    if ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status))
    {
      loadingOrExpanding = true;
    }

    return loadingOrExpanding;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    boolean savingOrExpanding = false;

    PlaylistStatus status = readStatus(cw);

    if ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status))
    {
      savingOrExpanding = true;
    }

    return savingOrExpanding;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Every broadcast below goes through this manager, which delivers only inside this process, so
    // it must be set before any intent is handled.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // On shutdown a pending or running load is marked cancelled unless a save is in progress. A
    // pending or running expansion is cancelled in all cases.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    }

    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();

      if (PM_ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the filename is checked, so a missing name moves straight on
        // to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(PM_EXTRA_FILENAME);
        // Without this extra a one-day limit applies; createLoadIntent always sends 0, which turns
        // the check off.
        long maxAgeMillis = intent.getLongExtra(PM_EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

        // A cancel from any source takes priority over the load result, even if a playlist was
        // built, and then currentPlaylist is left unchanged.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }

        // The status extra carries the reason left by loadPlaylist.
        if (playlist == null) {
          Intent broadcastIntent = new Intent();
 
          broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);

          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra(PM_EXTRA_STATUS, this.status.name());
          broadcastIntent.putExtra(PM_EXTRA_FILENAME, fileName);
          this.broadcaster.sendBroadcast(broadcastIntent);
        }
        else if (playlist != null) {
          Intent broadcastIntent = new Intent();

          broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_LOADED);

          broadcastIntent.addCategory("android.intent.category.DEFAULT");

          // Set before the broadcast goes out, so receivers find it through getCurrentPlaylist.
          currentPlaylist = playlist;

          broadcastIntent.putExtra(PM_EXTRA_FILENAME, fileName);
          broadcastIntent.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcaster.sendBroadcast(broadcastIntent);
        }
      } else if (PM_ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion starts from the playlist stored by an earlier load or setCurrentPlaylist;
        // without one it fails at once.
        Playlist playlist = currentPlaylist;

        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = playlist.id;

        // Each id defaults to 0, which is not a valid resource id, and getStringArray would then
        // throw Resources.NotFoundException. The intent must therefore carry all four ids.
        int filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);

        String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
        // Saving also needs the flag to be set. An empty filename turns saving off, while a null
        // one passes this check and later fails in savePlaylist with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist newPlaylist = null;

        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        } else {
          Resources r = null;

          if (playlist != null) {
            r = getResources();
          }
          if (r != null) {
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;

            // The builder takes the old playlist's id, title and metadata, then adds the four
            // parallel arrays as tracks; build returns the new Playlist.
            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

            if (this.expander != null) {
              files = r.getStringArray(filesResId);
              titles = r.getStringArray(titlesResId);
              descriptions = r.getStringArray(descriptionsResId);
              trackTypes = r.getStringArray(trackTypesResId);

              this.expander.description = playlist.description;
              this.expander.imageUrl = playlist.imageUrl;
              this.expander.author = playlist.author;
              this.expander.link = playlist.link;
              this.expander.path = playlist.folder;

              newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }

          }
        }

        // If a cancel reached the builder during addTracks or build, the result is thrown away.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // On success, AudioService, currentPlaylist and receivers are updated in that order. The
        // optional save then runs in the same job, so the status moves from EXPANDED to SAVING and
        // then to SAVED or ERROR_SAVING.
        if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(newPlaylist);

          Intent broadcastIntent = new Intent();

          broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_EXPANDED);

          broadcastIntent.addCategory("android.intent.category.DEFAULT");

          currentPlaylist = newPlaylist;

          broadcastIntent.putExtra(PM_EXTRA_PLAYLIST_ID, newPlaylist.id);

          this.broadcaster.sendBroadcast(broadcastIntent);

          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }

      }
      else if (PM_ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(PM_EXTRA_FILENAME);

        // Saves whatever currentPlaylist holds; savePlaylist reports an error if it is null.
        savePlaylist(currentPlaylist, filename);
      } else if (PM_ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches the
    // running job at once rather than after it. It flags the service and the active loader or
    // builder, and stopSelf then ends the service, which leads to onDestroy. The intent is still
    // passed to super, and onHandleIntent ignores it.
    if ((intent != null) && (PM_ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.loader != null) {
        this.loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
