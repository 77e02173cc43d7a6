package com.mivorio.dev746621.app1058929;

import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The podcast screen on the app's own feed, served as the stand-in server serves stubs/www.
@RunWith(RobolectricTestRunner.class)
public class Audio615367Test extends AudioScreens<Audio615367> {
    /**
     * Action and extra names are built from this prefix and must match the app's own strings.
     */
    private static final String PREFIX = "com.mivorio.dev746621.app1058929.";
    private static final String MANAGER = PREFIX + "Audio615367.PlaylistManager.broadcast.";
    private static final String EPISODE_1 = "http://localhost:8765/episode1.mp3";
    private static final String EPISODE_2 = "http://localhost:8765/episode2.mp3";

    /**
     * Incremented on the server thread and read on the test thread.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Served from memory so a test can change it. Null makes the feed answer 404.
     */
    private volatile byte[] feed;
    // An episode's download waits halfway until this opens.
    private volatile CountDownLatch held = new CountDownLatch(0);
    private LoopbackServer server;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Records every source the player opens, so a test can tell a stream from a saved file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        feed = Files.readAllBytes(Paths.get("stubs/www/feed.xml"));
        server = new LoopbackServer(8765).handle("/", this::serve);
        // Listens before the host and screen start, so the first broadcasts are not missed.
        broadcasts = Broadcasts.listen(app, MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_SAVED");
        host = AppStart.host(app);
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        open();
    }

    @After
    public void tearDown() {
        // Screen first, then services, then the server, then the receiver registered in setUp.
        controller.pause().stop().destroy();
        host.destroyAll();
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // The request path is appended to stubs/www, relative to the working directory.
        Path file = Paths.get("stubs/www" + exchange.getRequestURI().getPath());
        boolean isFeed = file.endsWith("feed.xml");
        byte[] body = isFeed ? feed : Files.exists(file) ? Files.readAllBytes(file) : null;
        // Counts every feed request, including ones answered with 404.
        if (isFeed)
            feedRequests.incrementAndGet();
        if (body == null) {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", isFeed ? "application/rss+xml" : "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes and flushes the first half before waiting. For 1001 bytes that is 500 now and
            // 501 later, so a download can be seen in progress.
            out.write(body, 0, body.length / 2);
            out.flush();
            // Waits at most 10 s. If the wait times out, the rest is still written.
            held.await(10, TimeUnit.SECONDS);
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set. The second half is not written.
            Thread.currentThread().interrupt();
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio615367.class).setup();
        screen = controller.get();
    }

    private int rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // There is no adapter until the first load, which counts as zero rows.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    // The refresh item of the action bar shows its progress view.
    private boolean spinning() {
        Toolbar toolbar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // While refreshing, the refresh item's action view is a ProgressBar.
        return toolbar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar;
    }

    private void expanded() {
        // Expanded means both episodes are listed, the spinner is gone, and the playlist was
        // saved.
        assertTrue(host.await(() -> rows() == 2 && !spinning() && broadcasts.find(MANAGER + "PLAYLIST_SAVED") != null));
    }

    @Test
    public void firstOpeningExpandsTheFeedUnderTheSpinnerAndSavesIt() {
        assertTrue(host.await(this::spinning));
        // On the first opening there is no saved playlist, so the status is NOT_FOUND.
        assertEquals("NOT_FOUND", broadcasts.find(MANAGER + "PLAYLIST_NOT_LOADED").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        expanded();
        assertEquals("Episode 1: Hello", text(row(0), R.id.row_title));
        assertEquals("The second episode.", text(row(1), R.id.row_description));
        assertTrue(app.getFileStreamPath("Audio615367_playlist.json").exists());
        // Only one feed request was made.
        assertEquals(1, feedRequests.get());
    }

    @Test
    public void openingAgainWithinADayLoadsTheSavedPlaylistAndRefreshFetchesTheFeed() {
        expanded();
        controller.pause().stop().destroy();
        open();
        // A playlist saved within a day loads without fetching the feed.
        assertTrue(host.await(() -> rows() == 2));
        assertEquals(1, feedRequests.get());

        // Inserts a new item before the first one, so the new episode becomes row 0.
        feed = new String(feed, StandardCharsets.UTF_8).replaceFirst("<item>",
                "<item><title>Episode 3: New</title><enclosure url=\"http://localhost:8765/episode3.mp3\"/></item><item>")
                .getBytes(StandardCharsets.UTF_8);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(host.await(() -> rows() == 3 && !spinning()));
        assertEquals("Episode 3: New", text(row(0), R.id.row_title));
        assertEquals(2, feedRequests.get());
    }

    @Test
    public void aFeedThatCannotBeReadOnRefreshLeavesTheEpisodesAndTheSavedPlaylist() throws Exception {
        expanded();
        // The feed now answers 404.
        feed = null;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(host.await(() -> feedRequests.get() == 2 && !spinning()));
        assertEquals(2, rows());
        assertEquals("Episode 1: Hello", text(row(0), R.id.row_title));
        // The saved playlist still holds both episodes.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.open(app, "Audio615367_playlist.json");
        assertEquals(EPISODE_2, saved.createPlaylist(app).getUri(1));
    }

    @Test
    public void aPlaylistSavedOverADayAgoIsExpandedAgain() throws Exception {
        expanded();
        // Cleared so that the save made when the screen is destroyed is the one found.
        broadcasts.received.clear();
        controller.pause().stop().destroy();
        assertTrue(host.await(() -> broadcasts.find(MANAGER + "PLAYLIST_SAVED") != null));
        Path saved = app.getFileStreamPath("Audio615367_playlist.json").toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved), StandardCharsets.UTF_8));
        // Backdates the save by 25 * 3600000 = 90,000,000 ms. That is over a day, so the next
        // opening reports STALE and fetches the feed.
        Files.write(saved, json.put("timestamp", System.currentTimeMillis() - 25 * 3600000L).toString().getBytes(StandardCharsets.UTF_8));
        open();
        assertTrue(host.await(() -> feedRequests.get() == 2 && rows() == 2));
        assertEquals("STALE", broadcasts.find(MANAGER + "PLAYLIST_NOT_LOADED").getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void anEpisodeStreamsAndRewinds() {
        expanded();
        play(0);
        // The last source opened is the episode's URL, so the episode streamed.
        assertEquals(DataSource.toDataSource(EPISODE_1), played.get(played.size() - 1));
        assertEquals("Episode 1: Hello", text(screen.getWindow().getDecorView(), R.id.track_title));
        wait(5000);
        assertTrue(audio.getPosition() >= 5000);
        select(0, "Rewind to the start");
        // Playback goes on after the rewind, so the check allows under a second.
        assertTrue(audio.getPosition() < 1000);
    }

    @Test
    public void episodesDownloadAndPlayFromTheCacheAndAreDeletedOrCancelled() {
        expanded();
        select(1, "Download and play");
        assertTrue(host.await(() -> audio.isPlaying() && !audio.isStreaming()));
        File file = new File(cache.getFilePath(EPISODE_2));
        // The last source opened is the cached file's path.
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
        assertEquals(EPISODE_2, audio.getCurrentItem().uri);
        select(1, "Delete the saved file");
        assertTrue(host.await(() -> !file.exists() && !cache.isCached(EPISODE_2)));

        // From here on, downloads stall halfway until this latch opens.
        held = new CountDownLatch(1);
        select(0, "Download");
        // DOWNLOADING can be observed because only half the body has arrived.
        assertTrue(host.await(() -> cache.getCacheItem(EPISODE_1).state == CacheItem.CacheState.DOWNLOADING));
        select(0, "Cancel the download");
        // Releases the held response after the cancel.
        held.countDown();
        assertTrue(host.await(() -> cache.getCacheItem(EPISODE_1).state == CacheItem.CacheState.CANCELLED));
        assertFalse(cache.isCached(EPISODE_1));
    }

    @Test
    public void trackInfoShowsAnEpisodesTagsAndShareSendsListeningTo() {
        expanded();
        select(0, "Track info");
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Episode 1: Hello", text(info, R.id.title_text));
        assertEquals("Stand-in Host", text(info, R.id.artist_text));
        assertEquals("Stand-in Podcast", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("The first episode.", text(info, R.id.description_text));

        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the share text names the app.
        assertEquals("Listening to Mivorio", shared());
        play(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        // The playing episode is shared by title and URI. A selected row also adds its artist,
        // album and year.
        assertEquals("Listening to Episode 1: Hello " + EPISODE_1, shared());
        select(1, "Share");
        assertEquals("Listening to Episode 2: Again (Stand-in Host, Stand-in Podcast, 2024) " + EPISODE_2, shared());
    }

    @Test
    public void theControlsShuffleAndRepeatWorkAndTheModesSurviveARestart() {
        expanded();
        play(0);
        View window = screen.getWindow().getDecorView();
        assertEquals("1:00", text(window, R.id.time_total));
        wait(2500);
        assertEquals("0:02", text(window, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.await(() -> true);
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(window, R.id.time_current));
        click(R.id.next);
        assertTrue(host.await(() -> audio.isPlaying() && "Episode 2: Again".equals(text(window, R.id.track_title))));
        click(R.id.prev);
        // Awaited by URI, since the title would match before the new track plays.
        assertTrue(host.await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals(EPISODE_1)));
        click(R.id.pause);
        assertTrue(audio.isPaused() && screen.findViewById(R.id.play).isShown());
        boolean shown = screen.findViewById(R.id.time_current).isShown();
        wait(500);
        assertEquals(!shown, screen.findViewById(R.id.time_current).isShown());
        click(R.id.play);
        assertTrue(audio.isPlaying() && screen.findViewById(R.id.time_current).isShown());
        shadowOf(screen).clickMenuItem(R.id.stop);
        assertTrue(host.await(() -> audio.isStopped()));
        assertEquals("0:00", text(window, R.id.time_current));
        assertTrue(screen.findViewById(R.id.play).isShown() && !screen.findViewById(R.id.pause).isShown());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void theCacheSyncKeepsOnlySavedEpisodesWhoseFileIsThere() throws Exception {
        expanded();
        controller.pause().stop();
        File saved = File.createTempFile("episode1", ".mp3");
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        map.setPath(EPISODE_1, saved.getPath());
        map.setSaved(EPISODE_1, true);
        // This path names a file that is never created, so the sync must drop this entry and keep
        // the one whose file exists.
        map.setPath(EPISODE_2, new File(saved.getParent(), "gone.mp3").getPath());
        map.setSaved(EPISODE_2, true);
        controller.restart().resume();
        assertTrue(host.await(() -> !cache.isCached(EPISODE_2)));
        assertTrue(cache.isCached(EPISODE_1));
    }
}
