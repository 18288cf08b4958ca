/*
 * Collects a track's artist, album and year from a MediaMetadataRetriever that the caller has
 * already pointed at the track.
 */
package com.soldario.announcermobilelegendsmp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * The tags the retriever found, or null when the track has none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Some files carry only a date tag. When it has at least four characters, its first four
        // are taken as the year.
        if (info.year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            info.year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
        }
        // Null tells TagReadTask the track was readable but had no tags.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
