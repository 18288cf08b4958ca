/*
 * Callback that receives the TrackInfo result for one item: it removes dialog 3, clears the active
 * task and pending item, fills the outer info fields from the item and the info, resets scrolling
 * and shows dialog 2.
 */
package com.soldario.announcermobilelegendsmp3;

final class Audio412145_TrackTagsCallback implements DialogCallback {
    final Audio412145 outer;
    final AudioItem item;

    Audio412145_TrackTagsCallback(Audio412145 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.activeTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
