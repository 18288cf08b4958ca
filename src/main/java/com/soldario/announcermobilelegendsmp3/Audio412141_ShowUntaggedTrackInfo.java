package com.soldario.announcermobilelegendsmp3;

/**
 * Shows the info dialog for an item whose tags were missing, using only the item's title and
 * description.
 */
final class Audio412141_ShowUntaggedTrackInfo implements Runnable {
    final Audio412141 outer;
    final AudioItem audioItem;

    Audio412141_ShowUntaggedTrackInfo(final Audio412141 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Path with no track info: the title and description come from the item and all other
        // fields are blanked.
        this.outer.removeDialog(3);
        // The lookup is over, so nothing is left pending for this item.
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        // The dialog opens at the top, not at the scroll position of the previous item.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
