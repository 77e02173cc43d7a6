/*
 * Keeps each URI's cache item (file path, state, saved flag and playback position) in a concurrent
 * map. Every setter copies the stored item with one field changed, stores the copy, and notifies
 * the status callback only when that field's value differed. A URI that has no entry reads as
 * CacheItem.empty() instead of null. merge folds another map into this one, deleting files it
 * supersedes. generatePath picks a file name that is still free in the public Podcasts folder. The
 * items are saved to and loaded from a binary file in the app's private files dir.
 */
package com.mivorio.dev746621.app1058929;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The audio cache's items by URI. Changes are serialized and replace whole items, so the
// background services can read and save a map while the main thread changes it.
public class AudioCacheMap {

    /**
     * Told about each file that merge deletes, along with what File.delete returned.
     */
    public interface DeleteCallback {
        void onDelete(String fromUri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Both callbacks are volatile so that a value set on one thread is seen by the setters and
     * merges on another; each use reads the field once into a local.
     */
    public volatile DeleteCallback deleteCallback;
    public volatile CacheServiceHandle.StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Unlike getItem, this is true only when an entry is actually stored for the URI.
     */
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    public boolean isCached(String fromUri) {
        return getItem(fromUri).saved;
    }

    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    /**
     * All setters and merge hold the same lock, so two read-copy-put steps cannot interleave and
     * lose one change.
     */
    public synchronized void setState(String fromUri, CacheItem.CacheState state) {
        CacheItem item = getItem(fromUri);
        put(fromUri, new CacheItem(item.filePath, state, item.saved, item.playbackPosition), item.state != state);
    }

    public synchronized void setSaved(String fromUri, boolean saved) {
        CacheItem item = getItem(fromUri);
        put(fromUri, new CacheItem(item.filePath, item.state, saved, item.playbackPosition), item.saved != saved);
    }

    public synchronized void setPath(String fromUri, String path) {
        CacheItem item = getItem(fromUri);
        // Example: changing the path from x.mp3 to 1_x.mp3 notifies the callback; setting x.mp3
        // again stores an equal copy without notifying.
        put(fromUri, new CacheItem(path, item.state, item.saved, item.playbackPosition), !item.filePath.equals(path));
    }

    // Remembers where the playback of the URI is to go on
    public synchronized void setPlaybackPosition(String fromUri, int playbackPosition) {
        CacheItem item = getItem(fromUri);
        put(fromUri, new CacheItem(item.filePath, item.state, item.saved, playbackPosition), item.playbackPosition != playbackPosition);
    }

    /**
     * Callers already hold the lock. The callback is read once so it cannot turn null between the
     * test and the call, and it is always passed the new item's state, even when a different field
     * changed.
     */
    private void put(String fromUri, CacheItem item, boolean changed) {
        items.put(fromUri, item);
        CacheServiceHandle.StatusCallback callback = statusCallback;
        if (changed && callback != null) callback.onStatus(fromUri, item.state);
    }

    public String getDirectory() {
        // This is the shared Podcasts folder on external storage, not the app-private files dir
        // that the map file uses.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    // A path in the directory, named after the URI's file, that no file and no other item has
    public synchronized String generatePath(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        File file = new File(getDirectory(), name);
        // The base name is computed once, so prefixes do not stack. Example: if song.mp3 exists on
        // disk and 1_song.mp3 belongs to an item, n reaches 2 and the result is 2_song.mp3. The
        // path is not reserved until some item stores it.
        for (int n = 1; file.exists() || isUsed(file.getPath()); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(path)) return true;
        }
        return false;
    }

    // Takes the other map's items. A saved item is not given up for an unsaved one, and when both
    // are saved under different paths, this map's file is deleted.
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = getItem(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Case mine saved, theirs not: mine is kept. Case mine unsaved or absent: theirs
            // replaces it below.
            if (mine.saved && !theirs.saved) continue;
            // Reached only when both items are saved; with equal paths theirs replaces mine and no
            // file is deleted.
            if (mine.saved && !mine.filePath.equals(theirs.filePath)) {
                boolean success = new File(mine.filePath).delete();
                DeleteCallback callback = deleteCallback;
                // The callback hears of the delete even when it failed.
                if (callback != null) callback.onDelete(entry.getKey(), mine.filePath, success);
            }
            // Every item taken from the other map notifies the callback, even if it equals the old
            // one.
            put(entry.getKey(), theirs, true);
        }
    }

    // Reads the items of the file in the app's files dir; FileNotFoundException when there is none
    public void loadFromFile(Context context, String filename, DownloadTask task) throws IOException {
        // Reads the format that saveToFile writes: an int count, then for each item the URI, path
        // and state name as modified UTF-8, the saved flag and the position. Items go straight
        // into the map, so the status callback is not told about them.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Cancellation is checked before each item. A cancelled load returns normally with the
            // items read so far, and a file cut short fails with EOFException.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String fromUri = in.readUTF();
                items.put(fromUri, new CacheItem(in.readUTF(), CacheItem.CacheState.valueOf(in.readUTF()), in.readBoolean(), in.readInt()));
            }
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for a state name the enum lacks; rethrowing
            // it as IOException gives callers one error type to handle.
            throw new IOException(filename + ": unknown cache state", e);
        }
    }

    public void saveToFile(Context context, String filename, DownloadTask task) throws IOException {
        // Copying the items first keeps the written count equal to the number of entries, even
        // while the main thread keeps changing the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // A cancel seen here leaves the old file untouched; once writing has started it runs to
        // the end.
        if (task.isCancelled()) return;
        // MODE_PRIVATE replaces any earlier file of that name in the app's files dir.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.saved);
                out.writeInt(item.playbackPosition);
            }
        }
    }
}
