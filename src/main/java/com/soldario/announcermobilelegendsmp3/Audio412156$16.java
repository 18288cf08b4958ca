package com.soldario.announcermobilelegendsmp3;

final class Audio412156$16 implements PlaylistListenerHost.Callback {
	final Audio412156 owner;
	final AudioItem item;
	
	Audio412156$16(Audio412156 outerInstance, AudioItem item) {
		super();
		owner = outerInstance;
		this.item = item;
	}//

	@Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfo(item, result);
	}//onResult(LoadResult)

	@Override
	public final void onError(String url, int I_DONT_CARE) {
		// only cancelled (-3) and error (-1) results are remembered
		if ((I_DONT_CARE == -3) || (I_DONT_CARE == -1)) {
			owner.lastBadHtml = url;
		}//if
	}//onError(String,int)
}//Audio412156$16
