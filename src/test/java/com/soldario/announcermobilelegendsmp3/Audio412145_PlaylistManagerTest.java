/*
 * Runs the shared checks of PlaylistManagerTestBase against Audio412145_PlaylistManager for the
 * Audio412145 screen. Each override routes one base-class hook to one of this manager's static
 * methods. That lets the base start loads, read the status and flags, and get and set the current
 * playlist, without knowing this manager's own method names.
 */
package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio412145_PlaylistManagerTest extends PlaylistManagerTestBase {
    @Override String screen() { return "Audio412145"; }
    @Override Class<? extends IntentService> manager() { return Audio412145_PlaylistManager.class; }
    @Override Intent createLoadIntent(Context context, String fileName) { return Audio412145_PlaylistManager.createLoadIntent(context, fileName); }
    @Override PlaylistStatus status() { return Audio412145_PlaylistManager.getStatus(app); }
    @Override Playlist current() { return Audio412145_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrent(Playlist playlist) { Audio412145_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override boolean isLoading() { return Audio412145_PlaylistManager.isLoading(app); }
    @Override boolean isSaving() { return Audio412145_PlaylistManager.isSaving(app); }
}
