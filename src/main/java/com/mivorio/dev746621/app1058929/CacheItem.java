package com.mivorio.dev746621.app1058929;

// What the audio cache knows of one URI. AudioCacheMap replaces an item rather than change it,
// so a reader on another thread always sees a whole item.
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance for every empty() caller; its fields are final, so no caller can change
     * it.
     */
    private static final CacheItem EMPTY = new CacheItem("", CacheState.NONE, false, 0);

    public final String filePath;
    public final CacheState state;
    public final boolean saved;
    /**
     * Final like the others, so a new position means a new item.
     */
    final int playbackPosition;

    CacheItem(String filePath, CacheState state, boolean saved, int playbackPosition) {
        this.filePath = filePath;
        this.state = state;
        this.saved = saved;
        this.playbackPosition = playbackPosition;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
