/*
 * Receives the tag lookup result for one audio item and copies it into the outer Audio412141's
 * track-info fields, then shows the info dialog. The title and description always come from the
 * item itself. Artist, album and year come from the result and are blanked when it is null,
 * matching the untagged path. The Shoutcast field is always blank.
 */
package com.soldario.announcermobilelegendsmp3;

final class Audio412141_TrackTagsCallback implements DialogCallback {
    final Audio412141 outer;
    final AudioItem audioItem;

    Audio412141_TrackTagsCallback(final Audio412141 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and clears pendingTask and pendingTrackItem first, so the finished
        // lookup is no longer held when dialog 2 opens.
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.trackInfoScrollY = 0;
        // showDialog(2) runs last, after every field it may read has been set and trackInfoScrollY
        // has been reset to 0.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
