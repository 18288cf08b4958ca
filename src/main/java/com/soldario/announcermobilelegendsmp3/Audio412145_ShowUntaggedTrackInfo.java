/*
 * Runnable that shows track info for one item without tag data: it removes dialog 3, clears the
 * active task and pending item, takes the title and description from the item, leaves artist,
 * album, year and Shoutcast empty, resets scrolling and shows dialog 2.
 */
package com.soldario.announcermobilelegendsmp3;

final class Audio412145_ShowUntaggedTrackInfo implements Runnable {
    final Audio412145 outer;
    final AudioItem item;

    Audio412145_ShowUntaggedTrackInfo(Audio412145 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.activeTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
