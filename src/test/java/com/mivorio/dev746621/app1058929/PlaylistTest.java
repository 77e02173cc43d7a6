/*
 * Checks Playlist, its builder and its loader directly: tracks from a screen's resource arrays, a
 * podcast entry expanded into the episodes of a feed fetched from a local HTTP server, a JSON
 * round trip through app storage, and how the current index moves under the repeat and shuffle
 * modes. Each test instance starts its own LoopbackServer in the constructor, and tearDown closes
 * it. tracks makes asset-only playlists of a chosen length for the navigation tests.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Application;
import android.os.Parcel;

import com.mivorio.dev746621.app1058929.AudioItem.TrackType;
import com.mivorio.dev746621.app1058929.Playlist.AdvanceTrigger;
import com.mivorio.dev746621.app1058929.Playlist.PlaylistBuilder;
import com.mivorio.dev746621.app1058929.Playlist.PlaylistLoader;
import com.mivorio.dev746621.app1058929.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items; the middle one has no enclosure and must be dropped. The channel title and
     * author fill each episode's album and artist, pubDate gives its year, and the CDATA
     * description stays as raw markup.
     */
    private static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Cast</title><itunes:author>Host</itunes:author>"
            + "<item><title>One</title><description><![CDATA[<b>first</b>]]></description>"
            + "<pubDate>Mon, 01 Jan 2024 09:00:00 GMT</pubDate><enclosure url=\"http://x/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><description>second</description><enclosure url=\"http://x/2.mp3\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final LoopbackServer server;

    public PlaylistTest() throws IOException {
        // serve registers the feed body at /feed.xml; url turns that path into the server's full
        // address.
        server = new LoopbackServer().serve("/feed.xml", "application/rss+xml", FEED.getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * An asset entry followed by a PODCAST entry; building it gives the asset plus the feed's two
     * playable episodes, so 3 tracks.
     */
    private PlaylistBuilder feedAndAsset() {
        return new PlaylistBuilder("owner", "Title").addTracks(new String[] {"a.mp3", server.url("/feed.xml")},
                new String[] {"A", "Feed"}, new String[] {"", ""}, new String[] {"ASSET", "PODCAST"});
    }

    /**
     * Each file name ("0.mp3" up to count-1 ".mp3") also serves as the track's title and
     * description.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = i + ".mp3";
            types[i] = "ASSET";
        }
        return new PlaylistBuilder("owner", "Title").addTracks(files, files, files, types).build();
    }

    @Test
    public void aScreensPlaylistHoldsTheTracksOfItsArraysInOrder() throws Exception {
        PlaylistBuilder builder = new PlaylistBuilder(app);
        // The asset folder the first track is opened from below.
        builder.path = "Audio615366/playlist_1058929_746621_615366";
        Playlist playlist = builder.withTracks(app, R.array.Audio615366_track_files, R.array.Audio615366_track_titles,
                R.array.Audio615366_track_descriptions, R.array.Audio615366_track_types).build();

        // The screen's arrays give one ASSET, one URL and one live track, in array order.
        assertEquals(3, playlist.size());
        assertEquals(TrackType.ASSET, playlist.getItem(0).type);
        assertEquals(TrackType.URL, playlist.getItem(1).type);
        assertEquals("Remote Track", playlist.getItem(1).title);
        assertTrue(playlist.getItem(2).type.isLive());
        assertEquals("http://localhost:8765/live.mp3", playlist.getUri(2));
        // Opening throws if the asset is not at folder + "/" + uri; the stream is closed at once
        // because only its existence matters.
        app.getAssets().open(playlist.folder + "/" + playlist.getItem(0).uri).close();
        // Only the third screen's arrays make isExpandable true; the second screen's tracks need
        // no expansion.
        assertFalse(Playlist.isExpandable(app, R.array.Audio615366_track_types, R.array.Audio615366_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio615367_track_types, R.array.Audio615367_track_files));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(playlist.getItem(2), 0);
        // The parcel is rewound to the start; otherwise reading would begin after the written
        // item.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameItem(playlist.getItem(2)));
    }

    @Test
    public void aFeedEntryExpandsIntoItsEpisodesAndAnUnreadableOneGivesNoPlaylist() {
        Playlist playlist = feedAndAsset().build();

        // The feed's item without an enclosure is skipped, so 1 asset + 2 episodes.
        assertEquals(3, playlist.size());
        AudioItem one = playlist.getItem(1);
        assertEquals(TrackType.URL, one.type);
        assertEquals("http://x/1.mp3", one.uri);
        // Title, description, artist, album and year traced from FEED: "One", "<b>first</b>",
        // "Host", "Cast" and 2024.
        assertEquals("One <b>first</b> Host Cast 2024", one.title + " " + one.description + " " + one.artist + " " + one.album + " " + one.year);
        assertEquals("Two", playlist.getItem(2).title);
        // A feed entry whose URL is not served makes build return null rather than a partial
        // playlist.
        assertNull(feedAndAsset().addTracks(new String[] {server.url("/gone.xml")}, new String[] {"Gone"},
                new String[] {""}, new String[] {"PODCAST"}).build());

        PlaylistBuilder cancelled = new PlaylistBuilder("owner", "Title");
        // The handler cancels the builder while the feed request is still being answered, then
        // fails it.
        server.handle("/cancel.xml", exchange -> {
            cancelled.cancel();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        cancelled.addTracks(new String[] {server.url("/cancel.xml"), "b.mp3"}, new String[] {"", ""},
                new String[] {"", ""}, new String[] {"PODCAST", "ASSET"});
        assertTrue(cancelled.isCancelled());
        // After the cancel, the asset b.mp3 that follows the feed entry is not added, and build
        // gives an empty playlist rather than null.
        assertEquals(0, cancelled.build().size());
    }

    @Test
    public void aSavedPlaylistOpensAgainEqualWithItsTimestamp() throws Exception {
        PlaylistBuilder builder = feedAndAsset();
        // Path, link, both modes and the current index are set so the round trip covers more than
        // the tracks.
        builder.path = "folder";
        builder.link = "http://example.com/";
        builder.repeatMode = RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.build();
        saved.setCurrentIndex(2);
        PlaylistLoader saver = new PlaylistLoader(saved);
        saver.save(app, "saved.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.open(app, "saved.json");
        Playlist opened = loader.createPlaylist(app);
        assertTrue(opened.contentEquals(saved));
        assertNotEquals(0, loader.timestamp);
        // The loader reads back the same timestamp the saver wrote, and it is not zero.
        assertEquals(saver.timestamp, loader.timestamp);
        // indexOf finds an item taken from the saved playlist in the reopened one, at the same
        // position.
        assertEquals(1, opened.indexOf(saved.getItem(1)));
    }

    @Test
    public void openingAMissingOrUnreadableFileThrows() throws Exception {
        // A missing file raises FileNotFoundException itself.
        assertThrows(FileNotFoundException.class, () -> new PlaylistLoader().open(app, "missing.json"));
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            // JSON cut off after an open array, so parsing fails.
            out.write("{\"items\": [".getBytes());
        }
        PlaylistLoader loader = new PlaylistLoader();
        IOException error = assertThrows(IOException.class, () -> loader.open(app, "broken.json"));
        // A parse failure surfaces as another IOException, and the loader flags it through
        // hasError.
        assertFalse(error instanceof FileNotFoundException);
        assertTrue(loader.hasError());
    }

    @Test
    public void repeatModesDecideWhereNextAndPreviousGo() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // At the last of 3 tracks, before any repeat mode is set, an automatic advance returns
        // false and leaves the index at 2.
        assertFalse(playlist.moveToNext(AdvanceTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track on an automatic advance: true, index still 2.
        assertTrue(playlist.moveToNext(AdvanceTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual advance under ONE_TRACK leaves the track and wraps from 2 to 0.
        playlist.moveToNext(AdvanceTrigger.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes back to 0.
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveToNext(AdvanceTrigger.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.OFF;
        // With repeat OFF, previous at index 0 returns false and stays put.
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflingKeepsTheCurrentTrackAndThenPlaysEachOtherOnce() {
        Playlist playlist = tracks(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the playing track current at index 3.
        playlist.shuffle();
        assertEquals(3, playlist.getCurrentIndex());

        Set<Integer> played = new HashSet<>();
        // Manual advances visit each of the other five tracks once, then return false.
        while (playlist.moveToNext(AdvanceTrigger.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        assertFalse(played.contains(3));

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL mode, next from 4 goes to 5 whatever the earlier shuffle order was.
        playlist.setCurrentIndex(4);
        playlist.moveToNext(AdvanceTrigger.MANUAL);
        assertEquals(5, playlist.getCurrentIndex());
    }
}
