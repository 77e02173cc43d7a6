/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of transport controls, and drives
 * playback through a bound AudioService and download caching through a bound AudioCacheService. On
 * create it either builds the playlist directly from resource arrays or, when the list is
 * expandable, asks Audio615367_PlaylistManager to load a saved JSON copy. Results return as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new playlist and hands it to the
 * service through syncPlaylist, while AudioServiceReceiver turns service broadcasts into seek bar,
 * time, title and play/pause updates. onStart binds both services and registers the receivers, and
 * onStop undoes each step and saves an expandable playlist. Shuffle and repeat modes persist in
 * shared preferences and are read back by currentShuffleMode and currentRepeatMode.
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
import android.graphics.Color;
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

/**
 * Takes three kinds of UI callbacks: transport button clicks through onClick, row taps through
 * onItemClick, and row long-press menus through onCreateItemContextMenu. Each of them ends in an
 * intent to, or a direct call on, one of the bound services.
 */
public class Audio615367 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener
{
    //region Fields
    private static boolean firstLaunch = true;
    /**
     * Static, so one gate instance is shared by every instance of this activity and outlives
     * recreation; shouldShowAds consults it with the key "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * Set only by applyColors when it receives a color other than white, and then painted onto the
     * music controls bar.
     */
    private int barColor;
    /**
     * Mirrors whatever text setTrackTitle last received, even when the title view could not be
     * found. It is saved in instance state and compared with the no_track string to decide whether
     * the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Assigned in playbackConnection once the binder arrives and cleared in onDestroy; every use
     * is guarded by a null check or by isPlaylistActive, which requires it.
     */
    private AudioService audioService;
    /**
     * Non-null only after cacheConnection has connected; while it is null the download and delete
     * menu actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private CacheServiceHandle cacheServiceHandle;
    /**
     * Set when cacheConnection reports a connection; onStart skips binding while it is true, and
     * onStop unbinds and clears it.
     */
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters and nulls it, so repeated start/stop
     * cycles never register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Started each time the cache service connects and cancelled in onStop; the task checks its
     * cancelled flag between playlist items.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * The playlist the adapter shows. It is replaced by the service's own instance when both share
     * an id, or by the playlist the manager publishes after a load or expand.
     */
    private Playlist currentPlaylist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These view references are looked up lazily by their setters; onStop nulls trackTitleView and
     * seekBar so they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Passed to ActivityTitles.get to produce the fallback share text when no track text is
     * available.
     */
    int activityIndex = -1;
    /**
     * Holds the refresh action only while the options menu contains it; startRefreshing and
     * stopRefreshing swap its action view between a progress layout and none.
     */
    private MenuItem refreshItem;
    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row a request is
     * for while the write-settings screen or the storage permission prompt is open; -1 in either
     * means nothing is pending. The type doubles as the permission request code, which is why
     * onRequestPermissionsResult switches on 1, 2 and 3.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both start as white with alpha 0xDF. applyThemeColors recomputes them: textColor for active
     * controls, and the dimmer indicatorColor for shuffle and repeat while those modes are off.
     */
    private int textColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart checks both so it does not bind again while a connection is pending, and
     * onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * With these starting values the context menu offers sharing but no ringtone, notification or
     * alarm entries, and onContextItemSelected ignores those groups too.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Set by startRefreshing when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can show the progress view once the item is created; it is also kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Whether Playlist.isExpandable reports the track resource arrays as expandable. Such
     * playlists go through the playlist manager's load, expand and save actions instead of being
     * built in place.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * True while the track info dialog should be on screen; cleared by the dialog's OK button or
     * by cancelling it, and restored from saved state.
     */
    boolean showingTrackInfo;
    /**
     * A stream URL for which isNewHtml returns false, so showing info for that URL skips the
     * metadata fetch. It is volatile so that a value written on another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch and the item it is for. A non-null item in saved state makes onCreate
     * load the playlist with no age allowance.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * Text shown by the track info dialog; onPrepareDialog hides any section whose value is null
     * or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int infoScrollY;
    /**
     * Which visibility the next blink step applies to the current-time label.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from the info tasks
     * run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to start once both the playlist and the service are ready, taken from the start intent's
     * AutoPlayTrack extra; -1 means none. Whichever of onServiceConnected and refreshList reaches
     * it first consumes it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, row 0 is played under the same readiness condition; it is reset after each
     * attempt.
     */
    private boolean autoPlayOnLoad;

    // Toggles the current time label while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each run applies blinkOn and then flips it, so successive runs alternate visible
                // and invisible; stopBlink ends the cycle and leaves the label visible.
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    //endregion

    //region Methods

    //region Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before onStart so the receivers are registered and later unregistered on the
        // same manager instance.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio615367_activity_title);
        // The controls come from a ViewStub. NO_ID keeps whatever id the inflated layout's root
        // declares, and the stub is hidden if inflation returns nothing.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
            {
                musicControls.setVisibility(View.GONE);

            }
        }

        playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout when rows change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info request was in flight at save time. Like an open info
        // dialog, it makes the playlist load accept no cached age.
        boolean needTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                needTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTrackTitle both shows it and sets statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // -1 when the extra is absent, meaning no track should start automatically.
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayOnLoad = false;

        // When the playlist manager is not already loading or expanding, this instance decides how
        // to get its playlist. Otherwise it waits for the manager's broadcasts, which arrive once
        // onStart registers the receiver.
        if (!Audio615367_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from its saved JSON file with a maximum age: 0 ms
            // when the info dialog is open or pending, otherwise DateUtils.DAY_IN_MILLIS, which is
            // 86,400,000 ms. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio615367_track_types, R.array.Audio615367_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || needTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays, takes its shuffle and repeat modes from preferences, and is shown
                // at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio615367/playlist_1058929_746621_615367";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this,
                        R.array.Audio615367_track_files, R.array.Audio615367_track_titles,
                        R.array.Audio615367_track_descriptions, R.array.Audio615367_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                currentPlaylist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed; after recreation the values restored from
            // saved state are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio615367_track_types, R.array.Audio615367_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner; if the menu is not built yet, startRefreshing defers it through
            // progressWhenReady.
            if (Audio615367_PlaylistManager.isExpanding(this))
            {
                startRefreshing();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        // The display rotation is captured here and stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
        {
            displayRotation = display.getRotation();
        }

        // Passing white means no text color was supplied, so applyThemeColors derives one from the
        // toolbar theme.
        applyThemeColors(Color.WHITE);
    }


    /**
     * Receives bar and text colors from the base class; white in either stands for "not supplied".
     */
    @Override
    protected void applyColors(int barColor, int textColor)
    {
        // A white bar color leaves the current bar color unchanged.
        if (barColor != Color.WHITE)
        {
            this.barColor = barColor;
            LinearLayout container = findViewById(R.id.music_controls);
            if (container != null)
            {
                container.setBackgroundColor(this.barColor);
            }
        }
        applyThemeColors(textColor);
    }


    /**
     * Chooses the text and indicator colors and paints every control. A white argument asks for
     * the toolbar theme's contrast color, and if the theme attribute does not resolve, textColor
     * keeps its previous value.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == Color.WHITE)
        {
            int toolbarRes = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarRes != 0)
            {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarRes));
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }
        // indicatorColor starts equal to textColor and becomes the theme's inactive variant of it
        // when the toolbar theme resolves.
        this.indicatorColor = this.textColor;
        int toolbarRes = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarRes != 0)
        {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarRes), this.textColor);
        }

        // SRC_IN recolors each icon to the given color while keeping the icon's own alpha shape.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.textColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the dim indicator color; updateShuffleIcon and
        // updateRepeatIcon later pick a color per mode.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }
    }


    /**
     * Binding happens here and unbinding in onStop, so the services and receivers are held only
     * while the activity is started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent carries player type 0, and BIND_AUTO_CREATE creates the service if it
        // is not running. Setting serviceBinding first stops a second bind before
        // onServiceConnected fires.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev746621.app1058929.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own START action; its connection callback starts the
        // cache reconciliation task.
        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // all delivered through LocalBroadcastManager inside this app's process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1058929.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev746621.app1058929.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev746621.app1058929.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev746621.app1058929.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev746621.app1058929.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            // Result broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev746621.app1058929.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            // Results of the playlist manager's load, save and expand actions, plus its errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // With no service bound yet this shows the idle state; onServiceConnected refreshes again
        // once the service arrives.
        refreshPlaybackUi();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager reports that it is already
        // saving or expanding.
        if (playlistExpandable && !Audio615367_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // Cancelling stops the cache scan between items, and onPostExecute skips its update for a
        // cancelled task.
        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, since bindService has already
        // registered the connection.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the setters look them up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and progressWhenReady.
        stopRefreshing();
    }


    @Override
    protected void onPause()
    {
        // Scroll and player state are written in onPause, before the activity can be stopped or
        // destroyed.
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }


    /**
     * Stores the first fully visible row (0 when none is fully visible, for example with an empty
     * list), plus the playlist's player state name and current index, in this activity's private
     * preferences. refreshList reads "listIndex" back to restore the scroll, and commit writes
     * synchronously.
     */
    private void saveScrollState()
    {
        if (layoutManager != null)
        {
            int firstVisibleChildPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleChildPosition == RecyclerView.NO_POSITION)
            {
                firstVisibleChildPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleChildPosition);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }




    @Override
    protected void onRestart()
    {
        // Only expandable playlists react. The manager's stored status decides whether to expand
        // again (EXPANDED) or to reload the saved file with the one-day age limit (SAVED); any
        // other status does nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus state = Audio615367_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled with interruption allowed, and the item and service
        // references are dropped before the base class tears down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Each key must match what onCreate reads back. trackInfoItem is written only while a
        // fetch is pending, and the scroll offset only while the info dialog is showing; otherwise
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission is now granted and a request is pending, the flow continues to the storage
        // permission step; otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                {
                    ensureStoragePermission(pendingType, pendingPosition);
                }
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the pendingType values that ensureStoragePermission passes as request
        // codes. An empty result array, which Android delivers when the request is interrupted,
        // counts as a denial.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes handled by the base
        // class.
        pendingType = -1;
        pendingPosition = -1;
    }


    //endregion

    //region Connection methods

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // The binder is an AudioServiceBinder whose serviceReference yields the service; later
        // steps check audioService for null.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
	        // Resumes the paused-time blink when the service is paused on this activity's
	        // playlist.
	        if (audioService != null && isPlaylistActive() &&
			        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	        {
		        if (blinkHelper != null)
		        {
			        blinkHelper.start();
		        }
	        }

	        // Reconciles playlists. An empty service gets this playlist without starting playback.
	        // A service holding a playlist with the same id is followed instead: the field and the
	        // adapter switch to the service's instance so its current index and state show. A
	        // service on a different playlist is left alone.
	        if (currentPlaylist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.hasSameId(serviceList))
                {
                    currentPlaylist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A pending auto-play request is honored here once the service exists. An explicit
                // row takes precedence over autoPlayOnLoad's row 0, and both are reset so
                // refreshList does not repeat the request.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad)
                {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // Icons reflect the modes stored in preferences, not the service's copy.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Points the cache service at its shared data file, passes the activity-specific file
            // name to mergeAndDelete, and then starts a background scan that aligns cache entries
            // with the current playlist and playback state.
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio615367_cache.dat");
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio615367.this;
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    //endregion

    //region Menu methods

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu is shown, checks the submenu entry that matches the stored mode.
        // SEQUENTIAL maps to the off entry and any other shuffle mode to the on entry; repeat
        // modes other than ONE_TRACK and ALL_TRACKS map to off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = currentRepeatMode();
                int itemId;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;
        // When showShareAction is set, Share is forced onto the action bar with its icon;
        // otherwise it is removed.
        if (showShareAction)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists that need it. If startRefreshing ran before
        // the menu existed, progressWhenReady makes it show the spinner now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's populateOptionsMenu finishes the menu and supplies the return value.
        return super.populateOptionsMenu(inflater, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Toast toast;
        switch (item.getItemId())
        {
            // This entry always answers with the "no current track" message.
            case R.id.goto_current_track:
                toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                if (toast != null)
                {
                    toast.show();
                }
                handled = true;
                break;
            // Repeat entries are marked handled only when a playlist exists; otherwise they go to
            // the base class.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle entries apply the mode but leave handled false, so the item is also passed
            // to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Builds share text in order of preference. First comes the service's now-playing
            // text, unless it is empty or the no_track placeholder, followed by a stream's URI.
            // Next comes the playlist's current item through nowPlayingText, and last the activity
            // title. For a stream whose text is "Song A", the result is the listening_to string
            // for "Song A", then a space and the stream URI.
            case R.id.share:
            {
                String share = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0
                            && !trackText.equals(getString(R.string.no_track)))
                    {
                        share = getString(R.string.listening_to, trackText);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isStream())
                    {
                        if (share.length() > 0)
                        {
                            share += " ";
                        }
                        share += current.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    AudioItem current = currentPlaylist.getCurrentItem();
                    share = nowPlayingText(current);
                }
                if (share.length() == 0)
                {
                    String title = ActivityTitles.get(this, activityIndex);
                    share = getString(R.string.listening_to, title);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Saves the scroll row first so refreshList can restore it when the expanded playlist
            // arrives.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                handled = true;
                break;
            // Stop is sent to the service as an intent carrying its stop action, not as a direct
            // call.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled)
        {
            // Items not handled here defer to the base class's result.
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }


    //endregion

    //region Dialog methods

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: id 2 is the track info dialog built around audio_track_info, and id 3
        // is an indeterminate progress dialog shown while info is fetched. Their contents are set
        // in onPrepareDialog.
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                {
                    // infoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                    // dialog's fields and scroll view.
                    infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }).create();
                }
                break;
            case 3:
                {
                    ProgressDialog pd = new ProgressDialog(this);
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog aborts the fetch and removes dialog
                            // 3, so the next request builds a new one and runs onPrepareDialog
                            // again.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = pd;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Runs each time a managed dialog is shown through showDialog.
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Fills dialog 2 from the info fields. The title falls back to track_has_no_title.
            // Every other section shows its heading, separator line and text only when its value
            // is non-empty, and sets all three to GONE otherwise.
            if (showingTrackInfo && infoView != null)
            {
                TextView textView = infoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (infoTitle == null || infoTitle.length() == 0)
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        textView.setText(infoTitle);
                    }
                }
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                textView = infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The stored scroll offset is applied in a posted runnable so it runs
                        // after the dialog content has been laid out.
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // For dialog 3, preparing the progress dialog is what starts the fetch; the kind of
            // fetch depends on the item.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams fetch stream metadata, unless the URL matches lastBadHtml, in which
                // case the dialog is shown at once with empty metadata.
                if (item.type.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        Audio615367StreamInfoListener listener = new Audio615367StreamInfoListener(this, item);
	                    StreamInfoTask task = new StreamInfoTask(listener);
	                    trackInfoTask = task;
	                    task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Other items are read for tags, either from the app's assets or from their
                    // remote URI.
                    trackInfoItem = item;
                    Audio615367TrackTagsListener listener = new Audio615367TrackTagsListener(this, item);
                    if (item.isAsset())
                    {
                        trackInfoTask = new AssetInfoTask(listener);
                        try
                        {
                            String uri = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String prefix = currentPlaylist.folder;
                            if (prefix != null && !"".equals(prefix))
                            {
                                uri = prefix + "/" + uri;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(
                                    getAssets().openFd(uri));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog is shown without tags on a later handler pass.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio615367ShowTrackInfoWithoutTags(this, item));
                            }
                        }
                    }
                    else
                    {
                        trackInfoTask = new RemoteInfoTask(listener);
                        ((RemoteInfoTask) trackInfoTask).execute(item.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // With no item to fetch for, an error toast is posted instead.
                handler.post(new Audio615367TrackInfoErrorToast(this));
			}
        }
    }


    /**
     * True only for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }


    //endregion

    //region Context menu methods
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Menu entries use the group id to name the action and the item id to carry the row
        // position, which onContextItemSelected reads back. Rows outside the playlist get no
        // entries.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
        {
            AudioItem current = currentPlaylist.getItem(position);
            if (current != null)
            {
                menu.setHeaderTitle(current.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device with telephony, as hasPhone reports.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (current != null)
            {
                // Without a bound cache service the row counts as not cached and not downloading.
                CacheItem.CacheState cacheState = audioCacheService != null
                        ? audioCacheService.getCacheItem(current.uri).state : CacheItem.CacheState.NONE;
                boolean cached = audioCacheService != null && audioCacheService.isCached(current.uri);
                boolean downloading = cacheState == CacheItem.CacheState.QUEUED
                        || cacheState == CacheItem.CacheState.DOWNLOADING;
                // isCurrent requires the service to be on this playlist, so the later audioService
                // calls guarded by it have a service.
                boolean isCurrent = isPlaylistActive() && currentPlaylist.isCurrentIndex(position);
                boolean playing = isCurrent && audioService.isPlaying();
                // Download entries appear only for downloadable, non-live items that are not
                // cached and not queued or downloading. A cancel entry appears instead while a
                // download is queued or running.
                if (current.isDownloadable() && !current.type.isLive() && !cached && !downloading)
                {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (downloading)
                {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                // Play (group 14) is offered unless this row is the one playing; pause takes its
                // place for the playing row, and stop and rewind are offered for the service's
                // current row.
                if (audioService != null && !playing)
                {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (playing)
                {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (isCurrent && !audioService.isStopped())
                {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                if (isCurrent)
                {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                if (cached)
                {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
    }


    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position stored by onCreateItemContextMenu; -1 marks an item this
        // activity did not add.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        AudioItem audio;
        switch (item.getGroupId())
        {
            // Storing the item and then showing dialog 3 starts the fetch from onPrepareDialog.
            case 6:
                if (currentPlaylist != null)
                {
                    audio = currentPlaylist.getItem(index);
                    if (audio != null)
                    {
                        trackInfoItem = audio;
                        showDialog(3);
                    }
                }
                break;
            // Setting a sound needs two grants in order: write-settings first, through the system
            // screen when missing, then storage, which ensureStoragePermission handles.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            // Shares one row's text, using nowPlayingText's output unless it is empty, in which
            // case the activity title is used.
            case 4:
                if (shareEnabled)
                {
                    intent = null;
                    String msgBody;
                    Toast toast;
                    if (currentPlaylist != null)
                    {
                        audio = currentPlaylist.getItem(index);
                        if (audio != null)
                        {
                            msgBody = nowPlayingText(audio);
                            if (msgBody.length() == 0)
                            {
                                String title = ActivityTitles.get(this, activityIndex);
                                msgBody = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msgBody);
                        }
                        else
                        {
                            toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            if (toast != null)
                            {
                                toast.show();
                            }
                        }
                    }
                    else
                    {
                        toast = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        if (toast != null)
                        {
                            toast.show();
                        }
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play. The play intent names the row, the playlist id, the manager
            // prefix and the title, and carries a PendingIntent for the manager's load action on
            // the saved playlist file. Each PendingIntent gets a fresh IdGenerator request code,
            // because with flags 0 an equal intent under a reused code would return the earlier
            // PendingIntent with its old extras.
            case 11:
                if (currentPlaylist != null)
                {
                    audio = currentPlaylist.getItem(index);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLive())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist list = currentPlaylist;
                        String trackTitle = audio.title;
                        Intent playIntent = new Intent("com.mivorio.dev746621.app1058929.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYER_TYPE", 0);
                        if (list != null)
                        {
                            playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio615367_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio615367_PlaylistManager.createLoadIntent(this,
                                "Audio615367_playlist.json");
                        playIntent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with autoplay on and
                            // the play PendingIntent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audio.uri, false, true, playPending);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", audio.uri);
                                cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY_INTENT", playPending);
                                startService(cacheIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download follows the same direct-or-intent split, with autoplay off.
            case 12:
                if (currentPlaylist != null)
                {
                    audio = currentPlaylist.getItem(index);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audio.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", audio.uri);
                            cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (currentPlaylist != null && audioCacheService != null)
                {
                    audio = currentPlaylist.getItem(index);
                    if (audio != null)
                    {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                break;
            // Pause and stop act only when this row is the current one in the service's playlist;
            // startPosition and autoplay are reset before the intent is sent.
            case 16:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isCurrent = currentPlaylist.hasSameId(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isCurrent = currentPlaylist.hasSameId(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind for the service's current row seeks the service to 0 and resets the cached
            // resume position. For any other row it only resets the stored position, when the
            // cache service is bound, and sets isCurrent just to trigger the row refresh below.
            case 18:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isCurrent = currentPlaylist.hasSameId(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            String uri = currentPlaylist.getUri(index);
                            audioCacheService.setPlaybackPosition(uri, 0);
                        }
                    }
                    else if (audioCacheService != null)
                    {
                        String uri = currentPlaylist.getUri(index);
                        audioCacheService.setPlaybackPosition(uri, 0);
                        isCurrent = true;
                    }
                    if (isCurrent)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null)
                {
                    audio = currentPlaylist.getItem(index);
                    if (audio != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audio.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev746621.app1058929.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev746621.app1058929.extra.FROM_URI", audio.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a guard skipped the action.
        return true;
    }


    //endregion

    //region Ringtone methods

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
			if (!"com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev746621.app1058929.SetRingtoneService.ERROR".equals(action);
			}
        }
    }

    /**
     * Needs mounted external storage and rejects live streams. A ringtone also needs telephony,
     * while notification and alarm sounds do not. The write itself is done by SetRingtoneService,
     * given the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        boolean sdCardWritable = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (sdCardWritable)
        {
            if (currentPlaylist != null)
            {
                AudioItem audio = currentPlaylist.isValidIndex(position)
                        ? currentPlaylist.getItem(position) : null;
                if (audio != null)
                {
                    if (audio.type.isLive())
                    {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev746621.app1058929.SetRingtoneService.AUDIO_ITEM", audio);
                            intent.putExtra("com.mivorio.dev746621.app1058929.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev746621.app1058929.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // typeLabel supplies the sound's name for the message.
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    typeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE with the type as request code,
     * showing a rationale dialog first when Android suggests one. If the permission is already
     * granted, it sets the sound at once and clears the pending request; types other than 1, 2 and
     * 3 only clear it.
     */
    private void ensureStoragePermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Positive asks the system. Because default falls through to the
                                // negative case, any other button clears the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio615367.this, new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingType);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(Audio615367.this, new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        pendingType);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this app's package with request code 50, and the
     * answer comes back in onActivityResult. Declining or cancelling the prompt clears the pending
     * request.
     */
    private void requestWriteSettings(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev746621.app1058929"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    //endregion

    //region Audio service broadcast receiver

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the service is on this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Audio615367.this.isPlaylistActive())
            {
                String text;
                if ("com.mivorio.dev746621.app1058929.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra must hold a PlaybackState name; valueOf throws for a missing
                    // or unknown one.
                    String state = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.STATE");
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                    switch (newState)
                    {
                        // Preparing shows the pause button, resets progress to 0:00 and stops any
                        // blink.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlink();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // Paused shows the play button and starts blinking the time.
                        case Paused:
                            updateControls(false);
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                            break;
                        // Playing rebuilds the playback UI, which restarts the one-second progress
                        // polling.
                        case Playing:
                            refreshPlaybackUi();
                            updateControls(true);
                            stopBlink();
                            break;
                        // Stopped resets progress and clears the title, unless the title already
                        // shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updateControls(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so their state indicators follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev746621.app1058929.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are dropped while no seek bar is cached, for example
                    // between onStop and the next refreshPlaybackUi.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev746621.app1058929.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev746621.app1058929.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. While the service is stopped,
                    // other text becomes an empty title, unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev746621.app1058929.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev746621.app1058929.broadcast.ERROR".equals(action))
                {
                    // The first clause only excludes TRACK_CHANGED, so this branch handles ERROR
                    // alone and TRACK_CHANGED broadcasts change nothing. An error message, when
                    // present, replaces the title.
                    text = intent.getStringExtra("com.mivorio.dev746621.app1058929.extra.ERROR_MESSAGE");
                    if (text != null)
                    {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }


    /**
     * The service's playlist counts as this activity's when the ids match; no service or no
     * playlist gives false.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.hasSameId(audioService.getPlaylist());
    }


    // Hands the playlist to the audio service, keeping the track that the service is currently on.
    private void syncPlaylist(Playlist playlist)
    {
        // When the service already holds a playlist with different contents, a different id
        // returns without handing anything over. With the same id, the service's current index is
        // kept if the item there is the one the service is on; otherwise that item is looked up in
        // the new playlist, first as an item, then by URI. Example: the playing item sits at index
        // 3 in the service's list, so the new playlist's index becomes 3.
        if (audioService != null && playlist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.logState();
                if (!serviceList.contentEquals(currentPlaylist))
                {
                    if (!serviceList.hasSameId(playlist))
                    {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the list can show it. The service then
                // receives the playlist and its startPosition is reset to 0.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }


    //endregion

    //region Cache service broadcast receiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    //endregion

    //region Playlist manager broadcast receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // After a load, the manager's playlist replaces the current one with the modes from
            // preferences, and is synced to the service, shown and saved back.
            // servicePlaylistCurrent is computed before the swap: it is true when the service has
            // no playlist or one with the old id, and then the service is handed the new playlist
            // even if syncPlaylist returned early.
            if ("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean servicePlaylistCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(currentPlaylist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist startPlaylist = Audio615367_PlaylistManager.getCurrentPlaylist();
                if (startPlaylist != null)
                {
                    currentPlaylist = startPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    savePlaylist();
                    if (servicePlaylistCurrent)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
	                if (audioService != null && isPlaylistActive() &&
			                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	                {
		                if (blinkHelper != null)
		                {
			                blinkHelper.start();
		                }
	                }
                }
            }
            else if ("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that finds nothing usable falls back to expanding from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except that nothing is saved here, since expandPlaylist
                // asks the manager to save after expanding. The spinner stops in every case.
                boolean servicePlaylistCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(currentPlaylist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist startPlaylist = Audio615367_PlaylistManager.getCurrentPlaylist();
                if (startPlaylist != null)
                {
                    currentPlaylist = startPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (servicePlaylistCurrent)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            }
            else if (!"com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                if ("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING stops
                    // the spinner; loading and saving errors change nothing.
                    String statusString = intent.getStringExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.STATUS");
                    if (statusString != null)
                    {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status)
                        {
                            case ERROR_EXPANDING:
                                stopRefreshing();
                                break;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }


    //endregion

    //region Music controls methods

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands the current playlist to the service and asks it to play the playlist's
            // current index, or 0 without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev746621.app1058929.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev746621.app1058929.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it is on this playlist. Otherwise only
                // the local current index moves and the rows redraw, and with no playlist a
                // message is shown.
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                    return;
                }
                if (currentPlaylist != null)
                {
                    currentPlaylist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                    return;
                }
                if (currentPlaylist != null)
                {
                    currentPlaylist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS, then back to OFF. Each change shows a toast naming the
                // new mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                switch (currentRepeatMode())
                {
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
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * on this playlist and has a track, the maximum becomes the duration, -1 positions or
     * durations show as 0:00, and polling starts while playing. Otherwise everything resets to the
     * idle look with the no_track title.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached or the
                    // current title is missing or the placeholder, so an error message shown
                    // earlier stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String position;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        position = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setTimeCurrent(position);
                    String duration;
                    int durationValue = audioService.getDuration();
                    if (durationValue != -1)
                    {
                        duration = TimeFormatter.format(durationValue);
                    }
                    else
                    {
                        duration = "0:00";
                    }
                    setTimeTotal(duration);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on each call. Drags seek the service only while
                // it is on this playlist, but the time label follows the drag regardless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(android.widget.SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(android.widget.SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(android.widget.SeekBar seekBar)
                    {
                    }
                });
                updateControls(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null)
		        {
			        adapter.notifyDataSetChanged();
		        }
            }
        }
    }


    /**
     * OK and Cancel share one listener, which tells them apart by the button code; dismissing by
     * other means goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }


    /**
     * If the refresh item exists, its action view becomes the progress layout. Otherwise
     * progressWhenReady stays true so onCreateOptionsMenu applies it later.
     */
    private void startRefreshing()
    {
        boolean ready = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            ready = false;
        }
        progressWhenReady = ready;
    }


    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }


    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing this
     * playlist.
     */
    private void updateControls(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlaylistActive();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Acts only once the time label is cached: it stops the blinker and leaves the label visible.
     */
    private void stopBlink()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * statusText is updated even when the title view cannot be found, so the text reaches saved
     * state and later comparisons.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }


    /**
     * Polls the service once per second while it is playing and stops rescheduling once playback
     * stops; a Playing broadcast restarts it through refreshPlaybackUi.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    String time;
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setTimeCurrent(time);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    private void setTimeCurrent(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }


    private void setTimeTotal(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }


    /**
     * The playlist's current index moves first, even if nothing is sent later. The item is looked
     * up through the adapter, so a missing adapter or row sends nothing. The service then gets the
     * playlist and a play intent for the row, and trackTitleView is cleared so the next refresh
     * reloads the title.
     */
    private void playTrack(int position)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audio = adapter != null ?
                ((PlaylistAdapter) adapter).getItem(position) : null;
        if (audio != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev746621.app1058929.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // If the connection has dropped, the play intent is also used to bind again;
                // otherwise the UI is refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }


    /**
     * Called by the info listeners. The work is posted to the handler so dialog changes happen on
     * the main thread: the progress dialog is removed and dialog 2 is shown with the new fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
                    String shoutcast;
                    // Non-empty metadata appends the current song after two line separators, so
                    // title "Radio One" with song "Track B" gives "Radio One", a blank line, then
                    // "Track B". It also builds a status block of online state (nonzero
                    // streamStatus), listener counts, peak, maximum and bitrate, one per line. The
                    // test compares by reference with StreamMetadata.empty().
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            infoTitle = item.title + eol + eol + metadata.getSongTitle();
                        }
                        else
                        {
                            infoTitle = item.title;
                        }
                        shoutcast = getString(metadata.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + eol
                            + getString(R.string.metadata_current_listeners,
                                          metadata.currentListeners, metadata.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners,
                                          metadata.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
					else
					{
						infoTitle = item.title;
                        shoutcast = "";
					}
					infoShoutcast = shoutcast;
					// Artist, album and year are blanked so those sections stay hidden, and the
					// scroll starts at the top.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
        }
    }
    /**
     * Seeds the manager with an empty playlist carrying the path and current modes, then asks it
     * to expand from the four resource arrays and save the result to the JSON file. Completion
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio615367_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio615367/playlist_1058929_746621_615367";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio615367_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio615367_track_files);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio615367_track_titles);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio615367_track_descriptions);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio615367_track_types);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME", "Audio615367_playlist.json");
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }


    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAgeMillis;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reports the result.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.action.LOAD", null, this,
                Audio615367_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME",
                "Audio615367_playlist.json");
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }


    /**
     * The playlist is published to the manager's static slot before the SAVE intent, which carries
     * only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev746621.app1058929.Audio615367.PlaylistManager.action.SAVE", null,
                Audio615367.this, Audio615367_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev746621.app1058929.PlaylistManager.extra.FILENAME", "Audio615367_playlist.json");
        Audio615367_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }


    /**
     * Creates the adapter with the row layout on the first call and otherwise rebinds it, then
     * scrolls to the row saved as "listIndex", or 0 if none.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio615367));
        }
        else
        {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int lastLineIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastLineIndex);
            }
        }
        // A pending auto-play needs both a playlist and a service. It plays only if the service is
        // stopped, or paused on a different playlist, and the request is dropped either way.
        // Example: with autoPlayTrack 2 while the service is paused on this playlist, nothing
        // plays and autoPlayTrack becomes -1.
        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = currentPlaylist.hasSameId(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad)
            {
                boolean samePlaylist = currentPlaylist.hasSameId(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }


    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private preferences used for scroll state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev746621.app1058929.AudioActivity",
                MODE_PRIVATE);
    }


    /**
     * Reads REPEAT_MODE with OFF as default; a stored value must be a RepeatMode name or valueOf
     * throws. The playlist, service, OFF chain applies only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    /**
     * Works like currentRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * SHUFFLE keeps the current drawable in full text color; SEQUENTIAL and any other mode set the
     * shuffle drawable in the dim indicator color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = textColor;
                    break;
            }
            shuffleButton.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist gets the
     * mode and is reshuffled only if its order differs from the local one after that. The choice
     * is persisted as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean sameOrder = currentPlaylist != null
                        ? playlist.hasSameOrder(currentPlaylist) : false;
                if (!sameOrder)
                {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }


    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in text color; OFF
     * and any other mode use the repeat icon in the dim indicator color. The final SRC_IN filter
     * sets the color that shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int repeatId;
            int color;
            switch (mode)
            {
                case ONE_TRACK:
                    repeatId = R.drawable.ic_repeat_one_black_24dp;
                    color = textColor;
                    break;
                case ALL_TRACKS:
                    repeatId = R.drawable.ic_repeat_black_24dp;
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(accentColor);
                    color = textColor;
                    break;
                default:
                case OFF:
                    repeatId = R.drawable.ic_repeat_black_24dp;
                    color = indicatorColor;
                    break;
            }
            repeatButton.setImageDrawable(getResources().getDrawable(repeatId));
            repeatButton.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies the mode to the service and the playlist when present, updates the icon, persists
     * REPEAT_MODE, and shows the toast only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }


    //endregion

    //region Utility methods

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio615367_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Decided by the shared static gate, keyed by "none".
        return adGate.shouldShowAds(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        // audio_main must supply the recycler, the music controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Reattaches the banner to the content ad container after the base class loads ads.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds "title (artist, album, year)", dropping absent parts and dropping the parentheses
     * when all three are absent. A stream's URI is appended, and with no title the URI is used
     * alone; the result is wrapped in the listening_to string. Example: title "Song", no artist,
     * album "LP", year "1999" gives "Song (LP, 1999)". A null item yields listening_to with an
     * empty title.
     */
    private String nowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear)
                {
                    String s = title + " (";
                    if (haveArtist)
                    {
                        s += artist;
                        if (haveAlbum)
                        {
                            s += ", " + album;
                        }
                        if (haveYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        s += album;
                        if (haveYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        s += year;
                    }
                    s += ")";
                    title = s;
                }
                if (item.isStream())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = item.uri;
                }
            }
            if (title == null)
            {
                title = "";
            }
        }
        return getString(R.string.listening_to, title);
    }


    /**
     * Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * True only while the cache service is bound and the path names an existing file.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }


    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(int ringtoneType)
    {
        int labelId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }


    /**
     * Reuses the single Toast so repeated mode changes replace the text on screen.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    //endregion

    //region Inner classes

    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set by cacheConnection before execute; doInBackground reads this activity's fields off
         * the main thread.
         */
        Audio615367 activity;

        /**
         * For each playlist item known to the cache service, reconciles its entry with the offline
         * policy. A saved entry loses its saved mark unless offline keeping is on and the file
         * exists; a downloaded unsaved entry becomes saved under those conditions or resets to
         * NONE. With an audio service it also re-requests queued downloads under auto-download,
         * marks other items' PLAYING or STREAMING entries STOPPED, and marks the current item
         * STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean cacheChanged = false;
            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean keepOffline = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playlistsMatch = playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used for
                    // comparison, so no item here counts as current.
                    AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The cancelled check between items lets onStop end the scan early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                                if (cache.saved)
                                {
                                    if (!(keepOffline && activity.cachedFileExists(cache.filePath)))
                                    {
                                        activity.audioCacheService.setSaved(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepOffline && activity.cachedFileExists(cache.filePath))
                                    {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            if (playlistsMatch && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the saved and downloaded reconciliation runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                                if (cache.saved)
                                {
                                    if (keepOffline && activity.cachedFileExists(cache.filePath))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                }
                                else
                                {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepOffline && activity.cachedFileExists(cache.filePath))
                                    {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result)
        {
            // A cancelled task changes nothing; otherwise the rows redraw when the scan changed
            // any entry.
            Boolean updated = (Boolean) result;
            if (isCancelled()) return;
            if (updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    //endregion
    //endregion
}
