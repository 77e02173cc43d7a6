/*
 * Parses audio tags from a stream in one pass. read looks for an ID3v2.3 or v2.4 header; if it
 * finds one, it reads only the tag block and readFrames walks its frames. Otherwise it streams the
 * whole input, keeping the last 128 bytes to look for an ID3v1 tag. A missing field stays "", so
 * the fields are never null.
 */
package com.mivorio.dev746621.app1058929;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

// An audio file's ID3 tags: the text frames of its ID3v2.3/v2.4 tag, else the ID3v1 tag at its end; "" for none.
final class TrackTags {
    /**
     * A frame's position in this list picks its field; TYER and TDRC both fill the year.
     */
    private static final List<String> FRAMES = Arrays.asList("TIT2", "TPE1", "TALB", "TYER", "TDRC");
    /**
     * Indexed by the frame's text-encoding byte.
     */
    private static final String[] ENCODINGS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

    final String title;
    final String artist;
    final String album;
    final String year;

    private TrackTags(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    static TrackTags read(InputStream in) throws IOException {
        byte[] header = new byte[10];
        int count = readFully(in, header);
        // A header shorter than 10 bytes, or an ID3 version other than 3 or 4, falls through to
        // the ID3v1 search.
        if (count == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3' && (header[3] == 3 || header[3] == 4)) {
            // The size leaves out the 10-byte header. If the stream ends early, the rest of the
            // array stays zero, which readFrames stops at as padding.
            byte[] tag = new byte[syncsafe(header, 6)];
            readFully(in, tag);
            return readFrames(tag, header[3], header[5]);
        }
        // Keeps the last 128 bytes of the file, where an ID3v1 tag stands.
        byte[] window = new byte[128 + 8192];
        // The header bytes already read count toward the tail search too.
        System.arraycopy(header, 0, window, 0, count);
        int kept = count;
        int n;
        // Each read adds at most 8192 bytes to at most 128 kept ones, so the window always has
        // room.
        while ((n = in.read(window, kept, 8192)) != -1) {
            kept += n;
            if (kept > 128) {
                // Slides the last 128 bytes to the front. A stream shorter than 128 bytes ends
                // with kept below 128 and gets empty tags.
                System.arraycopy(window, kept - 128, window, 0, 128);
                kept = 128;
            }
        }
        if (kept == 128 && window[0] == 'T' && window[1] == 'A' && window[2] == 'G')
            return new TrackTags(text(window, 3, 30, "ISO-8859-1"), text(window, 33, 30, "ISO-8859-1"),
                    text(window, 63, 30, "ISO-8859-1"), text(window, 93, 4, "ISO-8859-1"));
        return new TrackTags("", "", "", "");
    }

    private static TrackTags readFrames(byte[] tag, int version, int flags) throws IOException {
        String[] values = {"", "", "", ""};
        // With the extended-header flag, frames start after that header. v2.4 stores its size
        // syncsafe and counting the size field; v2.3 stores it without the 4 size bytes.
        int pos = (flags & 0x40) == 0 ? 0 : version == 4 ? syncsafe(tag, 0) : 4 + int32(tag, 0);
        // A zero byte where a frame id should be starts the padding, which ends the walk.
        while (pos >= 0 && pos + 10 <= tag.length && tag[pos] != 0) {
            int index = FRAMES.indexOf(new String(tag, pos, 4, "ISO-8859-1"));
            int size = version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
            int start = pos + 10;
            // A size running past the end of the tag ends the walk instead of throwing.
            if (size < 0 || size > tag.length - start)
                break;
            if (index >= 0 && size > 0) {
                int encoding = tag[start];
                // Encoding bytes outside 0 to 3 are read as ISO-8859-1. The text skips the
                // encoding byte, so a frame of size 1 gives "".
                String text = text(tag, start + 1, size - 1, ENCODINGS[encoding >= 0 && encoding < 4 ? encoding : 0]);
                // TDRC is a timestamp: its year comes first.
                values[Math.min(index, 3)] = index == 4 && text.length() > 4 ? text.substring(0, 4) : text;
            }
            // Unknown frames are skipped by their size as well.
            pos = start + size;
        }
        return new TrackTags(values[0], values[1], values[2], values[3]);
    }

    // The text up to its first NUL, trimmed.
    private static String text(byte[] bytes, int offset, int length, String charset) throws IOException {
        String text = new String(bytes, offset, length, charset);
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int n;
        // Stops at the end of the stream, so the count can be below the buffer length.
        while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) != -1)
            count += n;
        return count;
    }

    private static int syncsafe(byte[] bytes, int i) {
        // Seven bits per byte: bytes 00 00 02 01 give 2 << 7 | 1 = 257.
        return (bytes[i] & 0x7f) << 21 | (bytes[i + 1] & 0x7f) << 14 | (bytes[i + 2] & 0x7f) << 7 | bytes[i + 3] & 0x7f;
    }

    private static int int32(byte[] bytes, int i) {
        // Big-endian 32-bit value, with each byte read unsigned.
        return (bytes[i] & 0xff) << 24 | (bytes[i + 1] & 0xff) << 16 | (bytes[i + 2] & 0xff) << 8 | bytes[i + 3] & 0xff;
    }
}
