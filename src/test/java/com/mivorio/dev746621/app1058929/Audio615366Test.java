/*
 * Drives the third audio screen end to end under Robolectric, with an in-process HTTP server
 * answering from the files under stubs/www, so remote tracks, their tags and the live stream's
 * status page all come from local bytes. open builds the server, the services and the screen, then
 * waits for the playlist; close tears all three down. One test calls close and then open itself,
 * to check that the shuffle and repeat modes outlast a full rebuild. The asked list and the held
 * latch are shared between the server's threads and the test: the list records every requested
 * path, and the latch lets a test hold back the remote file's response. Row, menu and control
 * helpers come from AudioScreens.
 */
package com.mivorio.dev746621.app1058929;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio615366Test extends AudioScreens<Audio615366> {
    private static final String REMOTE = "http://localhost:8765/remote.mp3";
    private static final String LIVE = "http://localhost:8765/live.mp3";

    // The stand-in server's files by path, and the paths asked for.
    private final Map<String, byte[]> www = new HashMap<>();
    /**
     * The server's handler threads write this list while the test thread reads it, so it must
     * tolerate both at once.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * While set, the handler blocks requests for the remote file until the latch is counted down
     * or 10 seconds pass; volatile so the server thread sees the test's assignment. When null,
     * every response is sent at once.
     */
    private volatile CountDownLatch held;
    private LoopbackServer server;

    @Before
    public void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 60000 ms and no preparation delay, which is why
        // the total time reads 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each served path is the file name with a leading slash, so stubs/www/remote.mp3 answers
        // at /remote.mp3; a test may remove entries to make the server answer 404.
        for (File file : new File("stubs/www").listFiles())
            www.put("/" + file.getName(), Files.readAllBytes(file.toPath()));
        server = new LoopbackServer(8765).handle("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path);
            // The field is read once into a local, so the same latch is both checked and awaited
            // even if the test reassigns the field mid-request.
            CountDownLatch latch = held;
            if (latch != null && path.equals("/remote.mp3"))
                try {
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // If interrupted while held, the handler gives up without sending any
                    // response.
                    return;
                }
            byte[] body = www.get(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // A missing path answers 404 with a length of -1, which in the HttpExchange convention
            // means no body; a found path sends its exact length.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        host = AppStart.host(app);
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        // setup takes the screen through create, start and resume.
        controller = Robolectric.buildActivity(Audio615366.class).setup();
        screen = controller.get();
        // The screen's playlist reaches the service asynchronously, so each test starts only once
        // it is set.
        assertTrue(host.await(() -> audio.getPlaylist() != null));
    }

    @After
    public void close() {
        server.close();
        controller.pause().stop().destroy();
        host.destroyAll();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    // The track info dialog, once it shows the title. Robolectric prepares a managed dialog only when it creates
    // it, so the test removes the dialog that it has read, as a new one is prepared on each show on Android.
    private View info(String title) {
        // The dialog may show after the menu click returns, so the helper waits for an AlertDialog
        // that is actually showing rather than reading the latest dialog at once.
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals(title, text(info, R.id.title_text));
        screen.removeDialog(2);
        return info;
    }

    @Test
    public void theScreenShowsItsThreeTracksAndPlaysEach() {
        assertEquals("No track", title());
        assertEquals("Harbour Song", text(row(0), R.id.row_title));
        assertEquals("Remote Track", text(row(1), R.id.row_title));
        assertEquals("Stand-in Radio", text(row(2), R.id.row_title));
        play(0);
        assertEquals("Harbour Song", title());
        assertFalse(audio.isStreaming());
        play(1);
        assertEquals("Remote Track", title());
        assertTrue(audio.isStreaming());
        play(2);
        assertEquals(LIVE, audio.getCurrentItem().uri);
        assertTrue(audio.isStreaming());
    }

    @Test
    public void trackInfoShowsTheRemoteFilesTagsAndTheLiveStreamsStatus() {
        select(1, "Track info");
        View info = info("Remote Track");
        assertEquals("Far Away Band", text(info, R.id.artist_text));
        assertEquals("Long Distance", text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
        select(2, "Track info");
        info = info("Stand-in Radio\n\nStand-in Radio - Quiet Hour");
        assertEquals("Stream is online\nListeners: 3 of 7\nPeak listeners: 12\nMax listeners: 100\nBitrate: 32 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aServerWithoutTheStatusPageIsAskedOnceAndAFileWithoutTagsShowsItsTitle() {
        // With both entries removed, the status page and the remote file answer 404.
        www.remove("/7.html");
        www.remove("/remote.mp3");
        for (int i = 0; i < 2; i++) {
            select(2, "Track info");
            assertEquals(View.GONE, info("Stand-in Radio").findViewById(R.id.shoutcast_text).getVisibility());
        }
        // Two dialogs for the live stream led to a single request for the status page, so a failed
        // status lookup is not retried on the second show; the list also shows that nothing else
        // was requested up to this point.
        assertEquals(List.of("/7.html"), asked);
        select(1, "Track info");
        // Without a readable file, the dialog still shows the track's title but hides the artist
        // field.
        assertEquals(View.GONE, info("Remote Track").findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void theLiveStreamsSongTitleIsTheNowPlayingText() {
        play(2);
        // The title changes only once the stream's metadata arrives, so the test waits for it.
        assertTrue(host.await(() -> "Stand-in Radio - Quiet Hour".equals(title())));
    }

    @Test
    public void downloadAndPlayPlaysTheSavedFileWhichRewindsAndIsDeleted() throws Exception {
        // The live row offers no download at all.
        assertFalse(contextMenu(2).contains("Download"));
        select(1, "Download and play");
        // Download and play fetches the whole file first and then plays it from storage, hence no
        // streaming and a byte-for-byte copy of what the server sent.
        assertTrue(host.await(() -> audio.isPlaying() && REMOTE.equals(audio.getCurrentItem().uri)));
        assertFalse(audio.isStreaming());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(REMOTE).state);
        File file = new File(cache.getFilePath(REMOTE));
        assertArrayEquals(www.get("/remote.mp3"), Files.readAllBytes(file.toPath()));
        List<String> titles = contextMenu(1);
        assertTrue(titles.contains("Delete the saved file") && !titles.contains("Download"));

        // Started again, the screen's sync marks the row as playing and keeps the saved file.
        controller.pause().stop();
        controller.restart().resume();
        assertTrue(host.await(() -> cache.getCacheItem(REMOTE).state == CacheItem.CacheState.PLAYING));
        assertTrue(cache.isCached(REMOTE));
        // Advances the main looper's clock by 5 seconds, so the player's position moves with it.
        wait(5000);
        assertTrue(audio.getPosition() >= 5000);
        select(1, "Pause");
        // Rewind on a paused track sets the position straight to 0.
        select(1, "Rewind to the start");
        assertEquals(0, audio.getPosition());

        select(1, "Delete the saved file");
        // Deletion is asynchronous, so the test waits until both the file and the cache entry are
        // gone.
        assertTrue(host.await(() -> !file.exists() && !cache.isCached(REMOTE)));
    }

    @Test
    public void downloadAndPlayWhileAnotherScreensListPlaysLoadsThisScreensListAndPlaysTheSavedFile() {
        // This screen is stopped first so the other screen can take over playback.
        controller.pause().stop();
        ActivityController<Audio615365> first = Robolectric.buildActivity(Audio615365.class).setup();
        RecyclerView rows = first.get().findViewById(R.id.recycler);
        // Rows exist only after layout, so the test waits for the first view holder before
        // clicking it.
        assertTrue(host.await(() -> rows.findViewHolderForAdapterPosition(0) != null));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The playlist id is the class name of the screen that loaded it, which is how the test
        // tells the two lists apart.
        assertTrue(host.await(() -> audio.isPlaying() && Audio615365.class.getName().equals(audio.getPlaylist().id)));
        first.pause().stop().destroy();
        controller.restart().resume();
        host.await(() -> true); // lays out the rows

        select(1, "Download and play");
        assertTrue(host.await(() -> audio.isPlaying() && REMOTE.equals(audio.getCurrentItem().uri) && "Remote Track".equals(title())));
        // Download and play from this screen swaps the service's playlist back to this screen's
        // list before playing the saved file.
        assertEquals(Audio615366.class.getName(), audio.getPlaylist().id);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelStopsADownload() {
        // The listener is registered before the download starts, so no cancel broadcast can be
        // missed.
        Broadcasts cancelled = Broadcasts.listen(app, "com.mivorio.dev746621.app1058929.FileDownloader.broadcast.CANCELLED");
        // Holds back the remote file's response, so the download is still running when the cancel
        // arrives.
        held = new CountDownLatch(1);
        select(1, "Download");
        // Seeing the request proves the download had reached the server before it is cancelled.
        assertTrue(host.await(() -> asked.contains("/remote.mp3")));
        select(1, "Cancel the download");
        // The latch is released only after the cancel, so the held request can finish and the
        // worker thread can end.
        held.countDown();
        // Once the stopped download's worker is done, the cancel's broadcast is the only one.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals("IntentService[FileDownloader]"))
                shadowOf(looper).idle();
        assertTrue(host.await(() -> cancelled.received.size() == 1));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(cancelled);
        // After a cancel, the partial file is gone and the menu offers Download again.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(REMOTE).state);
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());
        assertTrue(contextMenu(1).contains("Download"));
    }

    @Test
    public void shareOfTheLiveStreamAddsItsUri() {
        select(2, "Share");
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // For the live stream, the shared text ends with the stream's URI.
        assertEquals("Listening to Stand-in Radio " + LIVE, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleRepeatAndTheControlsWorkAndTheModesSurviveARestart() throws Exception {
        click(R.id.indicator_shuffle);
        // Each indicator click toggles its mode and announces the change in a toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        play(0);
        View window = screen.getWindow().getDecorView();
        // The 60000 ms from the media info provider shows as 1:00.
        assertEquals("1:00", text(window, R.id.time_total));
        wait(2500);
        // After 2500 ms the display reads 0:02, so elapsed time is rounded down to whole seconds.
        assertEquals("0:02", text(window, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser set to true acts as a user drag to 30000 ms;
        // the await lets the seek reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.await(() -> true);
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(window, R.id.time_current));
        click(R.id.pause);
        assertTrue(audio.isPaused() && visible(R.id.play) && !visible(R.id.pause));
        // While paused, the current time blinks, so 500 ms later its visibility is the opposite of
        // what it was.
        boolean shown = visible(R.id.time_current);
        wait(500);
        assertEquals(!shown, visible(R.id.time_current));
        click(R.id.play);
        assertTrue(audio.isPlaying() && visible(R.id.pause) && visible(R.id.time_current));
        // With repeat set to one track, next and previous still move between tracks.
        click(R.id.next);
        assertTrue(host.await(() -> "Remote Track".equals(title())));
        click(R.id.prev);
        assertTrue(host.await(() -> "Harbour Song".equals(title())));
        // Stop resets the current time to 0:00 and brings back the play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        assertTrue(host.await(() -> audio.isStopped()));
        assertEquals("0:00", text(window, R.id.time_current));
        assertTrue(visible(R.id.play) && !visible(R.id.pause));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // A full close and open rebuilds the server, the services and the screen, so the checked
        // menu items below show that both modes outlast that rebuild.
        close();
        open();
        // The options menu is built fresh from the screen's callbacks, so its checked items show
        // the modes as they are now.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }
}
