package com.soldario.announcermobilelegendsmp3;

/**
 * This class implements a callback that receives the load result for an item,
 * or the error that kept it from loading.
 */
final class Audio412150_StreamStatusCallback implements StreamStatusTask.Callback {
    final Audio412150 outer;
    final AudioItem item;

    Audio412150_StreamStatusCallback(Audio412150 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        // Passed on with the item the lookup was started for, whether the result is empty or not.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // only a cancelled or failed lookup is remembered
        if (code != StreamStatusTask.ERROR_CANCELLED && code != StreamStatusTask.ERROR_FAILED) {
            return;
        }
        this.outer.lastFailedStreamUrl = url;
    }
}
