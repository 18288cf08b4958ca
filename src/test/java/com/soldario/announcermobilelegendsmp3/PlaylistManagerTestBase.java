/*
 * Shared JUnit tests for each playlist-manager IntentService; a subclass binds them to one screen
 * by giving its name, the service class, a load-intent factory and accessors for the manager's
 * status, current playlist and loading and saving flags. Before each test a local broadcast
 * receiver records every manager broadcast, both as text and as the raw intent. Each test builds
 * action intents and hands them to run(), which starts one service instance with all of them and
 * drains the loopers. It then compares the recorded broadcast list with the expected sequence.
 * Actions and broadcasts are named under prefix(), while extras use the fixed EXTRA prefix.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs every playlist manager does, run through the manager's own intents and broadcasts as
 * Android delivers them. One subclass a manager.
 */
public abstract class PlaylistManagerTestBase {

    /**
     * Extra keys share this prefix for every screen, unlike actions and broadcasts, which go
     * through prefix().
     */
    static final String EXTRA = "com.example.announcermobilelegendsmp3.PlaylistManager.extra.";

    /**
     * Context for intents, resource lookups, private files and the local broadcast manager.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast as the last dot-segment of its action, with ":STATUS" appended when the
     * status extra is present; tests compare the whole list through toString(), e.g.
     * "[PLAYLIST_SAVED]".
     */
    final List<String> broadcasts = new ArrayList<>();
    /**
     * Raw intents in the same order as broadcasts, so index i of both refers to the same
     * broadcast; tests read the PLAYLIST_ID extra from these.
     */
    final List<Intent> received = new ArrayList<>();

    /**
     * Selects the action prefix, the four track arrays, the playlist file name and the template's
     * owner class; template() also drops its first five characters for the name suffix.
     */
    abstract String screen();
    abstract Class<? extends IntentService> manager();
    abstract Intent createLoadIntent(Context context, String fileName);
    abstract PlaylistStatus status();
    abstract Playlist current();
    abstract void setCurrent(Playlist playlist);
    abstract boolean isLoading();
    abstract boolean isSaving();

    /**
     * For screen "Audio412141" a save request becomes
     * "com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.action.SAVE".
     */
    String prefix() {
        return "com.example.announcermobilelegendsmp3." + screen() + ".PlaylistManager.";
    }

    /**
     * Registered before each test so no broadcast from run() is missed; the receiver writes into
     * this test instance's lists only.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are recorded; any other action the manager sends goes
        // unseen.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so
                // "...PlaylistManager.broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(EXTRA + "STATUS");
                broadcasts.add(status != null ? name + ":" + status : name);
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Explicit intent to the manager class; a null file name leaves the FILENAME extra out, as
     * CANCEL needs, while an empty string is still put and ends in ERROR_LOADING.
     */
    Intent intent(String action, String fileName) {
        Intent intent = new Intent(prefix() + "action." + action, null, app, manager());
        return fileName != null ? intent.putExtra(EXTRA + "FILENAME", fileName) : intent;
    }

    /**
     * Array ids are looked up by name at run time so one base class serves every screen;
     * getIdentifier gives 0 when an array does not exist.
     */
    Intent expandIntent() {
        int files = app.getResources().getIdentifier(screen() + "_track_files", "array", app.getPackageName());
        int titles = app.getResources().getIdentifier(screen() + "_track_titles", "array", app.getPackageName());
        int descriptions = app.getResources().getIdentifier(screen() + "_track_descriptions", "array", app.getPackageName());
        int types = app.getResources().getIdentifier(screen() + "_track_types", "array", app.getPackageName());
        // SAVE_AFTER_EXPANDING makes the manager save the result to SCREEN_playlist.json, which is
        // why the expand test expects PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return intent("EXPAND", screen() + "_playlist.json").putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The screen's template: an empty playlist for the manager to fill. */
    Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // For screen "Audio412141" this gives "Audio412141/playlist_849389_731979_412141"; the
        // expand test expects the expanded playlist's assetFolder to equal it.
        builder.name = screen() + "/playlist_849389_731979_" + screen().substring(5);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.ownerClassName = "com.soldario.announcermobilelegendsmp3." + screen();
        return builder.build();
    }

    /** Starts the manager with each intent, as startService does, and waits for its work. */
    void run(Intent... intents) {
        // One instance receives every intent of the call, so a cancel carries over to the intents
        // after it.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager()).create();
        int startId = 0;
        for (Intent intent : intents)
            controller.withIntent(intent).startCommand(0, ++startId);
        // IntentService handles intents on its own looper, so idling every non-main looper runs
        // them in order; the main looper is idled last so broadcasts posted to it reach the
        // receiver.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandsTheTrackArraysReadingTheListsAmongThemAndSavesTheResult() {
        Playlist template = template();
        setCurrent(template);
        run(expandIntent());

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
        // The expand broadcast names the playlist it worked on, here the template.
        assertEquals(template.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current();
        assertTrue(expanded.isSamePlaylist(template));
        assertEquals(template.name, expanded.assetFolder);
        assertEquals(3, expanded.size());
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(2).trackType);
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(isSaving());
        assertTrue(app.getFileStreamPath(screen() + "_playlist.json").exists());
    }

    @Test
    public void loadsASavedPlaylistWhileFreshAndReportsOneThatIsStaleMissingOrUnnamed() throws Exception {
        Playlist template = template();
        setCurrent(template);
        run(intent("SAVE", "saved.json"));
        assertEquals("[PLAYLIST_SAVED]", broadcasts.toString());
        // Cleared so that current() afterwards can only come from the load.
        setCurrent(null);

        run(createLoadIntent(app, "saved.json"));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(1));
        assertEquals(template.id, received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(current().isSamePlaylist(template));
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(isLoading());

        // Backdates the file by 90,000,000 ms (25 hours), beyond the 86,400,000 ms (24 hours)
        // maximum age passed next, so that load reports STALE.
        app.getFileStreamPath("saved.json").setLastModified(System.currentTimeMillis() - 90000000L);
        // The list check starts at index 2 because the save and the first load already produced
        // two broadcasts.
        run(intent("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L),
                intent("LOAD", "missing.json"),
                intent("LOAD", ""));
        // Stale and missing files come as PLAYLIST_NOT_LOADED, while an empty name comes as ERROR.
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:NOT_FOUND, ERROR:ERROR_LOADING]",
                broadcasts.subList(2, 5).toString());
    }

    @Test
    public void aFileThatIsNoPlaylistIsAnErrorToLoad() throws Exception {
        // A file that exists but is not JSON; unlike an empty name this ends as
        // PLAYLIST_NOT_LOADED with ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        run(createLoadIntent(app, "broken.json"));
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", broadcasts.toString());
    }

    @Test
    public void withNothingToWorkOnExpandAndSaveFail() {
        // With no current playlist both expand and save fail; the status keeps the last failure,
        // ERROR_SAVING.
        setCurrent(null);
        run(expandIntent(), intent("SAVE", "nothing.json"));
        assertEquals("[ERROR:ERROR_EXPANDING, ERROR:ERROR_SAVING]", broadcasts.toString());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void aCancelledManagerEndsItsWorkAsCancelled() {
        setCurrent(template());
        // CANCEL goes first, so the expand and load after it see a cancelled manager; the expand
        // reports both a cancel and an error, the load only a cancel, and the status ends as
        // CANCELLED_LOADING.
        run(intent("CANCEL", null), expandIntent(), createLoadIntent(app, "any.json"));
        // A cancel before expanding is reported, then the expand that never ran as failed.
        assertEquals("[ERROR:CANCELLED_EXPANDING, ERROR:ERROR_EXPANDING, ERROR:CANCELLED_LOADING]", broadcasts.toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
