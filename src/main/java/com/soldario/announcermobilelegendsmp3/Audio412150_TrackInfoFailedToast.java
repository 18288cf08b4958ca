package com.soldario.announcermobilelegendsmp3;

import android.widget.Toast;

/**
 * This class implements a runnable that closes the progress dialog and
 * tells the user that the track info could not be retrieved.
 */
final class Audio412150_TrackInfoFailedToast implements Runnable {
    final Audio412150 outer;

    Audio412150_TrackInfoFailedToast(Audio412150 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast, the same dialog the success paths remove.
        this.outer.removeDialog(3);
        // A long toast, since this runnable opens no info dialog and the toast is the only report
        // of the failure.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
