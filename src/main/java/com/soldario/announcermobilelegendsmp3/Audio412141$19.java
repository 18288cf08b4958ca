package com.soldario.announcermobilelegendsmp3;

import android.widget.Toast;

final class Audio412141$19 implements Runnable {
    final Audio412141 outer;

    Audio412141$19(final Audio412141 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The dialog is removed before the toast appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
