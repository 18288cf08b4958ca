/*
 * Runs the shared checks of PlaylistManagerTestBase against Audio412150_PlaylistManager for the
 * Audio412150 screen. Each override routes one base-class hook to one of this manager's static
 * methods, so the base can start loads, read status and get or set the playlist.
 */
package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio412150_PlaylistManagerTest extends PlaylistManagerTestBase {
    @Override String screen() { return "Audio412150"; }
    @Override Class<? extends IntentService> manager() { return Audio412150_PlaylistManager.class; }
    @Override Intent createLoadIntent(Context context, String fileName) { return Audio412150_PlaylistManager.newLoadIntent(context, fileName); }
    @Override PlaylistStatus status() { return Audio412150_PlaylistManager.readStatus(app); }
    @Override Playlist current() { return Audio412150_PlaylistManager.getLastPlaylist(); }
    @Override void setCurrent(Playlist playlist) { Audio412150_PlaylistManager.setLastPlaylist(playlist); }
    /**
     * The base's loading and saving flags map to this manager's isLoadingOrExpanding and
     * isSavingOrExpanding.
     */
    @Override boolean isLoading() { return Audio412150_PlaylistManager.isLoadingOrExpanding(app); }
    @Override boolean isSaving() { return Audio412150_PlaylistManager.isSavingOrExpanding(app); }
}
