/*
 * Tests the audio cache service, its updater and the cache map directly: it sends intents through
 * a ServiceHost and watches the local broadcasts they answer with. setUp serves two small files
 * over a local HTTP server and registers one listener for every cache, updater and loader
 * broadcast the tests wait on; tearDown closes the server, unregisters the listener and destroys
 * the services. Action and extra names are built from shared prefixes, so they must match the
 * names the app uses. The tests cover downloading, deleting, saving, loading and merging cache
 * files, the failure and cancel paths, and the cancel signal on file reads and writes.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev746621.app1058929.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String CACHE = PREFIX + "AudioCache.broadcast.";
    private static final String UPDATER = PREFIX + "AudioCacheUpdater.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    /**
     * Only the bytes matter here; the tests compare each downloaded file against them.
     */
    private final byte[] audio = "ID3 not really audio".getBytes();
    private LoopbackServer server;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The two bodies differ, so a mix-up between the two downloads' files would show in their
        // contents.
        server = new LoopbackServer().serve("/a/episode.mp3", "audio/mpeg", audio).serve("/b/episode.mp3", "audio/mpeg", new byte[] {1});
        // A single receiver covers all ten actions. Tests read broadcasts.received, and clear it
        // whenever a later await must not match an earlier broadcast.
        broadcasts = Broadcasts.listen(app, CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED",
                CACHE + "LOADED", CACHE + "SAVED", CACHE + "ERROR", UPDATER + "SAVED", UPDATER + "ERROR",
                PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    }

    @After
    public void tearDown() {
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
        host.destroyAll();
    }

    private Intent cacheIntent(String action, String path) {
        // The action is the cache service's action prefix plus the given name. FROM_URI is the
        // server's full URL for the path, which is also the key the tests look the item up by.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", server.url(path));
    }

    private Intent await(String action) {
        // On failure, the message lists every broadcast received, showing what arrived instead.
        assertTrue("no " + action + " in " + broadcasts.received, host.await(() -> broadcasts.find(action) != null));
        return broadcasts.find(action);
    }

    private String downloaded(String path) {
        host.start(cacheIntent("DOWNLOAD", path));
        // Reads the first DOWNLOADED broadcast, so it suits only a test that has not downloaded
        // anything before calling it.
        return await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadsAndPlaysOnceThenAnswersAlreadyInCache() throws Exception {
        // A broadcast PendingIntent lets the test find the autoplay request among the
        // application's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        AudioCacheService service = host.start(cacheIntent("DOWNLOAD", "/a/episode.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        String path = await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheItem(server.url("/a/episode.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        // Local broadcasts do not go through the application's sendBroadcast, so the first
        // recorded broadcast is the one the PendingIntent sent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for the same URI downloads nothing: it answers ALREADY_IN_CACHE with
        // the first path and leaves the service out of the foreground.
        host.start(cacheIntent("DOWNLOAD", "/a/episode.mp3"));
        assertEquals(path, await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesTheCachedFile() {
        File file = new File(downloaded("/a/episode.mp3"));
        AudioCacheService service = host.start(cacheIntent("DELETE", "/a/episode.mp3"));

        assertEquals(file.getPath(), await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(server.url("/a/episode.mp3")));
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        String first = server.url("/a/episode.mp3"), second = server.url("/b/episode.mp3");
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentFile("audio_cache.dat");
        // Pointing the service at a file that does not exist yet ends in ERROR rather than an
        // empty load.
        await(CACHE + "ERROR"); // no cache file yet
        service.setStatus(first, CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE writes the items to the current file and names that file in SAVED.
        host.start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertEquals("audio_cache.dat", await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        host.destroy(AudioCacheService.class);
        AudioCacheService.putCache("audio_cache.dat", null); // as in a new process, only the file is left
        service = host.service(AudioCacheService.class);
        service.setCurrentFile("audio_cache.dat");
        await(CACHE + "LOADED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(first).state);

        // A second map, saved under another file name, holds the item the merge should bring in.
        AudioCacheMap old = new AudioCacheMap();
        old.setSaved(second, true);
        old.saveToFile(app, "Audio615365_cache.dat", new CancelSignal());
        // Cleared so the await below matches the merge's LOADED, not the earlier one.
        broadcasts.received.clear();
        service.mergeAndDelete("Audio615365_cache.dat");
        assertEquals("Audio615365_cache.dat", await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Merging keeps the item that was already loaded.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(first).state);
        assertTrue(service.isCached(second));
        // The merged file is deleted after the load, asynchronously, hence the wait.
        assertTrue(host.await(() -> !app.getFileStreamPath("Audio615365_cache.dat").exists()));

        // A file that does not exist is reported with FILE_NOT_FOUND.
        service.mergeAndDelete("missing.dat");
        await(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        service.mergeAndDelete("missing.dat");
        service.mergeAndDelete("Audio615365_cache.dat");
        // After repeating both the missing name and the name of the file just deleted, no
        // started-service intent is left queued on the application.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updaterRecordsADownloadInItsCacheFile() throws Exception {
        host.service(AudioCacheService.class);
        // SET_DOWNLOADED names the cache file to update, the key and the local path, and the
        // updater writes all three into that file.
        Intent update = new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat").putExtra(EXTRA + "KEY", "http://host/a.mp3")
                .putExtra(EXTRA + "PATH", "/podcasts/a.mp3");
        host.start(update);
        await(UPDATER + "SAVED");

        AudioCacheMap saved = new AudioCacheMap();
        // Reading the file back into a fresh map checks what was written to disk, not what the
        // service holds in memory.
        saved.loadFromFile(app, "other_cache.dat", new CancelSignal());
        assertTrue(saved.isCached("http://host/a.mp3"));
        assertEquals("/podcasts/a.mp3", saved.getFilePath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState("http://host/a.mp3"));
        // The updater also reports the download under the cache's own DOWNLOADED action, with the
        // key as FROM_URI.
        assertEquals("http://host/a.mp3", await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        // putExtra changes the same intent, so this run keeps the file name and path and only the
        // key is empty.
        host.start(update.putExtra(EXTRA + "KEY", ""));
        await(UPDATER + "ERROR");
        // Cleared so the next await needs a second ERROR rather than the one just received.
        broadcasts.received.clear();
        // An intent with no extras at all also ends in ERROR.
        host.start(new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class));
        await(UPDATER + "ERROR");
    }

    @Test
    public void aFailedDownloadEndsInErrorAndACancelledOneCancelled() throws Exception {
        AudioCacheService service = host.start(cacheIntent("DOWNLOAD", "/missing.mp3"));
        // The error's FILE extra carries the HTTP status; here it is 404, for a path the server
        // does not serve.
        assertTrue(await(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(server.url("/missing.mp3")).state);

        CountDownLatch cancelSent = new CountDownLatch(1);
        // The server holds this response until the latch is counted down, which keeps the download
        // in progress.
        server.serveHeld("/slow.mp3", audio, cancelSent);
        // Cleared so the await below matches this download's DOWNLOADING and no earlier broadcast.
        broadcasts.received.clear();
        host.start(cacheIntent("DOWNLOAD", "/slow.mp3"));
        await(CACHE + "DOWNLOADING");
        // A cancel in the middle of a download sets the state to CANCELLED without waiting for the
        // body.
        service.cancelDownload(server.url("/slow.mp3"));
        assertTrue(host.await(() -> service.getCacheItem(server.url("/slow.mp3")).state == CacheItem.CacheState.CANCELLED));
        // Releases the held response so the server thread can finish.
        cancelSent.countDown();
    }

    @Test
    public void downloadsNeedStorageAndNeverShareAFile() throws Exception {
        // Two downloads started back to back must each get their own file.
        host.start(cacheIntent("DOWNLOAD", "/a/episode.mp3"));
        host.start(cacheIntent("DOWNLOAD", "/b/episode.mp3"));
        // Counting DOWNLOADED broadcasts waits for both downloads, whichever ends first.
        assertTrue(host.await(() -> broadcasts.received.stream().filter(i -> i.getAction().equals(CACHE + "DOWNLOADED")).count() == 2));
        AudioCacheService service = host.service(AudioCacheService.class);
        File first = new File(service.getFilePath(server.url("/a/episode.mp3")));
        File second = new File(service.getFilePath(server.url("/b/episode.mp3")));
        assertNotEquals(first, second);
        assertArrayEquals(audio, Files.readAllBytes(first.toPath()));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(second.toPath()));

        // With external storage removed, the final check expects no started-service intent left
        // queued on the application.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.start(cacheIntent("DOWNLOAD", "/c/episode.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aBrokenCacheFileEndsInError() throws Exception {
        // Writes a short file the loader is expected to reject; the test checks only that loading
        // ends in ERROR and brings in no item.
        try (FileOutputStream out = app.openFileOutput("audio_cache.dat", 0)) {
            out.write(new byte[] {0, 0, 0, 1, 0, 1, 'x', 0, 0});
        }
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCurrentFile("audio_cache.dat");
        await(CACHE + "ERROR");
        assertFalse(service.hasItem("x"));
    }

    @Test
    public void cacheFilesHonourTheCancelSignal() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setSaved("http://host/a.mp3", true);
        map.saveToFile(app, "audio_cache.dat", new CancelSignal());
        // Cancelled before use, so the load brings in nothing and the save below creates no file.
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.loadFromFile(app, "audio_cache.dat", cancelled);
        assertFalse(loaded.hasItem("http://host/a.mp3"));

        map.saveToFile(app, "other_cache.dat", cancelled);
        assertFalse(app.getFileStreamPath("other_cache.dat").exists());
    }

    @Test
    public void mergeKeepsSavedItemsAndDeletesTheReplacedCopy() throws Exception {
        File mineFile = new File(app.getFilesDir(), "mine.mp3"), theirsFile = new File(app.getFilesDir(), "theirs.mp3");
        assertTrue(mineFile.createNewFile() && theirsFile.createNewFile());
        List<String> deleted = new ArrayList<>();
        // The listener records each deletion as uri, path and success, so the test can see which
        // copy was removed and whether the removal worked.
        AudioCacheMap mine = new AudioCacheMap((fromUri, path, success) -> deleted.add(fromUri + " " + path + " " + success));
        mine.setPath("a", mineFile.getPath());
        mine.setSaved("a", true);
        mine.setSaved("b", true);
        AudioCacheMap theirs = new AudioCacheMap();
        theirs.setPath("a", theirsFile.getPath());
        theirs.setSaved("a", true);
        // Their entry for b is only PLAYING, not saved.
        theirs.setState("b", CacheItem.CacheState.PLAYING);

        // For an item saved in both maps, the incoming path wins and the replaced file is deleted
        // through the listener; mine's saved b stays cached despite their entry.
        mine.merge(theirs);
        assertEquals(theirsFile.getPath(), mine.getFilePath("a"));
        assertFalse(mineFile.exists());
        assertTrue(theirsFile.exists());
        assertEquals(Arrays.asList("a " + mineFile.getPath() + " true"), deleted);
        assertTrue(mine.isCached("b"));
    }
}
