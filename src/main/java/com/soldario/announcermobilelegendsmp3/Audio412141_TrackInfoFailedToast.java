/*
 * Posted when a track-info lookup fails: it removes the activity's progress dialog (id 3), then
 * shows a long toast saying the track info could not be got.
 */
package com.soldario.announcermobilelegendsmp3;

import android.widget.Toast;

final class Audio412141_TrackInfoFailedToast implements Runnable {
    final Audio412141 outer;

    Audio412141_TrackInfoFailedToast(final Audio412141 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The dialog is removed before the toast appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
