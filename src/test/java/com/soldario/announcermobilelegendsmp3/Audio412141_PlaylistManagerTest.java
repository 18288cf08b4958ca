/*
 * Runs the shared checks of PlaylistManagerTestBase against Audio412141_PlaylistManager for the
 * Audio412141 screen. Each override routes one base-class hook to one of this manager's static
 * methods. That lets the base start loads, read the status, flags and loaded playlist, and set
 * that playlist, without knowing this manager's own method names, such as getLoadedPlaylist.
 */
package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio412141_PlaylistManagerTest extends PlaylistManagerTestBase {
    @Override String screen() { return "Audio412141"; }
    @Override Class<? extends IntentService> manager() { return Audio412141_PlaylistManager.class; }
    @Override Intent createLoadIntent(Context context, String fileName) { return Audio412141_PlaylistManager.createLoadIntent(context, fileName); }
    @Override PlaylistStatus status() { return Audio412141_PlaylistManager.getStatus(app); }
    @Override Playlist current() { return Audio412141_PlaylistManager.getLoadedPlaylist(); }
    @Override void setCurrent(Playlist playlist) { Audio412141_PlaylistManager.setLoadedPlaylist(playlist); }
    @Override boolean isLoading() { return Audio412141_PlaylistManager.isLoading(app); }
    @Override boolean isSaving() { return Audio412141_PlaylistManager.isSaving(app); }
}
