/*
 * Holds an ordered list of AudioItems with a cursor and with shuffle and repeat modes. The list is
 * built from resource arrays and RSS feeds, and can be saved to JSON and read back.
 * PlaylistBuilder collects items, fetching feed episodes over HTTP when asked, and build() copies
 * them into a Playlist. The order list maps play positions to item indexes under SHUFFLE:
 * moveToNext and moveToPrevious step through positions and convert back, so currentIndex names an
 * item index, not a position. PlaylistLoader writes every field except playerState to a private
 * file and reads it back, tracking progress in a LoadMode that a cancel freezes.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    // MANUAL: the user skips; AUTOMATIC: the track has ended.
    public enum AdvanceTrigger { MANUAL, AUTOMATIC }

    private static final String TAG = "Playlist";

    /**
     * When built through PlaylistBuilder(Context), this is the owning screen's class name.
     */
    public final String id;
    public final String title;
    public final String folder;
    /**
     * Setting SHUFFLE here does not reorder anything. order keeps its current permutation until
     * shuffle() runs, so a fresh playlist switched to SHUFFLE still plays in item order.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Shown by PlaylistAdapter on the current row; nothing in this class changes it from its
     * default.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String imageUrl;
    public String author;
    public String link;

    /**
     * Owned by this playlist: build() passes in a copy, and open() passes in its own new list.
     */
    private final List<AudioItem> items;
    // The play order under SHUFFLE: item indexes.
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    private Playlist(String id, String title, String folder, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.items = items;
        // Identity order: with 3 items, order is [0, 1, 2].
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when any of the first min(types, files) entries names a TrackType whose isExpandable()
     * holds. A type string that is not a TrackType constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public static void logState() {
        Log.d(TAG, "comparing the service's playlist with the screen's");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameItem rather than equals, and the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first item
            // that has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check stops a lookup of -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    // The current track leads the new order, so that all the others follow it.
    public void shuffle() {
        // Shuffles all of order in place, including the current track.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove() take out the element rather than the position.
            // Example: with order [2, 0, 1] and currentIndex 0, the result is [0, 2, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private int positionOf(int index) {
        // Under SEQUENTIAL the position is the index itself; under SHUFFLE it is looked up in
        // order. In both modes a currentIndex of -1 gives -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // Under SHUFFLE the position must lie in 0..order.size()-1, or order.get throws.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    // Returns false when there is no track to move to.
    public boolean moveToNext(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // When a track ends under ONE_TRACK, the cursor stays where it is and true tells the
        // caller to play the same track again. A manual skip moves on as usual.
        if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track, positionOf gives -1, so play starts at position 0. Example:
        // SEQUENTIAL, 3 items, currentIndex 2 gives position 3, which is past the end, so OFF
        // returns false and ONE_TRACK or ALL_TRACKS wraps to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // indexAt converts the play position back into an item index.
        currentIndex = indexAt(position);
        return true;
    }

    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track the position becomes -2, so OFF returns false and either repeat
        // mode lands on the last position. ONE_TRACK does not hold the cursor here.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    public boolean hasSameId(Playlist other) {
        // Null ids on both sides count as the same id.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the play order first, then the items one by one with isSameItem; modes and the
        // cursor are left to contentEquals.
        if (other == null || !order.equals(other.order) || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean contentEquals(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Compares every field except playerState, with items compared through isSameItem.
        return hasSameId(other) && TextUtils.equals(title, other.title) && TextUtils.equals(folder, other.folder)
                && shuffleMode == other.shuffleMode && repeatMode == other.repeatMode && currentIndex == other.currentIndex
                && TextUtils.equals(description, other.description) && TextUtils.equals(imageUrl, other.imageUrl)
                && TextUtils.equals(author, other.author) && TextUtils.equals(link, other.link) && hasSameOrder(other);
    }

    public static class PlaylistBuilder {
        /**
         * RSS element names whose text is kept. The first occurrence of each wins, counted
         * separately for each item and for the channel.
         */
        private static final List<String> FEED_TEXTS = Arrays.asList("title", "description", "author", "pubDate");
        /**
         * A standalone run of exactly four digits; the first one found in pubDate becomes the
         * item's year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        // The playlist's asset folder.
        public String path;
        // The screen that owns the playlist: the playlist's id.
        public String ownerClass;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public String link;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loop in add(). Every
         * write goes through the synchronized cancel() or advance().
         */
        private volatile PlaylistLoader.LoadMode mode = PlaylistLoader.LoadMode.PENDING;

        public PlaylistBuilder(Context context) {
            // The id is the context's class name; the title is the activity's title as text, or
            // null when the context is not an Activity.
            this(context.getClass().getName(), context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistBuilder(String id, String title) {
            this.ownerClass = id;
            this.title = title;
        }

        public boolean isPending() {
            return mode == PlaylistLoader.LoadMode.PENDING;
        }

        public boolean isRunning() {
            return mode == PlaylistLoader.LoadMode.RUNNING;
        }

        public boolean isCancelled() {
            return mode == PlaylistLoader.LoadMode.CANCELLED;
        }

        public synchronized void cancel() {
            // May be called from another thread while add() runs. The mode stays CANCELLED from
            // then on, because advance never replaces it.
            mode = PlaylistLoader.LoadMode.CANCELLED;
        }

        // A cancel stays a cancel: it can't come between the check and the write.
        private synchronized void advance(PlaylistLoader.LoadMode next) {
            if (!isCancelled()) {
                mode = next;
            }
        }

        // One item per entry of the screen's four parallel arrays.
        public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The four arrays must line up index by index. With expand false, feed entries stay
            // single items and no network access happens.
            return add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
        }

        // As withTracks, but each feed entry becomes the feed's episodes.
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Expandable entries are fetched over the network here, so call this off the main
            // thread, since Android forbids network access there.
            return add(files, titles, descriptions, types, true);
        }

        private PlaylistBuilder add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // Any mode except CANCELLED becomes RUNNING.
            advance(PlaylistLoader.LoadMode.RUNNING);
            // The loop runs over files.length, so a shorter titles, descriptions or types array
            // throws ArrayIndexOutOfBoundsException. A cancel stops the loop before the next
            // entry.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                // An entry becomes one item as it stands unless expansion is on and its type is
                // expandable.
                if (!expand || !type.isExpandable()) {
                    items.add(new AudioItem(type, files[i], titles[i], descriptions[i], null, null, null));
                } else if (!addFeed(files[i])) {
                    // A failed feed sets ERROR, but the loop goes on with the remaining entries;
                    // build() then returns null.
                    advance(PlaylistLoader.LoadMode.ERROR);
                }
            }
            // Only a run that met no error and no cancel ends in DONE.
            if (isRunning()) {
                advance(PlaylistLoader.LoadMode.DONE);
            }
            // Returns this even after an error or a cancel, so callers must check the mode or the
            // result of build().
            return this;
        }

        // Adds one item per RSS item with an enclosure; false when the feed can't be read.
        private boolean addFeed(String url) {
            HttpURLConnection connection = null;
            try {
                // Asks for RSS or XML, allowing 15 s to connect and 30 s to read. A non-2xx status
                // throws and counts as a failed feed.
                connection = DownloadHelper.openConnection(url, "application/rss+xml, application/xml, text/xml", null, 15000, 30000);
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the encoding from the document itself.
                parser.setInput(connection.getInputStream(), null);
                List<AudioItem> episodes = new ArrayList<>();
                Map<String, String> channel = new HashMap<>();
                // Null outside an item element, so text read there goes to the channel, whose
                // title later becomes each episode's album.
                Map<String, String> episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new HashMap<>();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && episode != null) {
                        // Stored under the key enclosure with the url attribute as its value; a
                        // later enclosure in the same item replaces it.
                        episode.put(name, parser.getAttributeValue(null, "url"));
                    } else if (event == XmlPullParser.START_TAG && FEED_TEXTS.contains(name)) {
                        Map<String, String> texts = episode != null ? episode : channel;
                        // nextText moves the parser on to the element's end tag. A later element
                        // with the same name in the same scope is still read, but its text is
                        // dropped.
                        String text = parser.nextText().trim();
                        if (!texts.containsKey(name)) {
                            texts.put(name, text);
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && episode != null) {
                        // Items with no enclosure URL are dropped. The author falls back to the
                        // channel's author. A missing pubDate becomes the text "null" through
                        // String.valueOf, which holds no digits, so the year is null.
                        if (episode.get("enclosure") != null) {
                            String author = episode.containsKey("author") ? episode.get("author") : channel.get("author");
                            Matcher year = YEAR.matcher(String.valueOf(episode.get("pubDate")));
                            episodes.add(new AudioItem(AudioItem.TrackType.URL, episode.get("enclosure"), episode.get("title"),
                                    episode.get("description"), author, channel.get("title"), year.find() ? year.group() : null));
                        }
                        episode = null;
                    }
                }
                // Episodes are added only once the whole feed has parsed, so a feed that fails
                // partway adds none of them.
                items.addAll(episodes);
                return true;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // No playlist when a feed couldn't be read.
        public Playlist build() {
            if (mode == PlaylistLoader.LoadMode.ERROR) {
                return null;
            }
            // Copying the items lets the builder keep adding without touching this playlist.
            Playlist playlist = new Playlist(ownerClass, title, path, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            // At this point there is no current track, so the whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    // Saves a playlist as JSON in the app's files dir, and reads it back.
    public static class PlaylistLoader {
        public enum LoadMode { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Set to CANCELLED from outside to stop open(); advance() leaves CANCELLED in place.
         */
        public volatile LoadMode loadMode = LoadMode.PENDING;
        // When the playlist was saved (ms).
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return loadMode == LoadMode.PENDING;
        }

        public boolean isRunning() {
            return loadMode == LoadMode.RUNNING;
        }

        public boolean isCancelled() {
            return loadMode == LoadMode.CANCELLED;
        }

        public boolean hasError() {
            return loadMode == LoadMode.ERROR;
        }

        private void advance(LoadMode next) {
            if (loadMode != LoadMode.CANCELLED) {
                loadMode = next;
            }
        }

        public Playlist createPlaylist(Context context) {
            // The playlist given to the constructor or read by open(), or null when neither has
            // happened.
            return playlist;
        }

        // Throws FileNotFoundException when there is no such file.
        public void open(Context context, String filename) throws IOException {
            // Reads the whole file into memory, then decodes it as UTF-8, the encoding that save()
            // writes.
            advance(LoadMode.RUNNING);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                // A cancel stops the item loop, and the method returns with playlist unchanged and
                // the mode still CANCELLED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Null JSON values come back as null fields through string(). The type must
                    // name a TrackType constant, otherwise valueOf throws and the error is
                    // reported as IOException.
                    items.add(new AudioItem(AudioItem.TrackType.valueOf(item.getString("type")), string(item, "uri"),
                            string(item, "title"), string(item, "description"), string(item, "artist"),
                            string(item, "album"), string(item, "year")));
                }
                if (isCancelled()) {
                    return;
                }
                Playlist read = new Playlist(string(json, "id"), string(json, "title"), string(json, "folder"), items);
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.description = string(json, "description");
                read.imageUrl = string(json, "imageUrl");
                read.author = string(json, "author");
                read.link = string(json, "link");
                JSONArray order = json.getJSONArray("order");
                // The saved order replaces the identity order the constructor built, restoring the
                // shuffle exactly as it was saved.
                read.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    read.order.add(order.getInt(i));
                }
                // setCurrentIndex turns a saved -1, or an index past the items, into -1.
                read.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                // The playlist field is replaced only after the whole file has parsed; a failure
                // keeps the previous playlist.
                playlist = read;
                advance(LoadMode.DONE);
            } catch (IOException e) {
                advance(LoadMode.ERROR);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                advance(LoadMode.ERROR);
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            advance(LoadMode.RUNNING);
            // Taken before writing, so it marks the start of the save; open() reads it back into
            // timestamp.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put removes a key whose value is null, and open() reads the
                    // missing key back as null through isNull.
                    items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("order", new JSONArray(playlist.order)).put("timestamp", timestamp)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("link", playlist.link).put("items", items);
                // MODE_PRIVATE replaces any earlier file with this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                advance(LoadMode.DONE);
            } catch (IOException e) {
                advance(LoadMode.ERROR);
                throw e;
            } catch (JSONException e) {
                advance(LoadMode.ERROR);
                throw new IOException(e);
            }
        }

        private static String string(JSONObject json, String name) throws JSONException {
            // isNull holds for a missing key as well as for JSON null, so both give null rather
            // than the text "null".
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
