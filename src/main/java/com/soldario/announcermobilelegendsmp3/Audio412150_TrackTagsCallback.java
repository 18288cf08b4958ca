/*
 * Turns a tag lookup result into the info dialog of Audio412150: it removes the progress dialog
 * (id 3), clears the pending task and item, fills the info fields from the item and its tags, and
 * shows dialog 2.
 */
package com.soldario.announcermobilelegendsmp3;

/**
 * This class is a callback that fills in the track info of an item
 * and shows the track info dialog.
 */
final class Audio412150_TrackTagsCallback implements DialogCallback {
    final Audio412150 outer;
    final AudioItem playItem;

    Audio412150_TrackTagsCallback(Audio412150 outer, AudioItem playItem) {
        this.outer = outer;
        this.playItem = playItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.currentTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = playItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo == null) {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        } else {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        // Tags carry no stream status, so that text is cleared.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = playItem.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
