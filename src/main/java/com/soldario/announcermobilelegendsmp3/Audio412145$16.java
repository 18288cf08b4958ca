package com.soldario.announcermobilelegendsmp3;

/**
 * Passes track info lookup results back to the screen for the given item.
 */
final class Audio412145$16 implements PlaylistListenerHost.Callback {
    final Audio412145 outer;
    final AudioItem item;

    Audio412145$16(Audio412145 ui, AudioItem ai) {
        outer = ui;
        item = ai;
    }

    @Override
    public final void onResult(LoadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }
}
