package com.soldario.announcermobilelegendsmp3;

/**
 * This class implements a runnable that shows the track info dialog
 * with only the item's own title and description.
 */
final class Audio412150_ShowUntaggedTrackInfo implements Runnable {
    final Audio412150 outer;
    final AudioItem playItem;

    Audio412150_ShowUntaggedTrackInfo(Audio412150 outer, AudioItem audioItem) {
        this.outer = outer;
        playItem = audioItem;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        // The lookup is finished, so the task and the item it was for are cleared before the
        // dialog opens.
        outer.currentTask = null;
        outer.pendingItem = null;

        // Every field is overwritten before showDialog, so the dialog never shows leftovers from a
        // previous item.
        outer.trackInfoTitle = playItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = playItem.description;
        // Opens at the top, not at the scroll position of the previous item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;

        outer.showDialog(2); // display track info
    }
}
