package com.soldario.announcermobilelegendsmp3;

/**
 * Passes track info lookup results back to the screen for the given item.
 */
final class Audio412145_StreamStatusCallback implements StreamStatusTask.Callback {
    final Audio412145 outer;
    final AudioItem item;

    Audio412145_StreamStatusCallback(Audio412145 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        // Every result, empty or not, is passed on with the item the lookup was started for.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a cancelled or failed lookup keeps the address in lastFailedStreamUrl. All other
        // codes are ignored.
        switch (code) {
            case StreamStatusTask.ERROR_CANCELLED:
            case StreamStatusTask.ERROR_FAILED:
                outer.lastFailedStreamUrl = url;
                break;
        }
    }
}
