package com.soldario.announcermobilelegendsmp3;

final class Audio412156$18 implements Runnable {
	final Audio412156 owner;
	final AudioItem item;
	//
	Audio412156$18(Audio412156 outerInstance, AudioItem item) {
		super();
    	owner = outerInstance;
    	this.item = item;
	}//
	
	@Override
	public final void run() {
		// Same display as a lookup that returns no info: only the item's title and description are
		// shown.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}//run
}//Audio412156$18
