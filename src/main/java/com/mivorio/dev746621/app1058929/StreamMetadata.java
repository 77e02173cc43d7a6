/*
 * Holds the seven values of a SHOUTcast status page in immutable fields; the song title is read
 * through getSongTitle. StreamInfoTask builds one for each successful lookup and hands out the
 * empty instance after a failure.
 */
package com.mivorio.dev746621.app1058929;

// A SHOUTcast server's status: the values of its 7.html page.
final class StreamMetadata {
    /**
     * One shared instance with zero counts and an empty title, reached through empty().
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
