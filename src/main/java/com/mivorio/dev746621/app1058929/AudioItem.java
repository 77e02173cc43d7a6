/*
 * An immutable description of one playlist track (its kind, URI and display tags) that can travel
 * in Intents and Bundles as a Parcelable. Whether two items are the same track is decided field by
 * field through isSameItem and areSame, not through equals. The type predicates tell callers
 * whether a track is an asset, a downloadable file or something played from the network.
 */
package com.mivorio.dev746621.app1058929;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioItem implements Parcelable {

    // The constants are the strings of R.array.<screen>_track_types.
    public enum TrackType {
        ASSET, URL, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        boolean isExpandable() {
            return this == PODCAST;
        }
    }

    /**
     * A shared all-null item; with a null type, both isAsset and isStream return false.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null);

    public final TrackType type;
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(TrackType type, String uri, String title, String description, String artist, String album, String year) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // True for the same reference, including two nulls; a null against a non-null is false.
        // Example: two items built from the same seven values are the same item, although the
        // inherited equals would say no.
        return a == b || (a != null && a.isSameItem(b));
    }

    public boolean isSameItem(AudioItem other) {
        // TextUtils.equals counts two nulls as equal, so items with missing tags still match. The
        // type is compared by reference, which works because enum constants are unique.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // A remote file that the cache can download.
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    // Played from the network rather than from the app's assets.
    public boolean isStream() {
        // A null type, as in the empty item, counts as not streamed.
        return type != null && type != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR. The type travels as its constant
        // name, or as null.
        out.writeString(type != null ? type.name() : null);
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String type = in.readString();
            // Arguments are evaluated left to right, so the six strings come back in the order
            // they were written. valueOf throws for a name that TrackType lacks.
            return new AudioItem(type != null ? TrackType.valueOf(type) : null, in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
