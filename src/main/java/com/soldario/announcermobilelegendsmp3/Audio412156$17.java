package com.soldario.announcermobilelegendsmp3;

final class Audio412156$17 implements DialogCallback {
    final Audio412156 owner;
    final AudioItem item;

    Audio412156$17(Audio412156 outerInstance, AudioItem item) {
        super();
        owner = outerInstance;
        this.item = item;
    }//


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 opens, and the fields are filled first so the
        // dialog shows them.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }//else
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }//onTrackInfo(TrackInfo)
}//Audio412156$17
