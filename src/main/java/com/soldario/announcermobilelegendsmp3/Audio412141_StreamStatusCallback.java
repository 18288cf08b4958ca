package com.soldario.announcermobilelegendsmp3;

/**
 * Stream-status callback for one audio item. A result is forwarded to the activity together with
 * that item.
 */
final class Audio412141_StreamStatusCallback implements StreamStatusTask.Callback {
    final Audio412141 outer;
    final AudioItem audioItem;

    Audio412141_StreamStatusCallback(final Audio412141 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final LoadResult mediaResult) {
        // Every result, empty or not, is passed on together with the item the lookup was started
        // for.
        this.outer.showTrackInfo(this.audioItem, mediaResult);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only a cancelled or failed lookup stores the address; any other code is ignored.
        if (code == StreamStatusTask.ERROR_CANCELLED || code == StreamStatusTask.ERROR_FAILED) {
            this.outer.lastFailedStreamUrl = url;
        }
    }
}
