/*
 * Plays a Playlist's items through one MediaPlayer at a time, driven by start intents (play,
 * pause, stop, previous, next) and by bound screens. Every change of state, track, position or
 * now-playing text is sent as a local broadcast. The service stays in the foreground with a
 * notification while a track is preparing or playing. A play request for a playlist the service
 * does not hold fires the intent's load PendingIntent and waits; the playlist manager then reaches
 * the running instance through a static field and posts playPending to the main thread. Live
 * streams poll their server for the song title at a fixed interval while they play.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

// Plays the playlist that a screen hands it, and tells the screens by local broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, StreamInfoTask.Listener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev746621.app1058929.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    // The cache file that the screens open in AudioCacheService.
    private static final String CACHE_FILE = "audio_cache.dat";
    // How often a live stream's now-playing text is refreshed (ms).
    private static final long STREAM_INFO_INTERVAL = 15000;

    /**
     * Set in onCreate and cleared in onDestroy; it is volatile because playlist managers read it
     * from their own thread.
     */
    private static volatile AudioService runningService;

    // Where the next track starts (ms).
    public int startPosition;

    /**
     * Bound to the main looper, so posted playlist hand-offs and stream-info polls run on the
     * thread that drives the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean streaming;
    private String nowPlayingText = "";
    private boolean autoPlay;
    /**
     * Together with pendingTrackIndex and autoPlay, this records a play request that waits for its
     * playlist to load.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * The current polling runnable; it is replaced each time a live item starts playing.
     */
    private StreamInfoUpdate streamInfoUpdate;

    public static void onPlaylistLoaded(Playlist playlist) {
        handPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handPlaylist(playlist);
    }

    // Called on a playlist manager's thread.
    private static void handPlaylist(Playlist playlist) {
        // Reads the field once, so a service destroyed meanwhile cannot become null between the
        // check and the post.
        AudioService service = runningService;
        if (service != null && playlist != null) {
            service.handler.post(() -> service.playPending(playlist));
        }
    }

    private void playPending(Playlist loaded) {
        // Runs only while a request is waiting, only for the requested playlist id, and only for
        // an index that playlist accepts.
        if (autoPlay && TextUtils.equals(pendingPlaylistId, loaded.id) && loaded.isValidIndex(pendingTrackIndex)) {
            // Clearing the request means a later load of the same playlist does not restart
            // playback.
            autoPlay = false;
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    // Playing from the network rather than from an asset or the cache.
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        // Returns -1 while stopped or preparing, because the player has no position before
        // onPrepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // Seeks at once only when the player is prepared. Otherwise the position is kept for
            // onPrepared. Example: seekTo(30000) while preparing makes the track start 30 s in.
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        } else {
            startPosition = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the mode reads as OFF, and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published only after the broadcast manager is set, so posted hand-offs find it ready.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so no new hand-off is posted. Removing all callbacks then drops pending
        // hand-offs and the stream-info poll before the player is released.
        runningService = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
        // restarting the service once it has been killed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause applies only while playing; in any other state the action is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next replay only when the playlist actually moved. Next passes MANUAL
            // here, while onCompletion passes AUTOMATIC.
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // -1 means no index was given.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Plays the track when the playlist's manager has loaded it (onPlaylistLoaded).
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoPlay = true;
            // If there is no load intent, the request still waits for any load of that id.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later load of that playlist
                    // will not start playback.
                    autoPlay = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Falls back to the playlist's current index, or to 0 when that is negative:
            // Math.max(-1, 0) gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // When the same item already has a player, only a paused one is resumed; a playing or
        // preparing item is left alone, not restarted.
        if (state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            play(index);
        }
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // An index without an item leaves playback and state unchanged.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is created, so two tracks never play at
        // once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title != null ? item.title : "");
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
            // The cached file is used only when a cache is registered, the item is marked saved,
            // and the file still exists on disk.
            String cachedFile = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
            streaming = false;
            if (item.isAsset()) {
                // Asset URIs are relative to the playlist's folder inside the app's assets. The
                // descriptor can be closed right after setDataSource.
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (cachedFile != null && new File(cachedFile).exists()) {
                player.setDataSource(cachedFile);
            } else {
                // Anything neither an asset nor a usable cached file streams from its URI, and
                // isStreaming then reports true.
                streaming = true;
                player.setDataSource(item.uri);
            }
            // The state becomes Preparing before prepareAsync, so the foreground notification is
            // up while the player buffers.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        // Reset so the seek applies only to the track that was just prepared.
        startPosition = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At the end of a track, the service plays the next one when the playlist moves; otherwise
        // it stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceTrigger.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The URI is read before stop clears currentItem, because the error message needs it.
        String uri = currentItem.uri;
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.failed_to_open_url, uri)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        // The fields are cleared before setState, so receivers of the Stopped broadcast read
        // cleared getters.
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // The service ends itself after a stop; a new play intent starts it again.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // On entering Playing with a live item, any earlier poll is removed and a new one is
        // posted for this URI, so only one polling chain runs.
        if (newState == PlaybackState.Playing && currentItem.type.isLive()) {
            handler.removeCallbacks(streamInfoUpdate);
            streamInfoUpdate = new StreamInfoUpdate(this, currentItem.uri);
            handler.post(streamInfoUpdate);
        }
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
        updateNotification();
    }

    // Asks the live stream's server for its song title while the stream plays.
    void requestStreamInfo(String url) {
        // A poll for a URI that is no longer playing does nothing, and this ends that chain,
        // because nothing posts it again.
        if (state == PlaybackState.Playing && url.equals(currentItem.uri)) {
            new StreamInfoTask(this).execute(url);
        }
    }

    /**
     * Holds the service and the URL that a poll is for; the handler runs it to request that URL's
     * stream info.
     */
    static final class StreamInfoUpdate
            implements Runnable {
        final AudioService service;
        final String url;

        StreamInfoUpdate(AudioService audioService, String url) {
            this.service = audioService;
            this.url = url;
        }

        @Override
        public final void run() {
            this.service.requestStreamInfo(this.url);
        }
    }

    @Override
    public void onStreamInfo(StreamMetadata metadata) {
        if (state == PlaybackState.Playing && currentItem.type.isLive()) {
            String title = metadata.getSongTitle();
            // Only a non-empty title that differs from the current text replaces it, so a repeated
            // title causes no broadcast.
            if (title.length() > 0 && !title.equals(nowPlayingText)) {
                setNowPlayingText(title);
            }
            handler.removeCallbacks(streamInfoUpdate);
            // The next poll is scheduled only after a result has arrived. A failed request reaches
            // the empty onError, so polling pauses until the state next becomes Playing.
            handler.postDelayed(streamInfoUpdate, STREAM_INFO_INTERVAL);
        }
    }

    @Override
    public void onError(String url, int code) {
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
        updateNotification();
    }

    // While playing, a foreground service whose notification opens the playlist's screen.
    private void updateNotification() {
        if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
            // The playlist id is used as the class name of the activity that the notification
            // opens.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(playlist.title)
                    .setContentText(nowPlayingText)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            // Paused leaves the foreground but keeps the notification; Stopped removes it.
            stopForeground(state == PlaybackState.Stopped);
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT and stays inside the app through
        // LocalBroadcastManager.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
