package com.soldario.announcermobilelegendsmp3;

/**
 * Playlist callback for one audio item. A result is forwarded to the activity together with that
 * item.
 */
final class Audio412141$16 implements PlaylistListenerHost.Callback {
    final Audio412141 outer ;
    final AudioItem val$audioItem;

    Audio412141$16(final Audio412141 outer, final AudioItem val$audioItem) {
        this.outer = outer;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onResult(final LoadResult mediaResult) {
        this.outer.showTrackInfo(this.val$audioItem, mediaResult);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 store the message; any other code is ignored.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = s;
        }
    }
}
