/*
 * Drives AudioService under Robolectric's shadow MediaPlayer and main looper, checking its state
 * broadcasts, now-playing text, repeat handling, a pending download-and-play, live-stream titles
 * and open errors. Each test binds or starts the service through ServiceHost and gives it a
 * Playlist whose asset tracks are registered with ShadowMediaPlayer. It then sends action intents
 * and idles the main looper, so that posted work and local broadcasts have run before anything is
 * asserted. setUp must run before any player is created, because its create listener is what fills
 * players. states() both reads and clears the recorded broadcasts, so each call sees only what
 * happened since the one before.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Names are built by appending to the package with its trailing dot, so EXTRA + "STATE" is the
     * package followed by "extra.STATE".
     */
    private static final String PACKAGE = "com.mivorio.dev746621.app1058929.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";
    /**
     * Full class names of the two audio screens: the foreground notification is expected to open
     * SCREEN_5, and SCREEN_6 is the playlist id sent with download-and-play.
     */
    private static final String SCREEN_5 = PACKAGE + "Audio615365";
    private static final String SCREEN_6 = PACKAGE + "Audio615366";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    /**
     * Every MediaPlayer the service creates, in creation order; tests index it to fire completion
     * on one particular player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // An asset's data source is known by its place in the resource apk, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Set before any service is bound, so no player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The playlist-loaded action sits under the Audio615366 playlist manager's prefix rather
        // than BROADCAST, so it is spelled out in full.
        broadcasts = Broadcasts.listen(app, BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
                BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR", PACKAGE + "Audio615366.PlaylistManager.broadcast.PLAYLIST_LOADED");
    }

    @After
    public void tearDown() {
        host.destroyAll();
        // Unregistering stops this receiver from recording anything sent after the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
    }

    // The screen's playlist of its own asset tracks, each 60 s long.
    private Playlist screenPlaylist(String screen, int files, int titles, int descriptions, int types) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen, "Audio");
        // For SCREEN_5 this gives "Audio615365/playlist_1058929_746621_615365": the screen's short
        // name, then its last six characters.
        builder.path = screen.substring(PACKAGE.length()) + "/playlist_1058929_746621_" + screen.substring(screen.length() - 6);
        Playlist playlist = builder.withTracks(app, files, titles, descriptions, types).build();
        for (int i = 0; i < playlist.size(); i++) {
            // Only asset tracks are registered here; a remote track has no media info unless a
            // test adds it.
            if (playlist.getItem(i).isAsset()) {
                AssetFileDescriptor asset = app.getAssets().openFd(playlist.folder + "/" + playlist.getUri(i));
                // Because of the transform in setUp, the key holds the asset's offset, so the
                // descriptor the service opens later resolves to the same media. MediaInfo takes a
                // duration in ms and a preparation delay, here none.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                        new MediaInfo(60000, 0));
                // The data source key is already built at this point, so closing the descriptor
                // leaves the registration in place.
                asset.close();
            }
        }
        return playlist;
    }

    private Playlist firstScreenPlaylist() throws Exception {
        return screenPlaylist(SCREEN_5, R.array.Audio615365_track_files, R.array.Audio615365_track_titles,
                R.array.Audio615365_track_descriptions, R.array.Audio615365_track_types);
    }

    // Binds the service as a screen does in onStart.
    private AudioService bind() {
        host.bindable(AudioService.class);
        // A one-slot array, because the anonymous connection can only write to an effectively
        // final local.
        AudioService[] bound = new AudioService[1];
        app.bindService(new Intent(PACKAGE + "audio.action.START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder holds a reference to the service, which is read back and cast
                        // to reach the service's own methods.
                        bound[0] = (AudioService) ((AudioServiceBinder<?>) binder).serviceReference.get();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered through the main looper; without this idle bound[0]
        // would still be null.
        idle();
        return bound[0];
    }

    private void send(String action) {
        host.start(new Intent(action, null, app, AudioService.class));
        idle();
    }

    private void play(AudioService service, int index) {
        // Unlike send, PLAY carries the index of the track to start.
        host.start(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        idle();
    }

    /**
     * Runs every task due now without moving the clock; tests call idleFor when playback time must
     * pass.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only STATE_CHANGED values, in arrival order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received)
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED"))
                states.add(intent.getStringExtra(EXTRA + "STATE"));
        // Clears every recorded action, not just states, so a later await or find sees only newer
        // broadcasts.
        broadcasts.received.clear();
        return states;
    }

    @Test
    public void playsPausesStopsSkipsAndSeeksTheTracksOfTheScreensPlaylist() throws Exception {
        AudioService service = bind();
        service.setPlaylist(firstScreenPlaylist());
        play(service, 0);
        // With no preparation delay, starting a track reports Preparing and then Playing within a
        // single idle.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("First Light", service.getNowPlayingText());
        assertEquals(60000, service.getDuration());
        // Two seconds of looper time move the shadow player, and so getPosition, to 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, service.getPosition());
        // The foreground notification opens the screen that owns the playlist.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(SCREEN_5, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Pausing reports Paused and drops the service out of the foreground.
        send(service.getPauseAction());
        assertEquals(List.of("Paused"), states());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Resuming the paused track reports only Playing, with no new Preparing.
        play(service, 0);
        assertEquals(List.of("Playing"), states());
        // The resume reused the paused player instead of creating another one.
        assertEquals(1, players.size());

        // Next moves to track 1 and prepares it afresh.
        send(service.getNextAction());
        assertEquals("Night Train", service.getCurrentItem().title);
        assertEquals(List.of("Preparing", "Playing"), states());
        // Previous from track 1 returns to index 0.
        send(service.getPreviousAction());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // seekTo announces the new position in POSITION_CHANGED; await pumps the looper until that
        // broadcast arrives.
        service.seekTo(30000);
        assertEquals(30000, broadcasts.await(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals(30000, service.getPosition());
        // Drains the earlier states so that the stop check sees only what Stop produced.
        states();
        send(service.getStopAction());
        assertEquals(List.of("Stopped"), states());
        // After a stop the position reads -1 and the service holds no track.
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
    }

    @Test
    public void anEndedTrackAdvancesAsTheRepeatModeSays() throws Exception {
        AudioService service = bind();
        service.setPlaylist(firstScreenPlaylist());
        play(service, 0);
        // Completion under the default repeat mode advances to the next track and keeps playing.
        shadowOf(players.get(0)).invokeCompletionListener();
        idle();
        assertEquals("Night Train", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, completion of player 1 restarts the same track.
        shadowOf(players.get(1)).invokeCompletionListener();
        idle();
        // Players 0, 1 and 2: each of the two completions started its track on a new player.
        assertEquals(3, players.size());
        assertEquals("Night Train", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, completion here leaves the service stopped rather than moving on.
        shadowOf(players.get(2)).invokeCompletionListener();
        idle();
        assertTrue(service.isStopped());
    }

    // PLAY as a "download and play" PendingIntent of Audio615366 sends it, once the remote file is in the cache.
    private Intent downloadAndPlay(int index) {
        // Besides the index, PLAY names the SCREEN_6 playlist and the manager's action prefix, and
        // it carries a title to show.
        Intent play = new Intent(PACKAGE + "audio.action.PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index)
                .putExtra(EXTRA + "PLAYER_TYPE", 0).putExtra(EXTRA + "PLAYLIST_ID", SCREEN_6)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio615366_PlaylistManager.getActionPrefix()).putExtra(EXTRA + "TITLE", "Remote Track");
        Intent load = Audio615366_PlaylistManager.createLoadIntent(app, "Audio615366_playlist.json");
        // The load intent travels as a service PendingIntent in the PLAYLIST_LOAD_INTENT extra.
        return play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
    }

    /**
     * Saves the SCREEN_6 playlist under the file name the load intent names, then records track
     * 1's remote URI in the audio cache as saved at an empty file in the cache dir.
     */
    private void savedPlaylistWithCachedRemoteFile() throws Exception {
        Playlist playlist = screenPlaylist(SCREEN_6, R.array.Audio615366_track_files, R.array.Audio615366_track_titles,
                R.array.Audio615366_track_descriptions, R.array.Audio615366_track_types);
        new Playlist.PlaylistLoader(playlist).save(app, "Audio615366_playlist.json");
        File file = new File(app.getCacheDir(), "remote.mp3");
        // createNewFile returns false if the file already exists, so a leftover from another run
        // fails here.
        assertTrue(file.createNewFile());
        AudioCacheMap cache = new AudioCacheMap();
        // Track 1 is the remote entry, and its URI is the key under which the cache holds the
        // local path.
        cache.setPath(playlist.getUri(1), file.getPath());
        cache.setSaved(playlist.getUri(1), true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        // The cached copy is registered by its file path so the shadow player can open it as a 60
        // s track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(60000, 0));
    }

    @Test
    public void aScreenThatTurnsAutoPlayOffCancelsThePendingPlay() throws Exception {
        savedPlaylistWithCachedRemoteFile();
        // Starts the service with the download-and-play intent instead of binding it.
        AudioService service = host.start(downloadAndPlay(1));
        // Turned off before the playlist load has finished.
        service.setAutoPlay(false);

        // Waits for the manager to announce that the saved playlist has loaded.
        assertTrue(host.await(() -> broadcasts.find(PACKAGE + "Audio615366.PlaylistManager.broadcast.PLAYLIST_LOADED") != null));
        assertTrue(service.isStopped());
        // Even after the load, the service has taken no playlist and has started nothing.
        assertNull(service.getPlaylist());
    }

    @Test
    public void aLiveStreamsNowPlayingTextIsTheSongTitleOfItsServersStatusPage() throws Exception {
        // A one-element array so that the handler lambda sees the text when the test changes it;
        // the expected title is the line's last field.
        String[] page = {"3,1,12,100,7,32,Quiet Hour"};
        // The status page wraps the comma-separated line in a bare html body.
        try (LoopbackServer server = new LoopbackServer().handle("/7.html", exchange -> {
            byte[] body = ("<html><body>" + page[0] + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        })) {
            String url = server.url("/live.mp3");
            // The stream URL is registered as one hour of media so the shadow player can open it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(3600000, 0));
            AudioService service = bind();
            service.setPlaylist(new Playlist.PlaylistBuilder(SCREEN_6, "Audio").addTracks(new String[] {url}, new String[] {"Radio"},
                    new String[] {""}, new String[] {"LIVE"}).build());
            play(service, 0);
            // The text arrives from an HTTP fetch of the status page, so the test waits for it
            // instead of asserting at once.
            assertTrue(host.await(() -> "Quiet Hour".equals(service.getNowPlayingText())));
            assertTrue(service.isStreaming());

            // After the page changes, 15 s of looper time pass before the new title is expected.
            page[0] = "3,1,12,100,7,32,Late Show";
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            // The new title shows both in getNowPlayingText and in a NOW_PLAYING_TEXT broadcast.
            assertTrue(host.await(() -> "Late Show".equals(service.getNowPlayingText())));
            assertTrue(broadcasts.received.stream().anyMatch(intent -> "Late Show".equals(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"))));
        }
    }

    @Test
    public void aSourceThatCannotBeOpenedBroadcastsAnErrorAndStops() throws Exception {
        AudioService service = bind();
        // Track 1 of this playlist is remote, and this test registers no media and no cache entry
        // for it, so opening it fails.
        service.setPlaylist(screenPlaylist(SCREEN_6, R.array.Audio615366_track_files, R.array.Audio615366_track_titles,
                R.array.Audio615366_track_descriptions, R.array.Audio615366_track_types));
        play(service, 1);

        // The error message names the URI that could not be opened.
        assertEquals("Failed to open http://localhost:8765/remote.mp3",
                broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
