package com.mivorio.dev746621.app1058929;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev746621.app1058929.Playlist.PlaylistBuilder;
import com.mivorio.dev746621.app1058929.Playlist.PlaylistLoader;
import com.mivorio.dev746621.app1058929.Playlist.PlaylistLoader.LoadMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio615367_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file holding the last status under the key "STATUS", so components without
	 * a service instance can query it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager";

	public static final String BROADCAST_PREFIX = "com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.";

	public static final String ACTION_LOAD = "com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.STATUS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev746621.app1058929.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * The volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never cleared here, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance. ACTION_EXPAND and ACTION_SAVE read it, so
	 * a successful load comes first.
	 */
	private static Playlist currentPlaylist;

	/**
	 * @return The expanded Playlist which is currently loaded, if any.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return The prefix shared by the action and broadcast names of this
	 *         service.
	 */
	public static String getActionPrefix() {
		// Covers the ACTION_ and BROADCAST_ names only. The EXTRA_ names use a different prefix.
		return "com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.";
	}
	
	/**
	 * Sets the currently-expanded Playlist instance.
	 * 
	 * @param playlist
	 *            The currently-expanded Playlist instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio615367_PlaylistManager.currentPlaylist = playlist;
		
	}
	
	/**
	 * @param wrapper
	 *            The Context or ContextWrapper from which the SharedPreference
	 *            should be accessed.
	 * @return The current playlist operation status.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored text is not a PlaylistStatus name. setStatus only
				// ever stores status.name(), so the stored text always matches unless enum
				// constants are renamed.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * @param wrapper
	 *            The ContextWrapper or Context from which the
	 *            SharedPreferences which store the Playlist status should be
	 *            accessed.
	 * @return True if the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return PlaylistStatus.EXPANDING == readStatus(wrapper);
	}

	/**
	 * @param wrapper
	 *            The ContextWrapper or Context from which the
	 *            SharedPreferences which store the Playlist status should be
	 *            accessed.
	 * @return True if the Playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * @param wrapper
	 *            The ContextWrapper or Context from which the
	 *            SharedPreferences which store the Playlist status should be
	 *            accessed.
	 * @return True if the Playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	public Audio615367_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio615367_PlaylistManager");
	}

	/**
	 * Performs any preparation for handling Intents.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cleans up.
	 */
	@Override
	public void onDestroy() {
		// Skipped while saving, so an in-progress save is not flagged as cancelled. An expansion
		// is always cancelled.
		if (PlaylistStatus.SAVING != status && null != loader
				&& (loader.isRunning() || loader.isPending())) {
			loader.loadMode = LoadMode.CANCELLED;
		}
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Processes the specified Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = null;
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
			}
			// A cancel stops both the loader and any expander, so either one being cancelled means
			// this load reports CANCELLED_LOADING.
			if (!cancelled && (null == loader || !loader.isCancelled())
					&& (null == expander || !expander.isCancelled())) {
				if (null != playlist) {
					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status carried here comes from loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so the error broadcasts below can name the playlist even when no expanded
			// playlist is produced.
			final String playlistId = playlist.id;
			// A missing id defaults to 0, and getStringArray(0) throws, so callers supply all four
			// ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving requires the flag. An empty filename disables it, and a null filename reaches
			// savePlaylist, which reports ERROR_SAVING.
			final boolean save = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if (null != playlist) {
				Resources res = getResources();
				if (null != res) {
					expander = new PlaylistBuilder(playlist.id, playlist.title);
					if (null != expander) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.description = playlist.description;
						expander.link = playlist.link;
						expander.path = playlist.folder;
						newPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// Cancellation is checked before the result, so a cancelled build reports
			// CANCELLED_EXPANDING even if build() returned a playlist.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (null != newPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the new playlist before currentPlaylist is replaced and
				// listeners are told.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (null != newPlaylist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (save) {
					// Runs after the EXPANDED broadcast and moves the status on to SAVING, then
					// SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
			;
		}
	}

	

	/**
	 * Creates an Intent which loads the specified Playlist file, whatever its
	 * age.
	 * 
	 * @param context
	 *            The context to use to create the Intent.
	 * @param playlistFile
	 *            The filename of the Playlist to load.
	 */
	static Intent createLoadIntent(Context context, final String playlistFile) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio615367_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the specified Playlist.
	 * 
	 * @param playlistFile
	 *            The filename of the Playlist to load.
	 * @param maxAgeMillis
	 *            The maximum age of the playlist in milliseconds.
	 * @return The newly-loaded Playlist, if any. If a Playlist is loaded
	 *         successfully, it is also passed to the AudioService.
	 */
	private Playlist loadPlaylist(final String playlistFile, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (null == loader) {
			return playlist;
		}
		try {
			// Taken before open() so the time spent reading the file is not added to the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.open(this, playlistFile);
			if (!loader.isCancelled() && !loader.hasError()) {
				long diff = (now - loader.timestamp);
				// A maxAgeMillis of zero or less skips the age check, which is how
				// createLoadIntent forces a load. With the default of one day, a file saved 25
				// hours ago is STALE. A timestamp in the future (diff < 0) also counts as stale.
				if (maxAgeMillis > 0L && (diff < 0 || diff > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Saves the specified Playlist.
	 * 
	 * @param playlist
	 *            The Playlist to save.
	 * @param playlistFile
	 *            The name of the file in which to save the Playlist.
	 */
	private void savePlaylist(final Playlist playlist,
			final String playlistFile) {
		if (null == playlist || null == playlistFile
				|| "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any previous loader. onDestroy leaves it running because the status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, playlistFile);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
	}

	/**
	 * Saves the specified PlaylistManager status.
	 * 
	 * @param status
	 *            The status to save.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a readStatus call from another component sees
				// the new status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 * 
	 * @param filename
	 *            The name of the file for which the error occurred.
	 * @param playlistId
	 *            The unique identifier of the playlist in which the error
	 *            occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread as soon as the Intent arrives, while onHandleIntent works through
	 * the queue on its worker thread one Intent at a time, so a cancel can reach a load or expand
	 * that is already running. The cancel Intent is still queued via super and does nothing when
	 * it reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.loadMode = LoadMode.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
