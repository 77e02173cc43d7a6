/*
 * Runs an audio playlist screen: a RecyclerView of tracks from resource arrays, transport
 * controls, a seek bar and per-track context actions, backed by a bound AudioService for playback
 * and a bound AudioCacheService for downloads. onCreate either builds the playlist straight from
 * the arrays or asks Audio615366_PlaylistManager to load or expand it; the manager's answers
 * arrive as local broadcasts to PlaylistManagerReceiver, which replaces the shared playlist field
 * and calls updatePlaylistService. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters in reverse. When the audio service connects, it either
 * adopts this playlist or hands its own matching playlist object back. AudioServiceReceiver keeps
 * the controls in step, and CacheSyncTask reconciles cache state in the background.
 */
package com.mivorio.dev746621.app1058929;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio615366 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistContextMenuListener, PlaylistAdapter.PlaylistItemClickListener {

    /**
     * Name of the app-wide SharedPreferences file that getAppPreferences opens, holding the
     * shuffle and repeat modes. The list scroll index and player state go to the activity-private
     * getPreferences(MODE_PRIVATE) file instead, so the two stores must not be confused.
     */
    private static final String PREFS = "com.mivorio.dev746621.app1058929.AudioActivity";

    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * "none" argument.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Playlist file name handed to the playlist manager by load, expand and save requests, and by
     * the load intent built for download-and-play, so all of them refer to the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio615366_playlist.json";
    
	/**
	 * When the cache service connects, the internal file becomes its current file and the external
	 * one is merged into it and deleted, so entries from the external file are folded in.
	 */
	private static final String CACHE_EXT_FILE_NAME = "Audio615366_cache.dat";
    private static final String CACHE_INT_FILE_NAME = "audio_cache.dat";
        
    /**
     * Keys for the activity-private preferences written by savePosition; STATE_LIST_INDEX is read
     * back by refreshList to restore the scroll position.
     */
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Repeat and shuffle keys live in the PREFS file; getRepeatMode and getShuffleMode read them
     * back, so the stored names must match enum constant names for valueOf to succeed.
     */
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static boolean firstRun = true;
    private int backgroundColor;
    
    private static final String EVENT_CATEGORY = "Audio";
    private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View infoDialogView;

    // Track information values
    int infoScrollY;
    /**
     * Text shown by the track-info dialog. setTrackInfo fills these, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose value is
     * null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so that a recreated activity
     * reopens the progress state, and it is cleared when the info is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * URI that isNewBadHtml compares against; a live stream with this URI skips the stream query
     * and shows empty metadata. Volatile, so a write from any thread is visible to the main-thread
     * check.
     */
    volatile String lastBadHtml;

    /**
     * IDs for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog leads to the info dialog through showTrackInfo.
     */
    static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * True when the playlist is managed by Audio615366_PlaylistManager (loaded or expanded) rather
     * than built directly; onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service exist; onServiceConnected and
	 * refreshList consume it and reset it to false.
	 */
	private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item that showRefreshAction turns into a spinner. It is null until the menu
     * exists or when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem; 
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu replays the
     * request, and onSaveInstanceState carries it across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    boolean showingTrackInfo;

    private Playlist playlist;
	private CacheServiceHandle pendingCacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * Passed to ActivityTitles.get to build the fallback share text; starts at -1.
	 */
	int activityIndex = -1;

	// Holding information while permissions are being granted
	private int pendingRequestType = -1;
	private int pendingRequestPosition = -1;
	
	private PlayerType playbackMode = PlayerType.STREAM;
		
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the last one instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound is set by the connection callback, and bindPending is set when a bind has been
	 * issued. onStart checks both to avoid binding twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean cacheBound;
    /**
     * Gates for the context-menu actions. Ringtone, notification and alarm start false, so those
     * entries are not added and their handlers do nothing unless the flags change.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
	
	/**
	 * Visibility the blink runnable applies next; it flips on each run.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from
	 * info-task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * consumed once by onServiceConnected or refreshList, whichever finds both the playlist and
	 * the service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These constants are the context-menu group IDs (the item ID carries the list position).
	 * COPY_TO_RINGTONE, COPY_TO_NOTIFICATION and COPY_TO_ALARM also serve as permission request
	 * codes, so onRequestPermissionsResult switches on the same values.
	 */
	private static final int COPY_TO_RINGTONE = 1;
	private static final int COPY_TO_NOTIFICATION = 2;
	private static final int COPY_TO_ALARM = 3;
	private static final int SHARE_DEVICE = 4;
    private static final int SHOW_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY_TRACK = 14;
	private static final int QUEUE_TRACK = 15;
	private static final int PAUSE_TRACK = 16;
	private static final int STOP_TRACK = 17;
	private static final int RESTART_TRACK = 18;
	private static final int DELETE_TRACK = 19;

	/**
	 * Connection for AudioService. On connect it refreshes the controls, reconciles the service's
	 * playlist with this one, and then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The service comes from the binder's serviceReference, and every later use checks
			// audioService for null before calling it.
			audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get(); 
			serviceBound = true;
            // Called before the playlist reconciliation so the controls show whatever the service
            // is already doing.
            updatePlayerUi();

            // A paused track from this playlist makes the elapsed-time label blink, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			
			if (playlist != null && audioService != null) {
               	Playlist existingList = audioService.getPlaylist();
				// If the service already holds a non-empty playlist, it is kept and only adopted
				// when the IDs match. A service playing a different list is left alone, and this
				// activity's list is not pushed into it.
				if (existingList != null && existingList.size() != 0) {
					if (playlist.hasSameId(existingList)) {
						// Playlists are the same, so just make sure they're
						// the same objects
						playlist = existingList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
	                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
	  	                	adapter.setPlaylist(existingList);
						}
					}
				} else {
					// Service has an empty playlist so give it this one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				
				// An explicit track from the intent takes precedence over pendingAutoPlay. Both
				// are cleared so that a reconnect does not replay the request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators read the stored preferences through getShuffleMode and getRepeatMode,
			// not the service's playlist.
			updateShuffleIndicator(getShuffleMode());
	   	 	updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference, so later calls still reach
		// the old object until onDestroy nulls it.
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Points the cache at its internal file, folds in and removes the external file, then
		// starts a CacheSyncTask. owner is set before execute because doInBackground reads the
		// playlist and both services through it.
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			cacheService.setCurrentFile(CACHE_INT_FILE_NAME);
			cacheService.mergeAndDelete(CACHE_EXT_FILE_NAME);

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio615366.this;
			cacheSyncTask.execute();
		}

		// Clearing cacheBound stops onStop from unbinding a connection that has already dropped.
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

    /**
     * Each run swaps the elapsed-time label between visible and invisible. The blinker is started
     * when playback pauses, and stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {

		public final void run() {
    		if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
    		}
		}
	});

	/**
	 * Polls the service once a second. Each run re-posts itself on the seek bar only while the
	 * service reports playing, so the loop ends on the first tick after playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run() {
			// Update playback position
	        if (audioService == null) {
	        	return;
	        }
            
	        if (seekBar == null) {
	        	return;
	        }

	        // A position of -1 means the service has no position, and the label then reads 0:00.
	        int seekPos = audioService.getPosition();
	        if (seekPos != -1) {
	        	seekBar.setProgress(seekPos);
				setCurrentTime(TimeFormatter.format(seekPos));
	        } else {
	        	seekBar.setProgress(seekPos);
				setCurrentTime("0:00");
	        }

	        if (audioService.isPlaying()) {
	        	seekBar.postDelayed(progressUpdater, 1000);
	        }
		}
	};

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". For a stream, a space and the URI are appended. With no title
     * the URI alone is used, and a null item leaves the inner text empty. The result is always
     * wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem item) {
		String title = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
				
			if (hasArtist || hasAlbum || hasYear) {
				title = item.title + " (";
                
				if (hasArtist) {
					title = title + artist;
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }
                    if (hasYear) {
                    	title = title + ", " + year;
                    }
				} else if (hasAlbum) {
					title = title + album;
                    if (hasYear) {
                    	title = title + ", " + year;
                    }
				} else if (hasYear) {
					title = title + year;
				}

				title = title + ")";
			} else {
				title = item.title;
			}
			
			if (item.isStream()) {
				if (title.length() > 0) {
					title = title + " ";
				}
				title = title + item.uri;
			}
		} else if (item != null) {
			if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}
		
		return getString(R.string.listening_to, title);
	}

    /**
     * Asks the playlist manager service to load the saved playlist file no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.action.LOAD", null, this, Audio615366_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * Fills the info-dialog fields for an item. The StreamMetadata.empty() sentinel is compared by
	 * identity, so an item given that sentinel shows only its title and description.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String infoString;
		if (metadata != null && metadata != StreamMetadata.empty()) {
	    	String newLine = System.getProperty("line.separator");
	    	if (metadata.getSongTitle().length() > 0) {
	    		// For example, a stream titled "Radio" currently playing "Tune" gets the title
	    		// "Radio", a blank line, then "Tune".
	    		trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
	    	} else {
	    		trackInfoTitle = item.title;
	    	}

	    	// Five lines: online/offline (any non-zero streamStatus counts as online), current and
	    	// unique listeners, peak, maximum and bitrate, each through its format resource.
	    	StringBuilder sb = new StringBuilder()
	    		.append(metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
	    		.append(newLine)
	    	    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
	    	    .append(newLine)
	    	    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
	    	    .append(newLine)
	    	    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
	    	    .append(newLine)
	    	    .append(getString(R.string.metadata_bitrate, metadata.bitrate));

	    	infoString = sb.toString();  
		} else {
			trackInfoTitle = item.title;
    		infoString = "";
		}
		
	    trackInfoShoutcast = infoString;
	    // Artist, album and year are blanked for every item, so their dialog sections stay hidden.
	    trackInfoArtist = "";
	    trackInfoAlbum = "";
	    trackInfoYear = "";
	    trackInfoDescription = item.description;
	}

    /**
     * Called back when an info fetch finishes. infoTask and pendingItem are cleared first, so a
     * later cancel or state save will not restart the fetch. The dialog swap is posted to the
     * handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
					
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, metadata);
					// The scroll position is reset because this is a fresh dialog; a restored
					// dialog keeps the saved infoScrollY instead.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
    }

	/**
	 * SHUFFLE only recolours the button with the accent colour and keeps whatever drawable it has;
	 * the other cases reset the drawable and apply the dimmer secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Must be called before saving preferences
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        // The activity's own list is reshuffled whenever shuffle is turned on.
        if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
			}
		}
        
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			
			// The service's list is shuffled separately only when it is missing from the activity
			// or its order differs from the activity's list. When both share one object,
			// hasSameOrder holds and the list is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}

        updateShuffleIndicator(shuffleMode);
		
		// The stored value is what getShuffleMode returns from then on, so the preference, not
		// either playlist, is the source for later reads.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATE_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon, and ONE_TRACK and ALL_TRACKS are tinted with the
	 * accent colour; OFF and unknown values get the normal icon in the secondary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        // Applied to the service, then to the activity's playlist, then to the indicator, and
        // finally persisted, so a later getRepeatMode reads the new value.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

        updateRepeatIndicator(repeatMode);
		
        // Update preferences
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATE_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

    /**
     * Both buttons report to the same confirmListener, which tells them apart by the which
     * argument. A back press or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener);

		b.create().show();
	}

	/**
	 * Pause is visible and play hidden only when playing is true and the service holds this
	 * playlist; otherwise the reverse. Exactly one of the two buttons shows once both are found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
        if (playButton != null) {
            if (isPlayingThisList) {
	            playButton.setVisibility(View.GONE);
            } else {
	            playButton.setVisibility(View.VISIBLE);
            }
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
        if (pauseButton != null) {
            if (isPlayingThisList) {
	            pauseButton.setVisibility(View.VISIBLE);
            } else {
	            pauseButton.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path and a file that exists on disk.
	 * CacheSyncTask uses this to decide whether a saved entry is still valid.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
	}

	/**
	 * A null URL returns false, so a live item with no URI never starts a stream query.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Second step of set-as-sound. It stores the request, then either asks for external-storage
	 * write access (showing a rationale dialog first when the platform advises it) or, if access
	 * is already granted, calls setAsSound directly.
	 */
	private void requestStoragePermission(final int type, final int position) {
    	pendingRequestType = type;
    	pendingRequestPosition = position;

    	int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    	// When access is missing, the method returns with the pending fields still set.
    	// onRequestPermissionsResult needs them, because the request code carries only the type,
    	// not the position.
    	if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            switch (which) {
			            case DialogInterface.BUTTON_POSITIVE:
			    			// Uses the stored type as the request code, which equals the type
			    			// argument unless another request replaced it while the dialog was
			    			// open.
			    			ActivityCompat.requestPermissions(Audio615366.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
			            	break;
			            case DialogInterface.BUTTON_NEGATIVE:
		            	default:
		    	    		// Clear pending permission since the process has been cancelled
			            	pendingRequestType = -1;
			            	pendingRequestPosition = -1;
			            	break;
			            }
			        }
				}, new DialogInterface.OnCancelListener() {
		    	
		    		public void onCancel(DialogInterface dialog) {
		    			// Clear pending permission since the process has been cancelled
		            	pendingRequestType = -1;
		            	pendingRequestPosition = -1;
		    		}
				});
		        
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
	        return;
    	} else {
    		// Already granted: the matching sound type is applied at once. Any other type does
    		// nothing, and the pending values are cleared below either way.
    		switch (type) {
    		case COPY_TO_RINGTONE:
	    		setAsSound(position, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case COPY_TO_NOTIFICATION:
		    	setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case COPY_TO_ALARM:
		    	setAsSound(position, RingtoneManager.TYPE_ALARM);
    			break;
    		}
    	}

		// Clear pending permission since the process has been completed
		pendingRequestType = -1;
		pendingRequestPosition = -1;
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. Both callers
	 * pass the activity's playlist, so the contentEquals check compares the service's list with
	 * the new one. A service holding a playlist with a different ID is left untouched.
	 */
	private void updatePlaylistService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
	        Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					// If the service's own index is missing or no longer points at the item it is
					// playing, the playing item is searched for in the new list by item, then by
					// URI. For example, a service at index -1 playing X, with X at position 5 in
					// the new list, moves the new list to 5.
					int oldIndex = servicePlaylist.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
	            		AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
	                		oldIndex = newPlaylist.indexOf(oldItem);
							// Try with the URI only as a last resort
							if (oldIndex == -1) {				
	                			oldIndex = newPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							oldIndex = -1;
						}
	        		}
	        		if (newPlaylist.isValidIndex(oldIndex)) {
	        			newPlaylist.setCurrentIndex(oldIndex);
	        		}
				}
				// The playback state is copied so the new list reports what the service is doing
				// before the service receives it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) { 
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) { 
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * First step of set-as-sound on devices that need it. On confirmation it opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * the chain.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
    	pendingRequestType = type;
    	pendingRequestPosition = position;
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
		
			@Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which) {
		        case DialogInterface.BUTTON_POSITIVE:
			    	Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.mivorio.dev746621.app1058929"));
			    	startActivityForResult(settingsIntent, 50);
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		        default:
    	    		// Clear pending permission since the process has been cancelled
	            	pendingRequestType = -1;
	            	pendingRequestPosition = -1;
		            break;
		        }
		    }
		}, new DialogInterface.OnCancelListener() {
    	
    		public void onCancel(DialogInterface di) {
    			// Clear pending permission since the process has been cancelled
            	pendingRequestType = -1;
            	pendingRequestPosition = -1;
    		}
		});
	}
    
    /**
     * The view is looked up lazily, and the lookup repeats while it is null, so calls made before
     * the layout exists do nothing.
     */
    private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * -1 means the accent colour is derived from the toolbar theme's contrast colour; any other
	 * value is used as given. The secondary colour starts as the accent and becomes the theme's
	 * inactive variant when a toolbar theme resolves.
	 */
	private void applyThemeColors(int newAccentColor) {
		if (newAccentColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			accentColor = newAccentColor;			
		}
		
		secondaryColor = accentColor;
		
		int toolbarThemeResId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
		}
		
		// Playback controls and time labels take the accent colour. The shuffle and repeat
		// indicators get the secondary colour here and are re-tinted by their update methods when
		// active.
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in this order: external storage mounted, a playlist, a valid position, not a live
	 * stream, and telephony present for the ringtone type. Each failure shows a long toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type, and its outcome comes back as a SetRingtoneReceiver broadcast.
	 */
	private void setAsSound(final int position, final int type) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Ringtone is selected but this device isn't a phone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev746621.app1058929.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev746621.app1058929.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else {
        	// Storage media not available.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    	}
	}
    
    private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * The playlist's current index is set before the item lookup, so it changes even if the
	 * adapter has no item there. The service gets this playlist and a play intent carrying the
	 * index.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(position) : null;
		if (playItem == null) {
			return;
		}
        
		if (audioService != null) {
        	audioService.setPlaylist(playlist);		
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
            // Built from the service's own play action and class, so the same intent can also be
            // used to bind when no connection exists yet.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev746621.app1058929.extra.TRACK_INDEX", position);

			startService(intent);
			
			// Dropping the cached view makes updatePlayerUi treat the title as unset and replace
			// it with the service's now-playing text.
			trackTitleView = null;
		
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updatePlayerUi();
            }
		}
	}

	/**
	 * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
	 * updatePlayerUi compares against it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(final int t) {
		int resId;
		switch (t) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + t);
		}
				
		return getString(resId);
	}
	
    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The builder
     * holds the path, modes and owner class but no tracks; it is stored as the manager's current
     * playlist, and the array IDs in the intent supply the tracks.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio615366_PlaylistManager.class);

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.path = "Audio615366/playlist_1058929_746621_615366";
        b.expandMode = Playlist.ExpandMode.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.ownerClass = getClass().getName();
        Audio615366_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILES_RES_ID", R.array.Audio615366_track_files);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio615366_track_titles);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio615366_track_descriptions);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio615366_track_types);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // Asks the manager to save after expanding, so the PLAYLIST_EXPANDED handler does not save
        // the playlist itself.
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

	/**
	 * Points the adapter at the current playlist, creating it the first time, and restores the
	 * saved scroll index. It then runs any pending auto-play when the service is present.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio615366));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
        	int listIndex = preferences.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.hasSameId(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on a different
				// playlist, so it never interrupts this list or anything currently playing.
				// autoPlayTrack is cleared even when nothing is played.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				} 
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean sameList = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				} 
			}
			// Reached only when the service and playlist both exist, so an auto-play request made
			// before the service connects survives for onServiceConnected.
			pendingAutoPlay = false;
		}
    }

    private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * The stored value defaults to OFF, so mode is set whenever the preferences open, and the
     * playlist and service fallbacks apply only if they do not. valueOf throws if the stored name
     * is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
            String savedRepeat = appPreferences.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(savedRepeat);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			} else if (audioService != null) {
				return audioService.getRepeatMode();
			} else {
				return Playlist.RepeatMode.OFF;
			}
		} else {
	        return mode;
		}
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
            String savedMode = appPreferences.getString(STATE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			} else {
				return Playlist.ShuffleMode.SEQUENTIAL;
			}
		} else {
	        return mode;
		}
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePosition() {
  		if (layoutManager != null) {
		  	int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) { 
                firstVisiblePosition = 0;
            }
            
  	      	SharedPreferences audioPreferences = getPreferences(MODE_PRIVATE);
  	      	if (audioPreferences != null) {
  	      		SharedPreferences.Editor editor = audioPreferences.edit();
  	      		if (editor != null) {
  	      			editor.putInt(STATE_LIST_INDEX, firstVisiblePosition);
  	      			
					if (playlist != null) {
						editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
  	      			
                    editor.commit();                
  	      		}
  	      	}
  		}
    }
	
	/**
	 * True whenever the service holds a playlist with the same ID as this one, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());	
	}
	
	/**
	 * Before API 23 there is no runtime write-settings permission, so this returns true.
	 */
	private boolean canWriteSettings() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	} else {
    		return true;
    	}
	}
	
	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
    /**
     * If the menu is not built yet, the request is remembered in progressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, time labels, title and play/pause buttons from the service. The seek
     * bar is found again on each call because onStop drops it. The controls are enabled only when
     * the service holds this playlist.
     */
    private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
        	if (audioService != null && isPlayingThisPlaylist()) {
            	seekBar.setEnabled(true);
            
            	if (audioService.hasTrack()) {
            		seekBar.setMax(audioService.getDuration());
            		
            		// The title is overwritten only when no title view is cached, no text is set,
            		// or the text is the no-track placeholder, so a custom message such as an
            		// error survives a refresh.
            		if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	            		setTrackTitle(audioService.getNowPlayingText());
            		}
            		
            		int seekPos = audioService.getPosition();
            		if (seekPos != -1) {
            			seekBar.setProgress(seekPos);
        				setCurrentTime(TimeFormatter.format(seekPos));
            		} else {
            			seekBar.setProgress(0);
        				setCurrentTime("0:00");
            		}

            		int totalPos = audioService.getDuration();
            		if (totalPos != -1) {
        				setTotalTime(TimeFormatter.format(totalPos));
            		} else {
        				setTotalTime("0:00");
            		}

            		// Starts the once-a-second progressUpdater loop when playback is running.
            		if (audioService.isPlaying()) {
            			seekBar.postDelayed(progressUpdater, 1000);
            		}
            	} else {
            		seekBar.setProgress(0);
            	}
            
            	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            		public void onStartTrackingTouch(SeekBar seekBar) { }
            	
            		// User drags seek the service only when it holds this playlist, but the time
            		// label follows the drag in either case.
            		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            			if (fromUser && audioService != null) {
            				if (isPlayingThisPlaylist()) {
            					audioService.seekTo(progress);
            				}
	            			setCurrentTime(TimeFormatter.format(progress));
            			}
            		}

            		public void onStopTrackingTouch(SeekBar seekBar) { }
            	});

                updatePlayPauseButtons(audioService.isPlaying());
        	} else {
            	seekBar.setEnabled(false);
            	seekBar.setProgress(0);

            	updatePlayPauseButtons(false);
    			setCurrentTime("0:00");
    			setTotalTime("0:00");
    			setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
    			
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
        	}
		}
    }
    
    /**
     * The playlist is published as the manager's current playlist before the save request starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.action.SAVE", null, this, Audio615366_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio615366_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
	
    private void stopTimeBlink() {
        // Also restores visibility, since the blink may have stopped while the label was hidden.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * A background of -1 keeps the current background; the accent colour is passed on, where -1
	 * means derive it from the theme.
	 */
	@Override
	protected final void applyColors(int newBackgroundColor, int newAccentColor) {
		if (newBackgroundColor != -1) {
			backgroundColor = newBackgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(newAccentColor);
	}

	/**
	 * Builds the per-row menu. Each entry uses the action as group ID and the list position as
	 * item ID, which onContextItemSelected decodes. For example, a cached paused current track on
	 * this playlist gets Play, Stop, Restart and Delete but no download entries.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(SHOW_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(COPY_TO_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(COPY_TO_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(COPY_TO_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_DEVICE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// Without a bound cache service, every item counts as not cached and not
				// downloading.
				CacheItem.CacheState cacheState = cacheService != null ? cacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
				boolean cached = cacheService != null && cacheService.isCached(item.uri);
				boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
				// current requires the service to hold this playlist with this row as its index;
				// playing additionally requires that the service is playing.
				boolean current = audioService != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				boolean playing = current && audioService.isPlaying();
				// Download entries are offered only for downloadable, non-live items that are
				// neither cached nor queued or downloading.
				if (item.isDownloadable() && !item.type.isLive() && !cached && !downloading) {
					menu.add(DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				if (audioService != null && !playing) {
					menu.add(PLAY_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (playing) {
					menu.add(PAUSE_TRACK, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (current && !audioService.isStopped()) {
					menu.add(STOP_TRACK, position, Menu.NONE, R.string.audio_context_menu_stop);
				}
				if (current) {
					menu.add(RESTART_TRACK, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				if (cached) {
					menu.add(DELETE_TRACK, position, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return EVENT_CATEGORY;
	}

	@Override
	public final void onItemClick(final int position) {
        // Negative positions come from rows that are gone and are ignored.
        if (position < 0) return;

        playTrack(position);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio615366_activity_title);
	}
    
	@Override
	protected final boolean shouldShowAds() {
		// Passes "none" to the shared gate.
		return adGate.shouldShowAds(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    @Override
	public final void loadAds() {
		super.loadAds();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }
	
	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If the write-settings permission
	 * is now granted, the stored request continues to the storage-permission step; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
	    	if (canWriteSettings()) {
		    	if (pendingRequestType != -1 && pendingRequestPosition != -1) {
		    		requestStoragePermission(pendingRequestType, pendingRequestPosition);
		    	}
	    	} else {
				pendingRequestType = -1;
				pendingRequestPosition = -1;
	    	}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Click handler for the control bar. Play, pause and stop go through service intents. Prev and
	 * next go to the service when it holds this playlist; otherwise they just move the local index
	 * and redraw.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) { 
				if (audioService != null) {
		        	audioService.setPlaylist(playlist);		
					audioService.startPosition = 0;
					
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes at the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev746621.app1058929.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYER_TYPE", 0);
		        
					startService(intent);

				}
				
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, while repeat cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Decodes the group and position set in onCreateItemContextMenu. An item ID of -1, or an
	 * unknown group, goes to the superclass; all other groups report the event as handled.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int position = item.getItemId();
		if (position == -1) { 
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
		case SHOW_INFO:
			if (playlist != null) { 
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) { 
			        // Only the item and the dialog are set here; onPrepareDialog for the progress
			        // dialog starts the fetch that fills the info dialog.
			        pendingItem = audioItem;
			        showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;
		case COPY_TO_RINGTONE:
			// Each set-as-sound action asks for write-settings access first when it is missing,
			// then storage access; the same type and position flow through the whole chain.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(COPY_TO_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(COPY_TO_RINGTONE, position);
				}
			}
			break;
		case COPY_TO_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(COPY_TO_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(COPY_TO_NOTIFICATION, position);
				}
			}
			break;
		case COPY_TO_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(COPY_TO_ALARM, position);
				} else {
					requestWriteSettingsPermission(COPY_TO_ALARM, position);
				}
			}
			break;
		case SHARE_DEVICE:
			if (shareAllowed) {
            	Intent intent = null;
				if (playlist != null) { 
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                    	// The share text uses the same formatting as the share menu item, falling
                    	// back to the activity title if the formatted text is empty.
                    	String message = describeItem(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                        }

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
				} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
			}
			break;
		case DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null
						&& audioItem.isDownloadable() && !(audioItem.type.isLive())) {

					// Distinct request codes keep each PendingIntent separate, since intents that
					// differ only in extras would otherwise resolve to one shared PendingIntent.
					int uniqueValue = IdGenerator.next();

					Playlist playList = playlist;
					String trackTitle = audioItem.title;
					
					Intent audioIntent = new Intent("com.mivorio.dev746621.app1058929.audio.action.PLAY", null, this, AudioService.class);

					audioIntent.putExtra("com.mivorio.dev746621.app1058929.extra.TRACK_INDEX", position);
					audioIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYER_TYPE", 0);
                    if (playList != null) {
    					audioIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYLIST_ID", playList.id);
                    }
					audioIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYLIST_MANAGER_PREFIX", Audio615366_PlaylistManager.getActionPrefix());					
					
					if (trackTitle != null && !trackTitle.isEmpty()) {
						audioIntent.putExtra("com.mivorio.dev746621.app1058929.extra.TITLE", trackTitle);
					}
					
					// The service also gets a pending load intent for the same playlist file, and
					// the playlist is saved before the download starts so that file is current.
					Intent loadIntent = Audio615366_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                    audioIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, uniqueValue, audioIntent, 0);
					if (pendingIntent != null) {
						savePlaylist();
						// Uses the bound cache service if present; otherwise the same request goes
						// to the cache service as a started-service intent with the autoplay
						// extras.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
	                        Intent cacheIntent = new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                        cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", audioItem.uri);
	                        cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY", true);
	                        cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY_INTENT", pendingIntent);
	                        startService(cacheIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null
						&& audioItem.isDownloadable() && !(audioItem.type.isLive())) {
					if (cacheService != null) {
						cacheService.requestDownload(audioItem.uri);
					} else {
	                    Intent cacheIntent = new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                    cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", audioItem.uri);
	                    cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY", false);
	                    startService(cacheIntent);
					}
				}
			}
			break;
		case CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) { 
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case PLAY_TRACK:
		case QUEUE_TRACK:
			playTrack(position);
			break;
		case PAUSE_TRACK:
			// Pause and stop act only on the row the service is currently using in this playlist.
			if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			break;
		case STOP_TRACK:
			if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			break;
		case RESTART_TRACK:
			// For the current track, restart seeks the service to 0 and clears the saved position;
			// for any other row, only the cache's saved position is reset. The list is redrawn
			// only if something changed.
			if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {		
	    			audioService.startPosition = 0;
	    			audioService.setAutoPlay(false);
			        audioService.seekTo(0);
		            if (cacheService != null) {
		                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
		            }
		            changed = true;
                } else if (cacheService != null) {
	                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
	                changed = true;
                }
                
                if (changed) {
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
                }
			}
			break;
		case DELETE_TRACK:
			if (playlist != null) { 
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCached(audioItem.uri);
					} else {
	                    Intent cacheIntent = new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                    cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", audioItem.uri);
	                    startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the controls and list, restores saved state, then gets the playlist. If the manager
	 * is idle, an expandable playlist is loaded and a fixed one is built directly. If the manager
	 * is busy, its broadcast will deliver the playlist later.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio615366_activity_title);

		// Inflates the control bar into the stub and gives up its ID, so the inflated layout keeps
		// its own IDs. The stub is hidden if nothing was inflated.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

        ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
        
        ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
        
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		boolean startProgress = false;
		
		// A saved pendingItem or an open info dialog sets startProgress, which forces a load with
		// no age allowance below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			startProgress = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				startProgress = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); 
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText"); 
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); 
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
  	    // pendingAutoPlay is cleared on each creation; only autoPlayTrack from the intent requests
  	    // playback here.
  	    pendingAutoPlay = false;
		
		if (!Audio615366_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio615366_track_types, R.array.Audio615366_track_files);
		  	if (playlistExpandable) {
                needsRefresh = true;
				// A max age of 0 is used when a track-info dialog is being restored; otherwise any
				// saved playlist up to one day old is accepted.
				loadPlaylist(showingTrackInfo || startProgress ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {				
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.path = "Audio615366/playlist_1058929_746621_615366";
                b = b.withTracks(this, R.array.Audio615366_track_files,  R.array.Audio615366_track_titles, R.array.Audio615366_track_descriptions, R.array.Audio615366_track_types);
				b.expandMode = Playlist.ExpandMode.AUTOMATIC;
				b.shuffleMode = getShuffleMode();
				b.repeatMode = getRepeatMode();
				b.ownerClass = getClass().getName();
                playlist = b.build();
                refreshList();
			}
		} else {
			// After recreation the restored flags are kept; otherwise they are computed here so
			// the menu shows the refresh item.
			if (savedInstanceState == null) {				
	            playlistExpandable = Playlist.isExpandable(this, R.array.Audio615366_track_types, R.array.Audio615366_track_files);
	            needsRefresh = playlistExpandable;
			}

            if (Audio615366_PlaylistManager.isExpanding(this)) {                   
            	showRefreshAction();
            }            
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
		
		// Records the current rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes the accent colour come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in infoDialogView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll. Closing it by OK or cancel clears showingTrackInfo.
	 */
	@Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                        
                android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						showingTrackInfo = false;
    					}
    				})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
                    });
                
            	return ab.create();
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds it anew. If no task is running, only the dialog closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
                });
                return dialog;
            }
            default:
            	return super.onCreateDialog(id);
      }
    }

    /**
     * The share item is pinned to the action bar with an icon or removed. The refresh item is kept
     * only when needsRefresh is set, and a spinner request made before the menu existed is applied
     * now.
     */
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
		return super.populateOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any info fetch so its callback does not show a dialog on a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Handles the options menu. The shuffle items apply their mode and still report unhandled, so
	 * the superclass sees them too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		// The share text prefers the service's now-playing text (plus the URI for streams), then
		// the playlist's current item, then the activity-title fallback.
		case R.id.share: {
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist.getCurrentItem());
			}
			String text = message.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, activityIndex)) : message;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Saves the scroll position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePosition();
		
		retainingInstance = false;
	}
	
    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section and
     * hides those with no text; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Skipped when the dialog was closed or its view has not been built.
			if (!showingTrackInfo || infoDialogView == null) return;
			
			TextView textView = null;
			View lineView = null;
			View labelView = null;
			
			textView = infoDialogView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			labelView = infoDialogView.findViewById(R.id.artist_heading);
			lineView = infoDialogView.findViewById(R.id.artist_line);
			textView = infoDialogView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			labelView = infoDialogView.findViewById(R.id.album_heading);
			lineView = infoDialogView.findViewById(R.id.album_line);
			textView = infoDialogView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			labelView = infoDialogView.findViewById(R.id.year_heading);
			lineView = infoDialogView.findViewById(R.id.year_line);
			textView = infoDialogView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			labelView = infoDialogView.findViewById(R.id.shoutcast_heading);
			lineView = infoDialogView.findViewById(R.id.shoutcast_line);
			textView = infoDialogView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			labelView = infoDialogView.findViewById(R.id.description_heading);
			lineView = infoDialogView.findViewById(R.id.description_line);
			textView = infoDialogView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is restored by posting after layout, since scrolling before the
					// text is measured would have no effect.
					final ScrollView scrollView = infoDialogView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, infoScrollY);
							}
						});
					}
				}
			} else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem infoItem = pendingItem;
			if (infoItem != null) {
	        	// Live streams query the stream server unless their URI is the last one recorded
	        	// in lastBadHtml, in which case the dialog opens with empty metadata.
	        	if (infoItem.type.isLive()) {
	        		// Live streams get their information from the stream server
	        		if (isNewBadHtml(infoItem.uri)) {
	        			pendingItem = infoItem;

	        			StreamInfoTask task = new StreamInfoTask(new Audio615366StreamInfoListener(this, infoItem));
	        			infoTask = task;
	        			task.execute(new String[]{infoItem.uri});
	        			return;
	            	}
            		showTrackInfo(infoItem, StreamMetadata.empty());
	            	return;
	        	}

	        	pendingItem = infoItem;
	        	TrackTagsListener callback = new Audio615366TrackTagsListener(this, infoItem);
	        	// Bundled assets are read through an asset file descriptor under the playlist
	        	// folder, for example folder "tracks" and URI "a.mp3" give "tracks/a.mp3". If
	        	// opening fails, the dialog is shown without tags.
	        	if (infoItem.isAsset()) {
	        		AssetInfoTask task = new AssetInfoTask(callback);
	        		infoTask = task;
	        		try {
	        			String uri = infoItem.uri;
	        			String folder = playlist.folder;
	        			String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
	        			task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	        			return;
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        			infoTask = null;
	        			pendingItem = null;
	        			if (handler != null) {
	        				handler.post(new Audio615366ShowTrackInfoWithoutTags(this, infoItem));
	        			}
	        			return;
	        		}
	        	}
	        	// Anything not live and not an asset is fetched remotely by URI.
	        	RemoteInfoTask task = new RemoteInfoTask(callback);
	        	infoTask = task;
	        	task.execute(new String[]{infoItem.uri});
	        	return;
			}
			// Reached only when there was no pending item; an error toast is posted instead of
			// leaving the spinner open.
			if (handler != null) {
				handler.post(new Audio615366TrackInfoErrorToast(this));
			}
		}
	}

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
        		MenuItem subItem;
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	switch (shuffleMode) {
                case SEQUENTIAL:
                	subItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                	break;
                default:
                	subItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                	break;
            	}
            	
            	if (subItem != null) {
            		subItem.setChecked(true);
            	}
            }
		}

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
        		MenuItem subItem;
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	switch (repeatMode) {
                case ONE_TRACK:
                	subItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
                	break;
                case ALL_TRACKS:
                	subItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
                	break;
                default:
                	subItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
                	break;
            	}
            	
            	if (subItem != null) {
            		subItem.setChecked(true);
            	}
            }
		}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * The request codes are the COPY_TO_* types from requestStoragePermission, and the row comes
	 * from the stored position. Pending values are cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
		case COPY_TO_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case COPY_TO_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case COPY_TO_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
	    }
	    
		// Clear pending permission since the process has been completed
		pendingRequestType = -1;
		pendingRequestPosition = -1;
	}
	
	/**
	 * When coming back to an expandable playlist, the manager's last status decides the reload:
	 * EXPANDED re-runs the expansion, and SAVED reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
	    super.onRestart();

		if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio615366_PlaylistManager.readStatus(this); 
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
	    }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Saves the info-fetch and dialog state read back in onCreate. The scroll offset is taken only
	 * while the info dialog is open, so otherwise the restored scroll is 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY(); 
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}				
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service with a START intent unless a bind is bound or pending, binds the
	 * cache service, and registers each receiver once. It then refreshes the controls from the
	 * service.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent intent = new Intent("com.mivorio.dev746621.app1058929.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
	
	    if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1058929.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev746621.app1058929.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev746621.app1058929.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev746621.app1058929.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev746621.app1058929.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
	    }
	    
	    if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev746621.app1058929.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
	    }

	    if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
	    }

    	updatePlayerUi();
	}
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds, and unregisters the receivers. Cached views are dropped so the lazy
     * lookups find the views again after the next start.
     */
    @Override
	protected void onStop() {
	    super.onStop();

	    if (playlistExpandable && !Audio615366_PlaylistManager.isSavingOrExpanding(this)) {
	    	savePlaylist();
	    }
	    
	    if (cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }
	    
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
    
	    if (audioReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
	    }
	    
	    if (ringtoneReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
	    
	    if (playlistReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }
	    
	    trackTitleView = null;
	    seekBar = null;
        
        hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev746621.app1058929.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Applies playlist-manager results. Loaded and expanded playlists replace the activity's
	 * playlist with the stored shuffle and repeat modes, are pushed to the service, and refresh
	 * the list. A failed load falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			  	// Computed before the playlist field is replaced, so it tests whether the service
			  	// had no playlist or held the previous version of this one.
			  	boolean refreshServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
			  	
			  	Playlist.RepeatMode repeat = getRepeatMode();
			  	Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Audio615366_PlaylistManager.getCurrentPlaylist();
                
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
                    updatePlaylistService(playlist);
					refreshList();
			    	
		  			updateShuffleIndicator(getShuffleMode());
				   	updateRepeatIndicator(getRepeatMode());
				   	
			        // A loaded playlist is saved again, while an expanded one is not, because
			        // expansion was requested with save-after-expanding.
			        savePlaylist();
					
				  	if (refreshServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
                    updatePlayerUi();

				    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				} 
			} else if ("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				
			  	Playlist.RepeatMode repeat = getRepeatMode();
			  	Playlist.ShuffleMode shuffle = getShuffleMode();
			    
			    Playlist expanded = Audio615366_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

                    updatePlaylistService(playlist);
					refreshList();
			    	
		  			updateShuffleIndicator(getShuffleMode());
				   	updateRepeatIndicator(getRepeatMode());

				  	if (refreshServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
			    hideRefreshAction();
		    } else if ("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev746621.app1058929.Audio615366.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // Only an expanding error needs handling here, to stop the refresh spinner; load
	            // and save errors are ignored.
	            String playlistStatusName = intent.getStringExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.STATUS");
	            if (playlistStatusName != null) {
	            	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
	            	switch (playlistStatus) {
	            	case ERROR_SAVING:
	            	case ERROR_LOADING:
	            		break;
	            	case ERROR_EXPANDING:
	    				hideRefreshAction();
	            		break;
	            	default:
	            		break;
	            	}
	            }
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Mirrors player broadcasts into the controls. Every broadcast is dropped unless the service
	 * holds this playlist, so events from another list's playback never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev746621.app1058929.broadcast.STATE_CHANGED".equals(action)) {
				// Player status changed
				String state = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.STATE");

				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(state);
				switch (pbState) {
				case Preparing:
                    if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
					stopTimeBlink();
					// On stop the title is blanked unless it already shows the no-track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");						
					}
					break;
				case Playing:
                    updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
                    updatePlayPauseButtons(false);
					if (timeBlinker != null) {
						timeBlinker.start();
					}
					break;
				default:
					break;
				}

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { 
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev746621.app1058929.broadcast.POSITION_CHANGED".equals(action)) {
				// Player position changed
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev746621.app1058929.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev746621.app1058929.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder. While the service is stopped,
				// any other text is replaced by a blank unless the placeholder is already showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
				
			} else if ("com.mivorio.dev746621.app1058929.broadcast.TRACK_CHANGED".equals(action)) {
				// No action required
			} else if ("com.mivorio.dev746621.app1058929.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and player in the background and redraws the list
	 * when anything changed. Cancellation is checked on each item, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Audio615366 owner;

		@Override
		protected final Boolean doInBackground(Object... param) {
			boolean cacheChanged = false;
			Playlist playlist = owner.playlist;
			// Playlist must exist and the cache service must be bound
			if (playlist != null && owner.cacheService != null) {
				// keepCached decides whether downloaded files stay marked as saved; autoDownload
				// decides whether queued entries are requested again.
				boolean keepCached = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
	            
				if (owner.audioService != null) {
	          		// Compare the current playlist with the service's playlist
	                // and the track that's currently playing
					boolean playlistsMatch = playlist.hasSameId(owner.audioService.getPlaylist());
	                // The playing item comes from the service only when it holds this playlist;
	                // isPlaying is also gated on playlistsMatch further down.
	                AudioItem playingItem = (playlistsMatch ? owner.audioService.getCurrentItem() : AudioItem.empty());
	                int count = playlist.size();
	                
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isPlaying = item.isSameItem(playingItem);
						
							if (owner.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
								if (cacheItem.saved) {
									// A saved entry is unsaved when caching is off or its file is
									// gone; a downloaded but unsaved entry becomes saved if its
									// file exists and caching is on, and is reset to NONE
									// otherwise.
									if (!(keepCached && owner.isCachedFilePresent(cacheItem.filePath))) {
										owner.cacheService.setSaved(itemUri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && owner.isCachedFilePresent(cacheItem.filePath)) {
										owner.cacheService.setSaved(itemUri, true);
									} else {
										owner.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
						
								CacheItem.CacheState itemStatus = cacheItem.state;
								if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
									// Queued items have no cache file yet, so try to download them
									if (item.isDownloadable() && !(item.type.isLive())) {
										owner.cacheService.requestDownload(item.uri);
									}
								} else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !isPlaying)) {
									owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							
							// The active track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// entry unchanged.
							if (playlistsMatch && isPlaying) {
								// Update the cache item with the correct status
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {									
										owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
								}
								cacheChanged = true;
							}
						}
					}
					
				} else {
					// No audio service, so just check what's cached
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (owner.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
								if (cacheItem.saved) {
									if (keepCached && owner.isCachedFilePresent(cacheItem.filePath)) {
										continue;
									}
									owner.cacheService.setSaved(itemUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && owner.isCachedFilePresent(cacheItem.filePath)) {
										owner.cacheService.setSaved(itemUri, true);
									} else {
										owner.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws only when the task ran to completion and changed something.
			if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
