/*
 * Background service that loads a playlist file, expands the loaded playlist from string-array
 * resources, and saves it, handling one request intent at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * other components can poll it through the static getStatus helpers, and each step reports its
 * outcome as a local broadcast. The result of LOAD or EXPAND is kept in the static loadedPlaylist,
 * which EXPAND and SAVE then read, so a playlist must be loaded or set before either can succeed.
 * A CANCEL intent is acted on in onStartCommand on the main thread, before it reaches the queue.
 */
package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio412141_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read from onDestroy and broadcastError; volatile so every
     * thread sees the latest value. It mirrors the value that setStatus persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread, hence volatile.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set by a CANCEL intent and never reset in this instance, so later LOAD requests, and EXPAND
     * requests with a loaded playlist, handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; it is the input for EXPAND and SAVE and is
     * exposed through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Audio412141_PlaylistManager() {
        super("Audio412141_PlaylistManager");
    }

    /**
     * Builds a LOAD request for fileName; the max age of 0 turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(Audio412141_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio412141_PlaylistManager.class);
        i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns the parsed playlist, or null when the loader is cancelled or fails, or the file is
     * too old, missing or unreadable. The last three cases record STALE, NOT_FOUND or
     * ERROR_LOADING, which the caller then puts in its not-loaded broadcast; a cancel or failure
     * flagged by the loader sets no status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader == null) return playlist;
        try {
            // Read before the load, so the age below counts from the start of this request.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) return playlist; // abort on cancel
            if (maxAgeMilliseconds > 0) {
                // Example: a maxAge of 86,400,000 (one day) and a file last modified 36 hours
                // earlier give fileAge 129,600,000, which is over the limit, so the result is
                // STALE and null. A negative age means a modification time after now and is also
                // treated as stale.
                long fileAge = now - loader.lastModifiedMillis;
                if (fileAge < 0 || fileAge > maxAgeMilliseconds) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Notifies the audio service before onHandleIntent stores the result in loadedPlaylist
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so any component can call it without a service
     * instance; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an EXPAND request can save its result afterwards.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared prefix for every action and broadcast name; it equals the SharedPreferences file name
     * plus a dot.
     */
    public static String getActionPrefix() { return "com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager" + "."; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but not while status is SAVING, so the
        // loader is not touched during a save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String prefix = getActionPrefix();

        if (intent != null) {
            final String action = intent.getAction();
            if ((prefix + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms (one day) applies only when the extra is missing;
                // createLoadIntent always sets 0.
                final long maxAgeMilliseconds = intent.getLongExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist result = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked after loading and takes precedence over a returned
                    // playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent i = new Intent();
                            i.setAction(prefix + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = result;
                            i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME", fileName);
                            i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds what loadPlaylist last set, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ((prefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist input = loadedPlaylist;
                String playlistId = null;
                if (input == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    playlistId = input.id;
                    // Each resource id defaults to 0 when its extra is absent; all four arrays are
                    // read and passed together to addTracks.
                    int fileNamesResourceId = intent.getIntExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFileName = intent.getStringExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME");
                    // Saving needs both the SAVE_AFTER_EXPANDING flag and a non-empty name; a null
                    // name passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(outputFileName) && intent.getBooleanExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.id);
                    } else if (input != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id, name and
                            // description, and the resource arrays supply the tracks to add.
                            expander = new Playlist.Expander(input.id, input.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(fileNamesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.description = input.description;
                                result = expander
                                    .addTracks(fileNames, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Checked again after building, because onStartCommand can call cancel on the
                    // expander from the main thread while addTracks and build run.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(input);
                        if (result != null) {
                            Intent i = new Intent();
                            i.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces loadedPlaylist, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = result;
                            i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs only after the PLAYLIST_EXPANDED broadcast, so receivers
                        // get that first and then a separate SAVED or ERROR broadcast.
                        if (save) savePlaylist(result, outputFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((prefix + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist currently holds; with nothing loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME"));
            } else if ((prefix + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes input to filename through a Loader that wraps it, then sets SAVED and broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist input, String filename) {
        if (input != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(input);
            if (loader == null) return;
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(i);
                // Returning here skips the error path below, which every other route reaches.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so
     * getStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the shared ERROR broadcast carrying the current status name; the file name and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) i.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.Loader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
