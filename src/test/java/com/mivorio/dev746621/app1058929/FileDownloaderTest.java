/*
 * Runs FileDownloader as a Robolectric-built service against a LoopbackServer and checks the local
 * broadcasts it sends: DOWNLOADING, PROGRESS and DOWNLOADED for a good file, ERROR for a refused
 * content type or a failed request, and a single CANCELLED for a cancelled download. Each test
 * starts a command through the ServiceController with an intent carrying the source URL, target
 * path, cache file name and refused MIME types. It then waits with Broadcasts.await, which idles
 * the main looper while the download runs on other threads. The server, receiver and service are
 * made fresh for each test and torn down after it.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.mivorio.dev746621.app1058929.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Any bytes will do: the server labels them audio/mpeg, and the test compares them back byte
     * for byte.
     */
    private final byte[] audio = "ID3 not really audio, but bytes all the same".getBytes();
    private LoopbackServer server;
    private Broadcasts broadcasts;
    private ServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws Exception {
        // /page.mp3 is sent as text/html with a charset parameter, and the test still expects the
        // plain "text/html" entry in the intent to refuse it.
        server = new LoopbackServer()
                .serve("/episode.mp3", "audio/mpeg", audio)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        broadcasts = Broadcasts.listen(app, BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        // Created once per test; each startCommand passes its own start id.
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        server.close();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
    }

    /**
     * Every download uses the same cache file name and refuses only text/html.
     */
    private Intent download(String path, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", server.url(path));
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsIntoAFolderAndBroadcastsEachStep() throws Exception {
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        // TO_PATH names a folder here, and the file lands inside it as episode.mp3.
        controller.withIntent(download("/episode.mp3", folder.getPath())).startCommand(0, 1);

        // DOWNLOADED reports the file's absolute path together with the cache file name it was
        // given.
        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        File file = new File(folder, "episode.mp3");
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals("audio_cache.dat", downloaded.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(server.url("/episode.mp3"), broadcasts.find(BROADCAST + "DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
        // The body is small enough that the earliest PROGRESS already reports every byte, and its
        // total matches the response length.
        Intent progress = broadcasts.find(BROADCAST + "PROGRESS");
        assertEquals(audio.length, progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void refusesAnUnacceptableContentTypeAndAFailedRequest() {
        File file = new File(app.getFilesDir(), "page.mp3");
        controller.withIntent(download("/page.mp3", file.getPath())).startCommand(0, 1);
        // A refused type gives ERROR naming the source URL and leaves no file at the target.
        assertEquals(server.url("/page.mp3"), broadcasts.await(BROADCAST + "ERROR").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(file.exists());

        // Cleared so that the next await cannot match the first ERROR.
        broadcasts.received.clear();
        // No server context matches /missing.mp3, so HttpServer answers 404, which must appear in
        // the error message.
        controller.withIntent(download("/missing.mp3", new File(app.getFilesDir(), "missing.mp3").getPath())).startCommand(0, 2);
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertNull(broadcasts.find(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void cancelOfTheCurrentUriEndsInCancelled() throws Exception {
        CountDownLatch cancelSent = new CountDownLatch(1);
        // The server writes half the body and then holds until the latch opens.
        server.serveHeld("/slow.mp3", audio, cancelSent);
        File file = new File(app.getFilesDir(), "slow.mp3");
        controller.withIntent(download("/slow.mp3", file.getPath())).startCommand(0, 1);
        broadcasts.await(BROADCAST + "DOWNLOADING");
        // The file's appearance means the worker has started writing, so the cancel below arrives
        // mid-download.
        for (int i = 0; i < 1000 && !file.exists(); i++) // the worker holds in the file's second half
            Thread.sleep(10);

        // The cancel names the same FROM_URI as the running download.
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(PREFIX + "extra.FROM_URI", server.url("/slow.mp3"));
        controller.withIntent(cancel).startCommand(0, 2);
        // Releasing the latch only after the cancel command means the rest of the body arrives
        // after cancellation.
        cancelSent.countDown();

        // The worker stops and removes the partial file; the cancel's own CANCELLED is the only one.
        for (int i = 0; i < 1000 && file.exists(); i++)
            Thread.sleep(10);
        // Gives the worker time to send any late broadcast before counting; the idle then delivers
        // whatever is queued.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.received.stream().filter(b -> b.getAction().equals(BROADCAST + "CANCELLED")).count());
        assertNull(broadcasts.find(BROADCAST + "DOWNLOADED"));
        assertNull(broadcasts.find(BROADCAST + "ERROR"));
        assertFalse(file.exists());
    }
}
