package com.soldario.announcermobilelegendsmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    public BlinkTimer(final Runnable runnable) {
        blink = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Reposts itself after each run, so the runnable repeats every INTERVAL_MILLIS
                // until stop removes the pending post.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Does nothing when already running.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once.
            handler.postDelayed(blink, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Drops the pending repost, which ends the cycle; start can then begin it again because
        // running is false.
        handler.removeCallbacks(blink);
    }
}
