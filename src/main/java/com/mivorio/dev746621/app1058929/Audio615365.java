package com.mivorio.dev746621.app1058929;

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

public class Audio615365 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistContextMenuListener, PlaylistAdapter.PlaylistItemClickListener {

	/**
	 * Static, so one gate is shared by every instance of the activity; shouldShowAds asks it with
	 * the fixed key "none".
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	private int controlsBackgroundColor;
	/**
	 * Reread from PodcastPreferences on every onStart, so this default only holds until the first
	 * start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Playlist playlist;

	private static boolean sFirstRun = true;
	/**
	 * Cleared in onCreate and consumed by refreshList or onServiceConnected, whichever runs with a
	 * bound service first; when true, track 0 is played and the flag is reset so the start happens
	 * only once.
	 */
	private boolean startPlaybackOnLoad;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingConfig;
	private AudioService audioService;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Set when showRefreshProgress runs before the options menu has created the refresh item;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only on paths
	 * where the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Mirrors AudioService broadcasts into the controls; every broadcast is dropped unless the
	 * service is playing this activity's playlist, so playback of another playlist never rewrites
	 * this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev746621.app1058929.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.STATE");
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and a missing extra would make it throw as well.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch(state) {
					// A new track is starting, so the title is taken from the service and the seek
					// bar and elapsed time go back to zero until position broadcasts arrive.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseVisibility(true);
						stopTimeBlink();
						break;

					// The play button returns and the elapsed time starts blinking to show that
					// playback is held.
					case Paused:
						updatePlayPauseVisibility(false);
						startTimeBlink();
						break;

					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast after a restart has
						// to look the view up again.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopTimeBlink();
						// Clears a real track title but leaves the no_track placeholder in place,
						// so a stopped player shows an empty title rather than the previous song.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Rows are redrawn after every state change so the list's indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.mivorio.dev746621.app1058929.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position shares units with the seek bar's maximum, which
					// refreshPlaybackUi sets from getDuration; a missing extra counts as 0.
					final int seekPosition = intent.getIntExtra("com.mivorio.dev746621.app1058929.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.mivorio.dev746621.app1058929.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string; a real text received while
				// the service is stopped is blanked unless the current title is already that
				// placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				// When stopped, don't replace the info message with status text.
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.mivorio.dev746621.app1058929.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev746621.app1058929.broadcast.ERROR".equals(action)) {
				// A null message leaves the existing title untouched.
				String msg = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives results from Audio615365_PlaylistManager; the finished playlist is read from its
	 * static getCurrentPlaylist rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before this.playlist is replaced, so it compares the service's playlist
				// with the old one: true when the service has none or holds one with the same id.
				boolean refreshServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				// Modes are read from preferences and forced onto the loaded playlist, so values
				// stored in the file never override the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio615365_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio615365.this.playlist = loadedPlaylist;
					Audio615365.this.playlist.repeatMode = repeatMode;
					Audio615365.this.playlist.shuffleMode = shuffleMode;
					// Carries the service's current index and player state over to the new
					// playlist before the list is drawn from it.
					syncServicePlaylist(Audio615365.this.playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the loaded branch saves here; the expand request already carries
					// SAVE_AFTER_EXPANDING, so the manager saves that result itself.
					savePlaylist();

					if (refreshServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					// refreshPlaybackUi never starts the blink, so a paused player needs it
					// restarted after the list is replaced.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}

			if ("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist because the file doesn't exist.
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation steps as the loaded branch, but the progress is hidden even
				// when the manager holds no playlist, so the spinner never stays after an expand
				// finishes.
				boolean refreshServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio615365_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio615365.this.playlist = expandedPlaylist;
					Audio615365.this.playlist.repeatMode = repeatMode;
					Audio615365.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio615365.this.playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (refreshServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
				return;
			}

			if ("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is converted with valueOf, and a missing extra is ignored; only
				// an expand failure changes the screen, by hiding the refresh progress.
				String value = intent.getStringExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			if ("com.mivorio.dev746621.app1058929.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	private String statusText;
	int selectedIndex = -1;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	private Toast toast = null;
	private  int primaryColor = -0x20000001;
	private  int accentColor = -0x20000001;

	@Override
	protected final void applyColors(int controlColor, int themeColor) {

		if (controlColor != -1) {
			controlsBackgroundColor = controlColor;
			LinearLayout music_controls = findViewById(R.id.music_controls);
			if (music_controls != null) {
				music_controls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyThemeColors(themeColor);
	}

	private void applyThemeColors(int themeColor) {

		// 0xFFFFFFFF is the int -1, so a caller passing -1 lands here and the color is derived as
		// a contrast color from the toolbar theme; if that theme attribute does not resolve,
		// primaryColor keeps its previous value.
		if (themeColor == 0xFFFFFFFF) {
			int toolbarThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				primaryColor = themeColor;
			}
		}
		else {
			primaryColor = themeColor;
		}

		// Accent starts equal to primary and becomes an inactive variant of it when the toolbar
		// theme resolves; updateShuffleIcon and updateRepeatIcon later switch the indicators
		// between the two.
		accentColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}

		ImageView button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Contents of the track info result dialog, filled by showTrackInfoDialog and saved and
	 * restored through the instance state so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	@Override
	protected final boolean shouldShowAds() {
		return adGate.shouldShowAds(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio615365_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void loadAds() {
		// The banner is shown again after the superclass loads ads, into the same container
		// onCreate uses.
		super.loadAds();
		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, wires the buttons, restores saved UI state, then either asks the
		// manager for the playlist or builds it from resources; the services are not bound yet, so
		// playback is started later from onServiceConnected or refreshList.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio615365_activity_title);

		ViewStub controls = findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id given in its own layout instead of taking
			// a new one.
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();
			if (view == null) {
				// if inflate failed, no need for the stub anymore.
				controls.setVisibility(View.GONE);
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
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}


		// The list needs recyclerView and layoutManager before any playlist arrives, since
		// refreshList and the receivers use both.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		// restoringTrackInfo is true when a result dialog was showing or a track info fetch was
		// pending; it makes the load below pass 0 instead of one day as the maximum file age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to play once both the service and the playlist are ready; -1 means
			// none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		startPlaybackOnLoad = false;

		// A load or expand that is already running is not started again; its result arrives
		// through PlaylistManagerReceiver once onStart registers it, and only a fresh creation
		// recomputes the expandable flags.
		if (Audio615365_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// The chained assignment sets playlistExpandable and needRefreshAction to the same
				// result.
				needRefreshAction =
					playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio615365_track_types,
						R.array.Audio615365_track_files);
			}
			if (Audio615365_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio615365_track_types,
				R.array.Audio615365_track_files);
			// Expandable playlists go through the manager: the saved JSON file is loaded with a
			// maximum age of one day, and a missing file leads to PLAYLIST_NOT_LOADED and an
			// expand.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFromFile(restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// Fixed playlists are built here from the resource arrays and shown at once, with
				// no manager round trip and so no PLAYLIST_LOADED broadcast.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio615365/playlist_1058929_746621_615365";
				Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this,
						R.array.Audio615365_track_files,
						R.array.Audio615365_track_titles,
						R.array.Audio615365_track_descriptions,
						R.array.Audio615365_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}


		// Passing -1 makes applyThemeColors derive the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The dialog's scroll position is read live only while the result dialog is showing;
		// otherwise the last stored trackInfoScrollY is not written.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the first fully visible row so refreshList can scroll back to it.
		saveListPosition();

		retainingConfig = false; // set true in onRetainCustomNonConfigurationInstance
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists the manager's stored status decides the refresh: EXPANDED
		// expands again, SAVED reloads with a one-day maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio615365_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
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

	private int lastRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	private int autoPlayTrack = -1;

	/**
	 * The binder carries the service in serviceReference; once connected, the activity reconciles
	 * its playlist with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			AudioServiceBinder audioServiceBinder = (AudioServiceBinder)binder;
			audioService = (AudioService)audioServiceBinder.serviceReference.get();
			serviceBound = true;

			// Draws the controls from the now-known service state; the blink is restarted
			// separately because refreshPlaybackUi does not start it.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist without auto-play; a service on the same id
				// hands its own instance back so both share index and state, and a service playing
				// a different playlist is left alone.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.hasSameId(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// A pending auto-play index wins over startPlaybackOnLoad, and both are cleared so
				// each request plays once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				}
				else if (startPlaybackOnLoad) {
					playTrack(0);
					startPlaybackOnLoad = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheServiceHandle pendingPlaylistTask;

	/**
	 * On connection the cache service is pointed at the shared cache file, the activity-specific
	 * file is merged into it, and a CacheSyncTask reconciles item states in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			AudioServiceBinder audioCacheServiceBinder = (AudioServiceBinder)binder;
			audioCacheService = (AudioCacheService)audioCacheServiceBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio615365_cache.dat");

			cacheUpdateTask = new CacheSyncTask();
			// The task reads the activity's fields through owner from its background thread.
			cacheUpdateTask.owner = Audio615365.this;
			cacheUpdateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Disconnection keeps the audioCacheService reference, so later calls still reach the
			// last bound instance.
			pendingPlaylistTask = null;
		}

	};

	// Toggles the current time display on each tick while blinking.
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
			if (timeBlinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Starts false, so the first blink tick hides the elapsed time and the next shows it again.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there; background
	 * listeners use it to touch dialogs and views.
	 */
	private final Handler uiHandler = new Handler();

	@Override
	protected void onStart() {
		// Binds the services and registers the receivers, each guarded by a flag or null check so
		// repeated starts without a stop do not register twice.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stays true after connection and is cleared only in onStop, which unbinds
		// when either flag is set.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev746621.app1058929.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop nulls the field
		// after unregistering, so every start and stop pair registers each one once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev746621.app1058929.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev746621.app1058929.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev746621.app1058929.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev746621.app1058929.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev746621.app1058929.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev746621.app1058929.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Before the binding completes audioService may be null, and the controls then show the
		// idle state.
		refreshPlaybackUi();
	}

	/**
	 * Moves the seek bar and elapsed time forward once a second; it reposts itself through the
	 * seek bar only while the service is playing, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					// A position of -1 means the service has none; the elapsed time then reads
					// 0:00.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Redraws seek bar, title, times and play or pause from the service; the seek bar is looked up
	 * again each call because onStop clears it.
	 */
	private void refreshPlaybackUi() {

		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Only when this playlist is active is the seek bar enabled and driven by the service;
		// otherwise everything is reset to zero and the placeholder title.
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			boolean hasTrack = audioService.hasTrack();
			if (hasTrack) {
				int duration = audioService.getDuration();
				// Max and progress share the service's units, so position and duration map
				// straight onto the bar.
				seekBar.setMax(duration);

				// The service's text replaces the title only when none is shown yet or the
				// placeholder is; a title set by an error broadcast stays.
				if (trackTitleView == null
				 || statusText == null
				 || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String positionText = "0:00";
				if (position != -1) {
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(positionText);

				duration = audioService.getDuration();
				positionText = "0:00";
				if (duration != -1) {
					positionText = TimeFormatter.format(duration);
				}
				setTotalTimeText(positionText);
				// Starts the once-a-second progress loop when playback is already running.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// A user drag seeks the service only while this playlist is active, but the elapsed
			// time follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {

						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseVisibility(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private TextView getTrackTitleView() {
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		return trackTitleView;
	}

	private void setTrackTitle(String title) {
		// statusText always mirrors the shown title; it is compared against the placeholder
		// elsewhere and saved across recreation.
		statusText = title;
		TextView textView = getTrackTitleView();
		if (textView != null) {
			textView.setText(title);
		}
	}

	private void setCurrentTimeText(String value) {
		// The view is looked up once and kept; onStop does not clear currentTimeView, unlike
		// trackTitleView.
		TextView textView = currentTimeView != null ? currentTimeView : (currentTimeView = findViewById(R.id.time_current));
		if (textView != null) {
			textView.setText(value);
		}
	}

	private void setTotalTimeText(String value) {
		TextView textView = totalTimeView != null ? totalTimeView : (totalTimeView = findViewById(R.id.time_total));
		if (textView != null) {
			textView.setText(value);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// False when the service is unbound or the activity has no playlist; otherwise hasSameId
		// decides against the service's playlist, which may be null.
		return audioService != null && (playlist != null && playlist.hasSameId(audioService.getPlaylist()));
	}

	private void updatePlayPauseVisibility(boolean playing) {

		// Playback of another playlist counts as not playing here, so this screen keeps showing
		// the play button.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent color, SHUFFLE keeps the current icon and
	 * uses the primary color, and any other value falls back to the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, persists it and updates
	 * the icon; an empty or null message shows no toast.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Don't shuffle the service's playlist twice when it is the one shuffled above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by constant name so getShuffleMode can read it back with valueOf; commit
				// writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service is told through setRepeatMode, while the activity's playlist has its field
		// set directly.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev746621.app1058929.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, defaulting to OFF; the playlist, service and OFF fallbacks are used
	 * only when no preferences are available, and a stored name that is not a constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's position: if the service holds
	 * a playlist with a different id and different content, nothing is handed over. Otherwise the
	 * current index is carried over from the service's list when its item still matches the
	 * current item, else it is searched in the new list by item and then by uri. For example, an
	 * item at index 3 in the old list found at index 5 in the new one sets the index to 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// Callers assign this.playlist before calling, so this compares the service's
				// playlist with the new one; equal content skips the index search and copies only
				// the player state.
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist so its rows reflect
				// playback at once.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only with the cache service bound, a non-empty path, and a file existing at that path;
	 * CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
			&& new File(filePath).exists();
	}

	@Override
	protected void onStop() {
		// Saves the expandable playlist unless the manager is already saving or expanding, then
		// cancels the sync task, unbinds, unregisters and drops the cached title and seek bar
		// views.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio615365_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Both views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {

		// Cancels a running track info fetch so its listener no longer finds a pending item.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
					String[] permissions,
					int[] grantResults) {
		// The request code selects the ringtone type; only the first result is checked, since a
		// single permission is requested.
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
				 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0
				 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0
				 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome, so a later result cannot reuse it.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// After the system write-settings screen, a granted permission continues to the
			// storage permission step with the stored request and index; a denial clears them.
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						requestPermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request codes double as the values stored in pendingPermissionRequest; 50 is used only
	 * for the write-settings screen.
	 */
	protected static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	protected static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	protected static final int PERMISSION_REQUEST_SET_ALARM = 3;
	protected static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	private boolean canWriteSettings() {
		// Before Android M no runtime write-settings grant exists, so the check always passes
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument; a
		// dismissal reports through the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void clearPendingPermissionRequest() {
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Second step of setting a track as a sound: makes sure storage write permission is granted,
	 * asking through a rationale dialog or the system prompt, then calls setTrackAs directly if it
	 * already is; a prompt's answer arrives in onRequestPermissionsResult with the same request
	 * code.
	 */
	private void requestPermissionThenSet(int request, int trackIndex) {
		pendingPermissionRequest = request;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// Uses the stored pendingPermissionRequest, which equals the
								// request argument when the dialog is shown.
								ActivityCompat.requestPermissions(Audio615365.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
							}
							else {
								clearPendingPermissionRequest();
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							clearPendingPermissionRequest();
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			return;
		}

		switch (request) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step when writing system settings is not allowed: opens the system screen for this
	 * package, whose result returns to onActivityResult as PERMISSION_REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int request, int trackIndex) {
		pendingPermissionRequest = request;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev746621.app1058929"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					}
					else {
						clearPendingPermissionRequest();
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					clearPendingPermissionRequest();
				}
			});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast instance is reused, and each new message replaces its text before showing
			// it again.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// ringtoneType: 1 = ringtone, 2 = notification, 4 = alarm
	private void setTrackAs(int trackIndex, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid index, a non-live item,
		// and a phone for the ringtone type; the first failure shows a long toast and stops.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The work is done by SetRingtoneService, which receives the item, the playlist folder and
		// the ringtone type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev746621.app1058929.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev746621.app1058929.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Alarm is handled first; ringtone and notification map to their names, and any other type
		// throws IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {

		// Builds the row's menu: the group id names the action and the item id carries the row
		// index, which onContextItemSelected decodes.
		if (playlist == null || !playlist.isValidIndex(listIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(listIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (canSetRingtone && isPhoneAvailable()) {
			menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification) {
			menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm) {
			menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
		if (item != null) {
			// With the cache service unbound, the state counts as NONE and the item as not cached.
			CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getCacheItem(item.uri).state : CacheItem.CacheState.NONE;
			boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
			boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
			// current means the service is on this playlist and this row is its current index;
			// playing also requires the service to be playing. For example, a playing current row
			// gets pause, stop and rewind but no play.
			boolean current = audioService != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
			boolean playing = current && audioService.isPlaying();
			// Download entries appear only for downloadable, non-live items that are neither
			// cached nor queued or downloading.
			if (item.isDownloadable() && !item.type.isLive() && !cached && !downloading) {
				menu.add(11, listIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, listIndex, Menu.NONE, R.string.audio_context_menu_download);
			}
			if (downloading) {
				menu.add(13, listIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			if (audioService != null && !playing) {
				menu.add(14, listIndex, Menu.NONE, R.string.audio_context_menu_play);
			}
			if (playing) {
				menu.add(16, listIndex, Menu.NONE, R.string.audio_context_menu_pause);
			}
			if (current && !audioService.isStopped()) {
				menu.add(17, listIndex, Menu.NONE, R.string.audio_context_menu_stop);
			}
			if (current) {
				menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
			}
			if (cached) {
				menu.add(19, listIndex, Menu.NONE, R.string.audio_context_menu_delete);
			}
		}
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being available; only a reported
		// PHONE_TYPE_NONE excludes it.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// An item id of -1 is not one of this menu's row entries and goes to the superclass.
		int listIndex = item.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch(item.getGroupId()) {
			case 1:
				// Groups 1 to 3 first need permission to write system settings; with it, the flow
				// goes straight to the storage permission step.
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestPermissionThenSet(PERMISSION_REQUEST_SET_RINGTONE, listIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, listIndex);
					}
				}
				break;

			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestPermissionThenSet(PERMISSION_REQUEST_SET_NOTIFICATION, listIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, listIndex);
					}
				}
				break;

			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestPermissionThenSet(PERMISSION_REQUEST_SET_ALARM, listIndex);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, listIndex);
					}
				}
				break;

			case 4:
				if (canShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							// buildNowPlayingText wraps the item's text in the listening_to
							// string.
							String title = buildNowPlayingText(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, ActivityTitles.get(this, selectedIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						// onPrepareDialog reads pendingItem to start the fetch for the progress
						// dialog shown next.
						pendingItem = audioItem;

						showDialog(TRACK_INFO_DIALOG);
					}
				}
				return true;

			default:
				// Groups 11 to 19 are matched in a nested switch; any other group goes to the
				// superclass.
				switch(item.getGroupId()) {
					case 11: // download and play
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
								// Each PendingIntent gets a fresh request code from IdGenerator so
								// two of them with the same target are not treated as one.
								int intentRequestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;

								// Builds the play request for this row, plus a PendingIntent that
								// reloads the saved playlist, and passes both to the cache
								// download; without a bound cache service the request goes by
								// intent with AUTOPLAY true.
								Intent playIntent = new Intent("com.mivorio.dev746621.app1058929.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.TRACK_INDEX", listIndex);
								playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYER_TYPE", 0);

								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYLIST_MANAGER_PREFIX", Audio615365_PlaylistManager.actionPrefix());

								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.TITLE", title);
								}

								Intent playlistIntent = Audio615365_PlaylistManager.createLoadIntent(this, "Audio615365_playlist.json");
								PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
								playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

								PendingIntent intent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
								if (intent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, intent);
									}
									else {
										Intent cacheIntent = new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY_INTENT", intent);
										startService(cacheIntent);
									}
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
								// Breaking out leads to the final return true after the nested
								// switch.
								break;
							}
						}
						// Ignore if for some reason we can't find the item.
						return true;

					case 12: // queue download
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
								if (audioCacheService != null) {
									// The download is queued with the bound service, or through a
									// DOWNLOAD intent with AUTOPLAY false when it is not bound.
									audioCacheService.requestDownload(audioItem.uri);
								}
								else {
									Intent cacheIntent = new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
								return true;
							}
						}
						return true;

					case 13: // cancel download
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						return true;

					case 14: // play
					case 15: // play
						playTrack(listIndex);
						break;

					case 16: // pause
						// Pause and stop act only when the row is the service's current item on
						// this playlist; otherwise the selection is still consumed.
						if (audioService != null && playlist != null) {
							boolean matchingPlaylist = playlist.hasSameId(audioService.getPlaylist());
							if (matchingPlaylist && playlist.isCurrentIndex(listIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
								return true;
							}
						}
						return true;

					case 17: // stop
						if (audioService != null && playlist != null) {
							boolean matchingPlaylist = playlist.hasSameId(audioService.getPlaylist());
							if (matchingPlaylist && playlist.isCurrentIndex(listIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
								return true;
							}
						}
						return true;

					case 18: // rewind to the start
						if (audioService != null && playlist != null) {
							boolean matchingPlaylist = playlist.hasSameId(audioService.getPlaylist());
							boolean isCurrent = matchingPlaylist && playlist.isCurrentIndex(listIndex);
							boolean changed = false;
							// The current row is rewound in the player and its cached position
							// reset; another row only has its cached position reset, which needs
							// the cache service.
							if (isCurrent) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setPlaybackPosition(playlist.getUri(listIndex), 0);
								}
								changed = true;
							}
							else if (audioCacheService != null) {
								// Only reset the cached position.
								audioCacheService.setPlaybackPosition(playlist.getUri(listIndex), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						return true;

					case 19: // delete cached file
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								// Deleted through the bound service, or through a DELETE intent
								// when it is not bound.
								if (audioCacheService != null) {
									audioCacheService.deleteCached(audioItem.uri);
								}
								else {
									Intent cacheIntent = new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", audioItem.uri);
									startService(cacheIntent);
								}
								return true;
							}

						}
						return true;

					default:
						return super.onContextItemSelected(item);
				}



				return true;
		}
		return true;
	}

	/**
	 * Marks the row current, hands the playlist to the service and sends a play request with the
	 * row index; nothing happens without an adapter item or a service.
	 */
	private void playTrack(int listIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev746621.app1058929.extra.TRACK_INDEX", listIndex);
				startService(intent);
				// Cleared so the next setTrackTitle looks the title view up again.
				trackTitleView = null;
				// When not yet bound, the same play intent is also used to bind; otherwise the
				// controls are redrawn right away.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int listIndex) {
		// Negative positions are not rows and are ignored.
		if (listIndex < 0) {
			return;
		}

		playTrack(listIndex);

	}

	private boolean playlistExpandable;

	/**
	 * Seeds the manager's static current playlist with path and modes, then asks it to build
	 * tracks from the resource arrays and save the result; the outcome arrives as
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio615365_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio615365/playlist_1058929_746621_615365";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio615365_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILES_RES_ID", R.array.Audio615365_track_files);
		intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio615365_track_titles);
		intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio615365_track_descriptions);
		intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio615365_track_types);
		intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME", "Audio615365_playlist.json");
		intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * row; a pending auto-play or start request runs only with a playlist and a bound service.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio615365);

			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean matchingPlaylist = playlist.hasSameId(audioService.getPlaylist());
			// Starts playback only when the service is stopped or paused on another playlist; a
			// pending auto-play index is cleared even when it does not play.
			if (audioService.isStopped()
			 || (audioService.isPaused() && !matchingPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (!startPlaybackOnLoad) {
			return;
		}
		else {
			boolean matchingPlaylist = playlist.hasSameId(audioService.getPlaylist());
			if (audioService.isStopped()
			 || (audioService.isPaused() && !matchingPlaylist)) {
				playTrack(0);
			}
		}
		startPlaybackOnLoad = false;
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
	 * so it must be set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.action.SAVE", null, this, Audio615365_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME", "Audio615365_playlist.json");
		Audio615365_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylistFromFile(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.action.LOAD", null, this, Audio615365_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME", "Audio615365_playlist.json");
		// maxAge is in milliseconds; onCreate passes one day, or 0 when track info is being
		// restored.
		intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {

			// Play sends the playlist and its current index, or 0 without a playlist, as the track
			// to start.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev746621.app1058929.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYER_TYPE", 0);
					startService(intent);

				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// With this playlist active the service moves to the previous track; otherwise
				// only the local current index moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Managed dialogs: a progress dialog while track info is fetched, and a result dialog
		// whose view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
		switch(id) {
			case TRACK_INFO_DIALOG:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and removes the dialog so the next
						// request builds it afresh.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;

			case TRACK_INFO_RESULT_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Clearing showingTrackInfo keeps a closed dialog from being restored
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
				.create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case TRACK_INFO_DIALOG:
				{
					final AudioItem item = pendingItem;
					if (item != null) {
						// Live items query stream metadata unless their uri equals lastErrorHtml,
						// in which case the dialog opens with empty metadata and no query.
						if (item.type.isLive()) {
							if (isNewErrorHtml(item.uri)) {
								pendingItem = item;
								final StreamInfoTask.Listener callback = new Audio615365StreamInfoListener(this, item);
								StreamInfoTask task = new StreamInfoTask(callback);
								trackInfoTask = task;
								task.execute(item.uri);
							}
							else {
								showTrackInfoDialog(item, StreamMetadata.empty());
							}
						}
						else {
							pendingItem = item;
							final TrackTagsListener callback = new Audio615365TrackTagsListener(this, item);
							// Asset items are read through an AssetFileDescriptor, prefixed with
							// the playlist folder: folder "music" and uri "a.mp3" open
							// "music/a.mp3"; other items are fetched by uri with RemoteInfoTask.
							if (item.isAsset()) {
								AssetInfoTask task = new AssetInfoTask(callback);
								trackInfoTask = task;
								try {
									String assetFileName = item.uri;
									String folder = playlist.folder;
									if (folder != null && !"".equals(folder)) {
										assetFileName = folder + "/" + assetFileName;
									}
									AssetFileDescriptor fd = getAssets().openFd(assetFileName);
									task.execute(fd);
								}
								catch(IOException failed) {
									// An unreadable asset still gets a dialog, posted without tag
									// data, and the pending fetch is cleared.
									failed.printStackTrace();
									trackInfoTask = null;
									pendingItem = null;
									if (uiHandler != null) {
										uiHandler.post(new Audio615365ShowTrackInfoWithoutTags(this, item));
									}
								}
							}
							else {
								RemoteInfoTask task = new RemoteInfoTask(callback);
								trackInfoTask = task;
								task.execute(item.uri);
							}
						}
					}
					else {
						// With no pending item an error toast is posted instead.
						if (uiHandler != null) {
							uiHandler.post(new Audio615365TrackInfoErrorToast(this));
						}
					}
				}
				break;

			case TRACK_INFO_RESULT_DIALOG:
				// Every optional field hides its heading, divider line and text when empty; an
				// empty title shows the track_has_no_title string.
				if (showingTrackInfo && trackInfoView != null) {

					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
						titleTextView.setText(title);
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position once the layout is done.
							ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the layout pass has measured the
								// text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * Item whose info is being fetched; it is saved as a parcelable, and onCreate treats a
	 * restored one as a pending fetch.
	 */
	AudioItem pendingItem;

	/**
	 * Builds the title text with its optional details in parentheses: title "Song", no artist,
	 * album "A" and year "1999" give "Song (A, 1999)". Streams append their uri, an item without a
	 * title uses its uri, and the result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlayingText = title;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isStream()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced onto the action bar with its icon when enabled, and removed from the
		// menu otherwise.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				item.setIcon(R.drawable.ic_share_black_24dp);

			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed; progress requested before the menu existed is
		// applied to it now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.populateOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entries that match the current modes each time the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleSubmenu.findItem(menuItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;

				switch(repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = repeatSubmenu.findItem(menuItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Without the menu item yet, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Always clears the pending flag, so a hide before the menu exists cancels an earlier
		// show.
		progressPending = false;
	}

	private MenuItem refreshMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = false;

		switch (item.getItemId()) {

			case R.id.share:

				String title = "";

				// The shared text comes from the service's now-playing text when it has a track,
				// with a stream uri appended; otherwise from the playlist's current item, and
				// failing both from the activity title.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
					 && !nowPlayingText.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to, ActivityTitles.get(this, selectedIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				processed = true;
				break;

			case R.id.refresh:
				// The list position is saved first so refreshList can return to it after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();

				processed = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			case R.id.shuffle_mode_on:
				// Shuffle entries leave processed false, so the superclass still sees the
				// selection and its result is returned.
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;


		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}

		return false;
	}

	/**
	 * Saves the first fully visible row, 0 when none is, along with the playlist's player state
	 * and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets the flag.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only compared in isNewErrorHtml and saved across recreation; a live item whose uri equals it
	 * skips the stream query.
	 */
	volatile String lastErrorHtml;

	private void startTimeBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopTimeBlink() {
		// Makes the elapsed time visible again, since the blink may have left it hidden; nothing
		// happens before the view has been looked up.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ids of the managed dialogs used with showDialog and removeDialog.
	 */
	static final int TRACK_INFO_DIALOG = 3;
	static final int TRACK_INFO_RESULT_DIALOG = 2;

	private View trackInfoView;
	TrackInfoTask trackInfoTask;

	private boolean isNewErrorHtml(String uri) {
		// False for a null uri, so such an item never starts a stream query.
		return uri != null && !uri.equals(lastErrorHtml);
	}

	/**
	 * Called with the fetched metadata; it clears the pending fetch at once, then on the main
	 * thread swaps the progress dialog for the result dialog.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {

		trackInfoTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(TRACK_INFO_DIALOG);

				String title;
				String shoutcastText;

				if (metadata != null && metadata != StreamMetadata.empty()) {
					final String newLine = System.getProperty("line.separator");
					// A song title is placed two line breaks below the item title, and the status,
					// listener counts, peak, maximum and bitrate lines fill the stream section.
					title = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
					shoutcastText =
						getString(metadata.streamStatus != 0 ?
						R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
						+ getString(R.string.metadata_current_listeners, metadata.currentListeners,
							metadata.uniqueListeners) + newLine
						+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
						+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
						+ getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				else {
					title = item.title;
					shoutcastText = "";
				}


				trackInfoTitle = title;
				trackInfoShoutcast = shoutcastText;
				// Stream results carry no artist, album or year, so those sections stay hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// Reset so a new result dialog opens at the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_RESULT_DIALOG);

			}
		});
		}
	}

	/**
	 * Cancelled in onStop; a new task is started on each cache service connection.
	 */
	private CacheSyncTask cacheUpdateTask;

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Set before execute; doInBackground reads the activity's fields through it from a worker
		 * thread.
		 */
		Audio615365 owner;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean modified = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				// With the player bound, the current item is compared on each row; without it,
				// only saved and downloaded flags are reconciled.
				if (owner.audioService != null) {
					boolean matching = ownerPlaylist.hasSameId(owner.audioService.getPlaylist());
					// When the service is on another playlist a placeholder item is compared
					// instead of its current item.
					AudioItem currentItem = matching ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = ownerPlaylist.size();

					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = ownerPlaylist.getItem(index);
						if (item == null) {
							continue;
						}
						String aUri = item.uri;
						boolean currentItemEquals = item.isSameItem(currentItem);

						if (owner.audioCacheService.hasItem(aUri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(aUri);
							// A saved item loses its flag when caching is off or its file is
							// missing; a downloaded but unsaved item becomes saved when its file
							// exists and returns to NONE otherwise.
							if (cacheItem.saved) {
								boolean valid = cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath);
								if (!valid) {
									owner.audioCacheService.setSaved(aUri, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean valid = cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath);
								if (valid) {
									owner.audioCacheService.setSaved(aUri, true);
								}
								else {
									owner.audioCacheService.setStatus(aUri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}

							// Read from the snapshot taken before the updates above, so it is the
							// state this pass started from.
							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued items are sent to download when auto-download is enabled and
							// the item is downloadable and not live.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive()) {
									owner.audioCacheService.requestDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!matching || !currentItemEquals)) {
								owner.audioCacheService.setStatus(aUri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// The current item takes the service's state, STREAMING or PLAYING while
						// playing or PAUSED while paused; any other state leaves it untouched.
						if (matching && currentItemEquals) {
							CacheItem.CacheState state;
							if (owner.audioService.isPlaying()) {
								state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (owner.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							}
							else {
								continue;
							}
							owner.audioCacheService.setStatus(aUri, state);
							modified = true;
						}
					}
				}
				else {
					int size = ownerPlaylist.size();

					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = ownerPlaylist.getItem(index);
						if (item == null) {
							continue;
						}
						String aUri = item.uri;
						if (!owner.audioCacheService.hasItem(aUri)) {
							continue;
						}
						CacheItem cacheItem = owner.audioCacheService.getCacheItem(aUri);
						boolean valid = cacheEnabled && owner.isCachedFileAvailable(cacheItem.filePath);
						if (cacheItem.saved) {
							if (valid) {
								continue;
							}
							owner.audioCacheService.setSaved(aUri, false);
						}
						else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (valid) {
								owner.audioCacheService.setSaved(aUri, true);
							}
							else {
								owner.audioCacheService.setStatus(aUri, CacheItem.CacheState.NONE);
							}
						}
						modified = true;
					}
				}
			}
			// True when any item's flag or state was changed, which tells onPostExecute to redraw.
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Boolean modified) {
			// The list is redrawn once after the pass, and only when something changed and the
			// task was not cancelled.
			if (isCancelled() || !modified) {
				return;
			}

			if (owner.recyclerView == null) {
				return;
			}

			RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
