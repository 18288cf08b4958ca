/*
 * An IntentService that works on a background thread to load a playlist from a named file, expand
 * the current playlist with tracks from string-array resources, and save the current playlist to a
 * file. Each result is reported as a local broadcast. Every status change is kept in a volatile
 * field and also written to SharedPreferences, so the static client helpers can read it without a
 * service instance. A successful load or expand replaces the static currentPlaylist, and a save
 * writes whatever currentPlaylist holds at that moment. Cancel intents are handled in
 * onStartCommand on the main thread and set flags that the worker thread checks after its load or
 * build step.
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

/**
 * This service is responsible for building new playlists (expanding an
 * existing playlist), loading existing playlists from files, and saving
 * playlists to files. As an IntentService, it runs on a background thread.
 */
public class Audio412145_PlaylistManager extends IntentService {
    /**
     * PACKAGE_NAME is used only for the broadcast prefix, the preferences file and getPrefix. The
     * action and extra prefixes are separate literals, so intents sent to the service use
     * different prefixes from the broadcasts it sends out.
     */
    private static final String PACKAGE_NAME = "com.example.announcermobilelegendsmp3.Audio412145";
    private static final String ACTION_PREFIX = "com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.example.announcermobilelegendsmp3.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * This default applies only when a load intent has no max-age extra. createLoadIntent always
     * stores 0, so intents built by it skip the age check.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L; // one day
    private static final String PREF_FILE = PACKAGE_NAME + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Because it is static, the playlist outlives any one service instance and can be read by
     * callers that never bind to the service.
     */
    private static Playlist currentPlaylist = null; // most recent playlist that was loaded or expanded
    private LocalBroadcastManager broadcaster;
    /**
     * The worker thread writes these fields, and onStartCommand and onDestroy read or set them on
     * the main thread, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander builder;

    /**
     * The result matches the start of the broadcast actions, so getPrefix() + "broadcast.ERROR"
     * equals BROADCAST_ACTION_ERROR.
     */
    public static String getPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    /**
     * Get a playlist that is being edited or has already been loaded.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // clients

    static PlaylistStatus getStatus(ContextWrapper context) {
        // The status is read from the persisted value rather than an instance field, so it
        // reflects the last setStatus even after the service has stopped. It is UNKNOWN when
        // nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading, and isSaving counts it as saving too, so during an expansion
     * isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String fileAssetName) {
        // Return an Intent to send to startService(). Use methods in this class
        // rather than forcing clients to directly send Intents to the service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio412145_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileAssetName);
        long maxAgeMillis = 0L; // 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    // service

    public Audio412145_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio412145_PlaylistManager");
    }

    /**
     * The method returns null in four cases: loader cancelled or failed, file stale, file not
     * found, or a read error. Only the last three change the status. In the first case the status
     * stays LOADING, as set by onHandleIntent.
     */
    private Playlist loadPlaylist(String fileAssetName, long maxAgeMillis) {

        Playlist playlist = null;

        long currTimeMillis;
        long fileAgeMillis;
        PlaylistStatus error = PlaylistStatus.ERROR_LOADING;

        // The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while load() runs.
        loader = new Playlist.Loader();

        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before load() starts, so the age is measured against the moment
            // loading began.
            currTimeMillis = System.currentTimeMillis();
            loader.load(this, fileAssetName);
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            // if we get here, the file has been loaded; make sure it's not too old
            fileAgeMillis = currTimeMillis - loader.lastModifiedMillis;
            if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                // file is too old; return null immediately
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Get the playlist so we can return it.
            playlist = loader.getPlaylist(this);
            // FRESH is stored before AudioService is notified, so code called from
            // onPlaylistLoaded already sees the fresh status.
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it is caught first to report
            // NOT_FOUND instead of the general ERROR_LOADING.
            error = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            error = PlaylistStatus.ERROR_LOADING;
        }

        // Only the two catch blocks fall through to here. Every successful or cancelled path has
        // already returned.
        setStatus(error);
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, before any intent is handled. Every broadcast sent from
        // the worker thread relies on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // stop a load or an expansion that is still running
        if (this.status != PlaylistStatus.SAVING
            && this.loader != null
            && (this.loader.isRunning() || this.loader.isPending())
            ) {

            // A load is cancelled by writing the loader's state directly. The SAVING check means a
            // Loader created by savePlaylist keeps its state.
            this.loader.state = Playlist.Loader.LoaderState.CANCELLED;

        }

        // The builder is cancelled whatever the status is, including during a save that follows an
        // expansion.
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * This is a single method that handles incoming intents on the service's
     * worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is stored before the file name is checked, so a client that polls isLoading
            // sees the request at once.
            setStatus(PlaylistStatus.LOADING);

            String fileAssetName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLIS);

            // A null or empty name is rejected before loadPlaylist. The error broadcast still
            // includes an empty name as its file extra.
            if (fileAssetName == null || "".equals(fileAssetName)) {

                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(fileAssetName, null);

            } else {

                final Playlist playlist = loadPlaylist(fileAssetName, maxAgeMillis);
                // Any of the three flags reports CANCELLED_LOADING, even if a playlist was
                // returned. Nothing here sets cancelled back to false, so once it has been set,
                // later loads handled by this instance take this branch.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(fileAssetName, null);

                } else if (playlist != null) {

                    // create the broadcast
                    if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // set the current playlist
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, fileAssetName);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);

                    }

                } else { // playlist == null

                    // create the broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileAssetName);
                    broadcaster.sendBroadcast(broadcastIntent);

                }

            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            final Playlist origPlaylist = getCurrentPlaylist();
            if (origPlaylist != null) {

                // Each resource ID defaults to 0 when the extra is missing.
                int stringArrayResIdFiles = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                int stringArrayResIdTitles = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int stringArrayResIdDescriptions = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int stringArrayResIdTrackTypes = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileAssetName = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name turns off the save here. A null name with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileAssetName) &&
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist newPlaylist = null;

                // The cancel flag is checked before any resource is read, so a cancel that arrived
                // earlier skips the build.
                if (this.cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, origPlaylist.id);

                } else if (origPlaylist != null) {

                    Resources res = getResources();
                    if (res != null) {

                        // The Expander starts from the original playlist's id and name. The tracks
                        // from the resource arrays are added to it below.
                        builder = new Playlist.Expander(
                                origPlaylist.id,
                                origPlaylist.name);

                        if (builder != null) {

                            String[] files = res.getStringArray(
                                    stringArrayResIdFiles);
                            String[] titles = res.getStringArray(
                                    stringArrayResIdTitles);
                            String[] descriptions = res.getStringArray(
                                    stringArrayResIdDescriptions);
                            String[] trackTypes = res.getStringArray(
                                    stringArrayResIdTrackTypes);

                            // copy some settings from the original playlist
                            builder.description = origPlaylist.description;

                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();

                        }

                    }

                }

                // The builder's cancel flag is checked after build(), because onStartCommand can
                // cancel it on the main thread while addTracks or build is running.
                if (builder != null && builder.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, origPlaylist.id);

                } else if (newPlaylist != null) {

                    // The status is EXPANDED before onPlaylistExpanded and the broadcast run, so a
                    // save that follows moves it on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // let the AudioService know the original playlist has been replaced
                    AudioService.onPlaylistExpanded(origPlaylist);

                    // create the broadcast
                    if (newPlaylist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // set the current playlist
                        currentPlaylist = newPlaylist;

                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                newPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);

                    }

                    if (saveAfterExpanding) {

                        // The save runs on the same worker call after the EXPANDED broadcast, so
                        // listeners see EXPANDED and then SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, fileAssetName);

                    }

                } else { // newPlaylist == null

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, origPlaylist.id);

                }

            } else { // origPlaylist == null

                // When there is no current playlist, nothing can be expanded, so the error
                // broadcast carries neither a file name nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

            }

        } else if (ACTION_SAVE.equals(action)) {

            // SAVING is also set inside savePlaylist. Setting it here covers the case where
            // savePlaylist rejects its arguments before that point.
            setStatus(PlaylistStatus.SAVING);

            // The playlist is read when this intent is handled, not when it was sent, so an
            // earlier load or expand in the queue decides what gets saved.
            savePlaylist(
                    Audio412145_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {

            // cancel requests are handled in onStartCommand()

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind work already queued.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                // This is a request to cancel the service; flag it and stop any running work.
                this.cancelled = true;

                if (this.loader != null) {
                    // A running load is cancelled the same way as in onDestroy, by setting the
                    // loader's state directly.
                    this.loader.state = Playlist.Loader.LoaderState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();


            }

        }

        // Cancel intents are also passed on, so they are queued and later reach onHandleIntent,
        // where they do nothing.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Update the status of the service and save it.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first for broadcastError and onDestroy, which read it. commit
        // writes to preferences synchronously on the worker thread, so getStatus sees the new
        // value as soon as this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * @param fileAssetName Can be null.
     * @param playlistId    Can be null.
     */
    private void broadcastError(String fileAssetName, String playlistId) {

        /*
         * create the broadcast
         */

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes into every error broadcast, so one ERROR action can tell cancel,
        // load, expand and save failures apart.
        broadcastIntent.putExtra(
                EXTRA_STATUS,
                status.name());
        // Extras are added only for non-null values, so receivers must handle a missing file name
        // or playlist id.
        if (fileAssetName != null) {
            broadcastIntent.putExtra(
                    EXTRA_FILENAME,
                    fileAssetName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);

    }

    /**
     * A null playlist or an empty or null name skips the write and falls through to ERROR_SAVING.
     * The loader field is replaced by a saving Loader, which onDestroy treats differently.
     */
    private void savePlaylist(Playlist playlist, String fileAssetName) {
        if (playlist != null && fileAssetName != null && !"".equals(fileAssetName)) {

            setStatus(PlaylistStatus.SAVING);

            // A Loader built from the playlist does the writing. Assigning it to the field means
            // onStartCommand can still change its state during the save.
            loader = new Playlist.Loader(playlist);

            if (loader == null) {
                return;
            }

            try {

                // If save throws IOException, the status is not set to SAVED and control falls
                // through to ERROR_SAVING below.
                loader.save(this, fileAssetName);
                setStatus(PlaylistStatus.SAVED);

                /*
                 * create the broadcast
                 */

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        EXTRA_FILENAME,
                        fileAssetName);

                broadcaster.sendBroadcast(broadcastIntent);

                // This return keeps a successful save from reaching the error tail.
                return;

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

        // The tail is reached by invalid arguments or by an IOException. In both cases it reports
        // ERROR_SAVING with the given name.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileAssetName, null);
    }

}
