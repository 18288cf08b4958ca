/*
 * Runnable that removes dialog 3 from the outer Audio412145 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.soldario.announcermobilelegendsmp3;

import android.widget.Toast;

final class Audio412145_TrackInfoFailedToast implements Runnable {
    final Audio412145 outer;

    Audio412145_TrackInfoFailedToast(Audio412145 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
