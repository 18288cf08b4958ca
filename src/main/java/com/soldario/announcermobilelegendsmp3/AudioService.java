package com.soldario.announcermobilelegendsmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Called by the playlist managers on their worker threads when a playlist has been loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the playlist managers on their worker threads when a playlist has been expanded;
     * the screen hands the new list over with setPlaylist.
     */
    static void onPlaylistExpanded(Playlist template) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
