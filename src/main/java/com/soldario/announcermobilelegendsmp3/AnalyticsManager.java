package com.soldario.announcermobilelegendsmp3;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only remembers whether it is
 * enabled, and sends nothing anywhere.
 */
public class AnalyticsManager {

    /**
     * Set by init and cleared by shutdown; false until init has run.
     */
    private static boolean enabled;

    public static void init(Context context) {
        enabled = true;
    }

    public static void shutdown() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
