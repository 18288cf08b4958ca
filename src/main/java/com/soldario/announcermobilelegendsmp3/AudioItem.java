package com.soldario.announcermobilelegendsmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is a file name in the playlist's asset folder, or a web address.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is. The *_track_types resource arrays hold these names in lower case.
     */
    public enum TrackType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType fromToken(String token) {
            // Locale.US keeps upper-casing independent of the device language, so " live_stream "
            // gives LIVE_STREAM. An unknown token throws IllegalArgumentException.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    /**
     * The constructor always overwrites this with the value it is given.
     */
    public TrackType trackType = TrackType.ASSET;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item that matches no other.
     */
    public static AudioItem empty() {
        // A null uri means matches is false for it. Two different empty items are never the same
        // track.
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * A remote file, which can be downloaded into the cache; live streams can't.
     */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    public boolean hasShareableUri() {
        // Assets are excluded even when their uri looks like a web address.
        return !isAsset() && uri != null && isWebAddress(uri);
    }

    static boolean isWebAddress(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * The same track: the same uri.
     */
    public boolean matches(AudioItem other) {
        // Only the uri is compared; title, album and the rest are ignored.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and an item do not.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the reads in CREATOR. trackType goes by name, so reordering the
        // enum is harmless, but renaming a constant breaks parcels.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so they read uri, title, description and
            // type in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
