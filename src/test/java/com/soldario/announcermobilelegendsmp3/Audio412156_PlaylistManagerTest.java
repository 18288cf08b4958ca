package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio412156_PlaylistManagerTest extends PlaylistManagerTestBase {
    /**
     * Maps the base class's hooks onto this manager's static methods; here the loading and saving
     * checks are the ones that also count expanding.
     */
    @Override String screen() { return "Audio412156"; }
    @Override Class<? extends IntentService> manager() { return Audio412156_PlaylistManager.class; }
    @Override Intent createLoadIntent(Context context, String fileName) { return Audio412156_PlaylistManager.createLoadIntent(context, fileName); }
    @Override PlaylistStatus status() { return Audio412156_PlaylistManager.readStatus(app); }
    @Override Playlist current() { return Audio412156_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrent(Playlist playlist) { Audio412156_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override boolean isLoading() { return Audio412156_PlaylistManager.isLoadingOrExpanding(app); }
    @Override boolean isSaving() { return Audio412156_PlaylistManager.isSavingOrExpanding(app); }
}
