/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. Each step
 * records a PlaylistStatus both in the status field and in a private SharedPreferences file, so
 * the static helpers such as readStatus can check progress from other components. A successful
 * LOAD stores its Playlist in the static lastPlaylist, and EXPAND and SAVE work on that stored
 * playlist, so a load or setLastPlaylist must come first. CANCEL is handled in onStartCommand on
 * the main thread, which flags the current loader and expander; the worker checks those flags
 * after loading or expanding.
 */
package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio412150_PlaylistManager extends IntentService {
	// actions this IntentService can perform
	public static final String ACTION_PREFIX =
								"com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	public static final String EXTRA_PREFIX =
						"com.example.announcermobilelegendsmp3.PlaylistManager";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
						EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
						EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
						EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it
     * and cancel it from the main thread.
     */
    private volatile Playlist.Loader loader;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	 
	/**
	 * Reads the status last written by setStatus, which stores name(), so valueOf gets it back; it
	 * returns UNKNOWN when there is no preferences file or no STATUS key.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (sharedPrefs == null) {
			return status; //sharedPrefs == null
		}
		if (sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public Audio412150_PlaylistManager() {
		super("Audio412150_PlaylistManager"); //name is purely for debugging purposes
	}

	/**
	 * The trailing dot lets receivers match broadcast actions such as ACTION_PREFIX +
	 * ".broadcast.ERROR" by prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	/**
	 * Static, so it outlives each service instance; it is written by a successful LOAD, a
	 * successful EXPAND and setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return (Audio412150_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio412150_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio412150_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Creates an intent that starts this service to perform action ACTION_LOAD
	 * with the given file name.
	 *
	 * @see IntentService
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// Passing max age 0 explicitly overrides the 24-hour default that onHandleIntent applies
		// when the extra is absent.
		Intent load = new Intent(ACTION_LOAD, null, context, Audio412150_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		/**
		 * 0 = load regardless of last modified date
		 */
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(load);
	}

/**
 * Returns a playlist only when loading succeeded and the file is fresh enough; otherwise null,
 * with STALE, NOT_FOUND or ERROR_LOADING set, or the status left unchanged on cancel or failure.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	Playlist playlist = null;
	loader = new Playlist.Loader();
	if (loader != null) {
		try {
			// Taken before loading, so the file age is measured from when the request began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if ((loader.isCancelled()) || (loader.hasFailed())) {
				return playlist; //cancelled or error
			}
			// Example: maxAge 86400000 with a file modified 30 hours ago gives fileAge 108000000,
			// which is too old; a negative age (modified in the future) also counts as too old,
			// and maxAge 0 disables the check.
			long fileAge = now - loader.lastModifiedMillis;
			boolean tooOld = ((maxAgeMillisecs > 0)
					&& ((fileAge < 0L) || (fileAge > maxAgeMillisecs)));
			if (tooOld) {
				setStatus(PlaylistStatus.STALE);
				return null; //STALE
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the loaded playlist before the caller sends its
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}

	return playlist;
}

private volatile Playlist.Expander expander;
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile boolean cancelled;

static Playlist getLastPlaylist() {
	return lastPlaylist;
}

/**
 * Null playlist or null or empty filename skips saving and goes to ERROR_SAVING; an IOException
 * also falls through to that path, and only success returns early with SAVED.
 */
private void savePlaylist(Playlist playlist, String filename)
{
	boolean error = (playlist == null) || (filename == null) || ("".equals(filename));
	if (!error)
	{
		setStatus(PlaylistStatus.SAVING);
		// Replacing the shared loader means onDestroy sees this save loader, which it leaves alone
		// while status is SAVING.
		loader = new Playlist.Loader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			return;
		}
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
}


/**
 * commit() writes synchronously, so another component calling readStatus sees the new status as
 * soon as this returns.
 */
private void setStatus(PlaylistStatus status)
{
	this.status = status;
	SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
	if (sharedPrefs != null)
	{
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor != null)
		{
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
}


/**
 * Carries the current status name, so setStatus must be called first; receivers tell cancel from
 * failure by that status.
 */
private void broadcastError(String filename, String playlistId)
{
	final Intent broadcast = new Intent();
	broadcast.setAction(ACTION_PREFIX + ".broadcast.ERROR");
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	broadcast.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
	{
		broadcast.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null)
	{
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcaster.sendBroadcast(broadcast);
}

@Override
public void onCreate()
{
	super.onCreate();
	// Created here, before any intent is handled, because every broadcast in this service goes
	// through it.
	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
	// A loader that is saving is not cancelled, so a file write under way is allowed to finish.
	if ((status != PlaylistStatus.SAVING) && (loader != null)
			&& (loader.isPending() || loader.isRunning())) {
		loader.state = Playlist.Loader.LoaderState.CANCELLED;
	}

	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
		expander.cancel();
	}

	super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent)
{
	if (intent != null)
	{
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default: 86400000 = 24*60*60*1000 = 24 hours
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// A null or empty filename skips loading and reports ERROR_LOADING.
			boolean error = (filename == null) || ("".equals(filename));
			if (!error) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancel overrides even a
				// successful load.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); //signal task completed
					return; //status: cancelled
				}
				if (playlist != null)	{
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					return;
				}

				// The status sent here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
				// or still LOADING when the loader failed without an exception.
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// A snapshot, so later writes to lastPlaylist do not change which playlist this
			// request expands.
			Playlist topLevelPlaylist = lastPlaylist;
			if (topLevelPlaylist != null) {
				final String topLevelPlaylistId = topLevelPlaylist.id;
				// A missing id extra becomes 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, so the later save reaches savePlaylist and
				// reports ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, topLevelPlaylist.id);
				} else if (topLevelPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is seeded with the top-level playlist's id and name;
						// addTracks takes the four resource arrays and build returns the expanded
						// playlist.
						expander =
								new Playlist.Expander(topLevelPlaylist.id, topLevelPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else { //expander == null
							playlist = null; //=> status: ERROR_EXPANDING
						}
					} else { //res == null
						playlist = null; //=> status: ERROR_EXPANDING
					}
				}
				
				// Checked after building, so a cancel that arrives during expansion wins over the
				// result.
				if ((expander != null) && (expander.isCancelled())) { //cancelled during expansion
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, topLevelPlaylistId);
					return;
				}

				if (playlist != null)	{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the top-level playlist, while lastPlaylist is replaced by
					// the expanded one just below.
					AudioService.onPlaylistExpanded(topLevelPlaylist);
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(
								ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// Saving happens after the EXPANDED broadcast, so listeners see EXPANDED
					// before PLAYLIST_SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, topLevelPlaylistId);
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever lastPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
			savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		if (ACTION_CANCEL.equals(action))
		{
			//cancelling is handled in onStartCommand
			return;
		}
	}

}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
		String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Loader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	}
	return super.onStartCommand(intent, flags, startId);
}
}
