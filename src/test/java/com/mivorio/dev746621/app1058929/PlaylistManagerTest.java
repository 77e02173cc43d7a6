/*
 * Drives each screen's playlist manager service through a ServiceHost, sending it intents and
 * waiting on local broadcasts, to check that expanding, saving and loading leave the right current
 * playlist, file and stored status behind. The managers' static methods are reached by reflection
 * by name, so one scenario method serves all three manager classes. Each step clears the received
 * broadcasts before starting the service, so the broadcast it waits for belongs to that step.
 * tearDown destroys the services and resets the managers' static playlists, so each test starts
 * with no current playlist.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PACKAGE ends with a dot so screen names append directly, giving actions such as
     * "com.mivorio.dev746621.app1058929.Audio615365.PlaylistManager.action.EXPAND".
     */
    private static final String PACKAGE = "com.mivorio.dev746621.app1058929.";
    /**
     * Extra keys carry no screen name and are the same for every manager, unlike actions and
     * broadcasts.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * A channel with two items, each with an enclosure URL; the third screen's expansion turns
     * these into its two tracks, the second titled "Two".
     */
    private static final String FEED = "<rss><channel><title>Cast</title>"
            + "<item><title>One</title><enclosure url=\"http://localhost:8765/1.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost:8765/2.mp3\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    /**
     * Assigned by each test before any service starts; tearDown unregisters whatever receiver it
     * holds.
     */
    private Broadcasts broadcasts;

    @After
    public void tearDown() throws Exception {
        host.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
    }

    /**
     * Invokes the first declared method with the given name on a null receiver, so only static
     * methods work; overloads are not told apart, and inherited methods are not searched.
     */
    private static Object call(Class<?> manager, String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods())
            if (method.getName().equals(name))
                return method.invoke(null, args);
        throw new NoSuchMethodException(name);
    }

    /**
     * An explicit intent for the manager class, with no data URI, the screen's action name and the
     * FILENAME extra every step needs.
     */
    private Intent request(Class<? extends Service> manager, String screen, String action, String file) {
        return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    // Clears what came before, and waits for the broadcast.
    private Intent run(Intent request, String screen, String broadcast) {
        broadcasts.received.clear();
        host.start(request);
        // The awaited broadcast's intent is returned so callers can read its STATUS extra.
        return broadcasts.await(PACKAGE + screen + ".PlaylistManager.broadcast." + broadcast);
    }

    // Each step as the screen (or the service) starts it, with the status it leaves in the preferences.
    private void expandsSavesAndLoads(Class<? extends Service> manager, String screen, int files, int titles, int descriptions, int types,
            int expandedSize) throws Exception {
        // All five broadcast names share this screen-specific prefix.
        String prefix = PACKAGE + screen + ".PlaylistManager.broadcast.";
        // ERROR is registered even though no step here expects it.
        broadcasts = Broadcasts.listen(app, prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "PLAYLIST_LOADED",
                prefix + "PLAYLIST_NOT_LOADED", prefix + "ERROR");
        // A file name per screen keeps the three manager tests from reading each other's files.
        String file = screen + "_playlist.json";
        // Built with only id, title and path; expansion must keep that path as the folder (checked
        // below).
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PACKAGE + screen, screen);
        builder.path = screen + "/folder";
        call(manager, "setCurrentPlaylist", builder.build());

        // This intent is reused at the end with SAVE_AFTER_EXPANDING switched off.
        Intent expand = request(manager, screen, "EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Waiting for SAVED, which follows the expansion, lets the EXPANDED broadcast be looked up
        // afterwards among those received since the clear.
        run(expand, screen, "PLAYLIST_SAVED");
        assertEquals(PACKAGE + screen, broadcasts.find(prefix + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = (Playlist) call(manager, "getCurrentPlaylist");
        assertEquals(expandedSize, expanded.size());
        assertEquals(screen + "/folder", expanded.folder);
        assertTrue(app.getFileStreamPath(file).exists());
        assertEquals(PlaylistStatus.SAVED, call(manager, "readStatus", (ContextWrapper) app));

        // The cast makes the varargs array hold one null argument; a bare null would be passed as
        // a null array.
        call(manager, "setCurrentPlaylist", (Playlist) null);
        // A one-day maximum age, so the file written a moment ago counts as fresh.
        run(request(manager, screen, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), screen, "PLAYLIST_LOADED");
        assertTrue(expanded.contentEquals(call(manager, "getCurrentPlaylist")));
        assertEquals(PlaylistStatus.FRESH, call(manager, "readStatus", (ContextWrapper) app));

        // The 5 ms pause makes the file older than the 1 ms maximum age of the next load, so it is
        // reported STALE.
        Thread.sleep(5);
        Intent stale = run(request(manager, screen, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), screen, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, call(manager, "readStatus", (ContextWrapper) app));

        // SAVE takes no age or array extras and writes whatever playlist is current under a second
        // name.
        run(request(manager, screen, "SAVE", "other.json"), screen, "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, call(manager, "readStatus", (ContextWrapper) app));
        assertTrue(app.getFileStreamPath("other.json").exists());

        // With the file gone, LOAD reports NOT_FOUND both in its broadcast and in the stored
        // status.
        assertTrue(app.deleteFile(file));
        Intent missing = run(request(manager, screen, "LOAD", file), screen, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, call(manager, "readStatus", (ContextWrapper) app));

        // The player waits for the screen's playlist to play its second track, which only the expansion adds.
        AudioService player = host.start(new Intent(PACKAGE + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PACKAGE + "extra.TRACK_INDEX", 1).putExtra(PACKAGE + "extra.PLAYLIST_ID", PACKAGE + screen));
        // The playlist is reset to the unexpanded one so the player can only get two or more
        // tracks from this expansion.
        call(manager, "setCurrentPlaylist", builder.build());
        run(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false), screen, "PLAYLIST_EXPANDED");
        // host.await idles the main looper and runs started services for up to 10 s until the
        // player holds a playlist of the expanded size.
        assertTrue(host.await(() -> player.getPlaylist() != null && player.getPlaylist().size() == expandedSize));
    }

    @Test
    public void audio615365ManagerExpandsSavesAndLoads() throws Exception {
        // The last argument is the track count expected after expansion: 2 here.
        expandsSavesAndLoads(Audio615365_PlaylistManager.class, "Audio615365", R.array.Audio615365_track_files, R.array.Audio615365_track_titles,
                R.array.Audio615365_track_descriptions, R.array.Audio615365_track_types, 2);
    }

    @Test
    public void audio615366ManagerExpandsSavesAndLoads() throws Exception {
        expandsSavesAndLoads(Audio615366_PlaylistManager.class, "Audio615366", R.array.Audio615366_track_files, R.array.Audio615366_track_titles,
                R.array.Audio615366_track_descriptions, R.array.Audio615366_track_types, 3);
    }

    @Test
    public void audio615367ManagerExpandsItsFeedSavesAndLoads() throws Exception {
        // The feed of the screen's arrays, on the stand-in server's port.
        try (LoopbackServer server = new LoopbackServer(8765).serve("/feed.xml", "application/rss+xml", FEED.getBytes("UTF-8"))) {
            // The expected 2 matches the two items of FEED.
            expandsSavesAndLoads(Audio615367_PlaylistManager.class, "Audio615367", R.array.Audio615367_track_files,
                    R.array.Audio615367_track_titles, R.array.Audio615367_track_descriptions, R.array.Audio615367_track_types, 2);
        }
        // The current playlist outlives the server's closing; its second track takes its title
        // from the feed.
        assertEquals("Two", ((Playlist) call(Audio615367_PlaylistManager.class, "getCurrentPlaylist")).getItem(1).title);
    }

    @Test
    public void stepsWithoutAPlaylistOrAFileBroadcastTheirError() throws Exception {
        // Nothing sets a current playlist in this test, so EXPAND and SAVE have none to work on.
        String prefix = PACKAGE + "Audio615366.PlaylistManager.broadcast.";
        broadcasts = Broadcasts.listen(app, prefix + "ERROR");
        Class<? extends Service> manager = Audio615366_PlaylistManager.class;
        assertEquals("ERROR_EXPANDING", run(request(manager, "Audio615366", "EXPAND", "a.json"), "Audio615366", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", run(request(manager, "Audio615366", "SAVE", "a.json"), "Audio615366", "ERROR").getStringExtra(EXTRA + "STATUS"));
        // An empty file name gives ERROR_LOADING rather than NOT_FOUND, and that status is also
        // stored.
        assertEquals("ERROR_LOADING", run(request(manager, "Audio615366", "LOAD", ""), "Audio615366", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, call(manager, "readStatus", (ContextWrapper) app));
    }
}
