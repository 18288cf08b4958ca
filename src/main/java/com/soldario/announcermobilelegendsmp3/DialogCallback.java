package com.soldario.announcermobilelegendsmp3;

/**
 * Shows the tags read from a track.
 */
public interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
