/*
 * Reads the player mode from the default shared preferences.
 */
package com.soldario.announcermobilelegendsmp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default preferences.
 */
public class PodcastPreferences {

    public static PlayerMode getPlayerMode(Context context) {
        // An unset key gives STREAM. A stored string that names no PlayerMode makes valueOf throw.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
