package com.soldario.announcermobilelegendsmp3;

/**
 * This class implements a callback that receives the load result for an item,
 * or the error that kept it from loading.
 */
final class Audio412150$16 implements PlaylistListenerHost.Callback {
    final Audio412150 outer$;
    final AudioItem item;

    Audio412150$16(Audio412150 outer$, AudioItem audioItem) {
        this.outer$ = outer$;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        outer$.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // only these two error codes are remembered
        if (error != -3 && error != -1) {
            return;
        } //END
        this.outer$.lastBad7Html = html;
    }
} //END class
