/*
 * Tests how track information is produced: StreamInfoTask reading a stream server's status page,
 * AssetInfoTask and RemoteInfoTask reading tags from an asset file and its HTTP copy, and
 * TrackTags.read on ID3v2.4, ID3v1 and untagged byte streams built in the test. The listeners
 * store each result in a field and append each failure to errors as "url code". finish waits for a
 * task's background work and then idles the main looper so the listener is called before the
 * assertions.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String TRACK = "Audio615365/playlist_1058929_746621_615365/first_light.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final LoopbackServer server = new LoopbackServer();
    /**
     * Entries read "<url> <code>" in the order the failures arrive.
     */
    private final List<String> errors = new ArrayList<>();
    private StreamMetadata metadata;
    private TrackTags tags;

    public TrackInfoTest() throws IOException {
    }

    @After
    public void tearDown() {
        server.close();
    }

    private final StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
        @Override
        public void onStreamInfo(StreamMetadata streamMetadata) {
            metadata = streamMetadata;
        }

        @Override
        public void onError(String url, int code) {
            errors.add(url + " " + code);
        }
    };

    private final TrackTagsListener tagsListener = new TrackTagsListener() {
        @Override
        public void onTrackTags(TrackTags trackTags) {
            tags = trackTags;
        }
    };

    // Waits for the task's background work, then delivers its result on the main looper.
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get throws TimeoutException if the background work takes longer than 10 s.
        task.get(10, TimeUnit.SECONDS);
        // Results are posted to the main looper and reach the listener only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whatever the listener stored last.
     */
    private StreamMetadata streamInfo(String url) throws Exception {
        finish(new StreamInfoTask(streamListener).execute(url));
        return metadata;
    }

    private static void assertTags(TrackTags tags, String... expected) {
        assertArrayEquals(expected, new String[] {tags.title, tags.artist, tags.album, tags.year});
    }

    @Test
    public void streamInfoComesFromTheServersStatusPage() throws Exception {
        // The status page is served at /7.html while the stream URL asks for /live.mp3. The first
        // six comma-separated fields fill the six counters in order; the rest is the song title,
        // commas kept and &amp; decoded.
        server.serve("/7.html", "text/html", "<html><body>3,1,12,100,7,32,Quiet Hour, Part 2 &amp; 3</body></html>".getBytes());
        StreamMetadata info = streamInfo(server.url("/live.mp3"));
        assertEquals(Arrays.asList(3, 1, 12, 100, 7, 32), Arrays.asList(info.currentListeners, info.streamStatus,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Quiet Hour, Part 2 & 3", info.getSongTitle());
        assertEquals(new ArrayList<String>(), errors);

        String url;
        try (LoopbackServer withoutPage = new LoopbackServer()) {
            url = withoutPage.url("/live.mp3");
            // A server that does not have the page gives the shared empty metadata and code -1.
            assertSame(StreamMetadata.empty(), streamInfo(url));
        }
        // Once that server is closed, the same URL gives empty metadata again, now with code -2.
        assertSame(StreamMetadata.empty(), streamInfo(url));
        assertEquals(Arrays.asList(url + " -1", url + " -2"), errors);
    }

    @Test
    public void anUnparsablePageAndABadUrlReportTheirCodes() throws Exception {
        server.serve("/7.html", "text/html", "<html><body>Server busy</body></html>".getBytes());
        // A page whose body does not split into the expected fields also gives -1.
        assertSame(StreamMetadata.empty(), streamInfo(server.url("/live.mp3")));
        // A string that is not a URL gives code -3.
        assertSame(StreamMetadata.empty(), streamInfo("not a url"));
        assertEquals(Arrays.asList(server.url("/live.mp3") + " -1", "not a url -3"), errors);
    }

    @Test
    public void anAssetTrackAndItsRemoteCopyGiveTheirTags() throws Exception {
        // openFd gives the asset's descriptor, which needs the asset to be stored uncompressed.
        finish(new AssetInfoTask(tagsListener).execute(app.getAssets().openFd(TRACK)));
        assertTags(tags, "First Light", "The Quiet Quartet", "Silent Mornings", "2019");

        tags = null;
        try (InputStream in = app.getAssets().open(TRACK)) {
            // The asset's own bytes served over HTTP, so both tasks must read the same four tags.
            server.serve("/first_light.mp3", "audio/mpeg", in.readAllBytes());
        }
        finish(new RemoteInfoTask(tagsListener).execute(server.url("/first_light.mp3")));
        assertTags(tags, "First Light", "The Quiet Quartet", "Silent Mornings", "2019");
    }

    /**
     * Casts each int to a byte, so characters such as 'I' and computed sizes can be mixed in one
     * call.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    /**
     * Writes one ID3v2.4 frame: a 4-character ID, a synchsafe size of 7 bits per byte, two zero
     * flag bytes, then the encoding byte, which the size counts. For the 150-byte album, size 151
     * = 1*128 + 23 gives 0, 0, 1, 23.
     */
    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) throws IOException {
        int size = text.length + 1;
        out.write(id.getBytes("ISO-8859-1"));
        out.write(bytes(size >> 21 & 0x7f, size >> 14 & 0x7f, size >> 7 & 0x7f, size & 0x7f, 0, 0, encoding));
        out.write(text);
    }

    @Test
    public void tagsOfAnId3v24TagAnId3v1TagAndAnUntaggedFile() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String album = "a".repeat(150);
        // Encoding 0 is ISO-8859-1; the 150-character album must come back whole.
        frame(frames, "TALB", 0, album.getBytes("ISO-8859-1"));
        // Encoding 1 is UTF-16; Java's "UTF-16" writes a byte order mark, and the trailing \0 ends
        // the text.
        frame(frames, "TIT2", 1, "Über\0".getBytes("UTF-16"));
        // Encoding 3 is UTF-8; only the year of the TDRC date is kept.
        frame(frames, "TDRC", 3, "2021-06-01".getBytes("UTF-8"));
        // Zero padding after the frames, counted in the tag size.
        frames.write(new byte[20]);
        int size = frames.size();
        ByteArrayOutputStream v24 = new ByteArrayOutputStream();
        // "ID3", version 4.0, no flags, then the synchsafe size of frames plus padding.
        v24.write(bytes('I', 'D', '3', 4, 0, 0, size >> 21 & 0x7f, size >> 14 & 0x7f, size >> 7 & 0x7f, size & 0x7f));
        frames.writeTo(v24);
        v24.write(new byte[500]);
        // No artist frame is written, so artist is an empty string.
        assertTags(TrackTags.read(new ByteArrayInputStream(v24.toByteArray())), "Über", "", album, "2021");

        // An ID3v1 tag occupies the last 128 bytes: offset 9000 in a 9128-byte array.
        byte[] v1 = new byte[9000 + 128];
        // "TAG", then title, artist and album padded to 30 characters each, then the 4-character
        // year; the rest of the 128 bytes stays zero.
        byte[] tag = ("TAG" + String.format("%-30s%-30s%-30s%s", "Old Song", "Old Band", "Old Album", "1999")).getBytes("ISO-8859-1");
        System.arraycopy(tag, 0, v1, 9000, tag.length);
        assertTags(TrackTags.read(new ByteArrayInputStream(v1)), "Old Song", "Old Band", "Old Album", "1999");

        // 9000 zero bytes carry neither tag, so all four fields come back empty.
        assertTags(TrackTags.read(new ByteArrayInputStream(new byte[9000])), "", "", "", "");
    }
}
