/*
 * Runs a screen that lists one playlist and plays it through a bound AudioService, with transport
 * buttons, a seek bar and shuffle and repeat indicators. The playlist comes either straight from
 * resource arrays or from the Audio412145_PlaylistManager service, which loads, expands and saves
 * it as JSON and reports back through local broadcasts. When the service already holds the same
 * playlist, the screen adopts the service's instance, so the list rows and playback share one
 * current index and player state. onStart binds AudioService and AudioCacheService and registers
 * three local receivers; onStop undoes all of this, so every service and view access checks for
 * null. A per-track context menu can set ringtone, notification or alarm sounds after settings and
 * storage permission checks, share text, open a track info dialog filled by background lookups,
 * and drive caching and playback.
 */
package com.soldario.announcermobilelegendsmp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for playing audio
 */
public class Audio412145 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;

    /** Helper used to check whether the parent activity is reachable */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Background colour from the last onToolbarSwatchReady call that was not -1. It is applied to
     * the music controls bar so the bar matches the toolbar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view can't be found. It is
     * saved under StatusText, restored in onCreate, and compared with the no_track string to
     * decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so nearly every playback path tests it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's onServiceConnected until its disconnect or onStop's unbind.
     * onStop only unbinds the cache connection while this is true.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each of the three receiver fields is filled and registered in onStart only while it is null,
     * and unregistered and nulled in onStop, so a non-null field also means the receiver is
     * registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * A fresh task is started on each cache service connection. onStop cancels it so the
     * background pass stops before the services are unbound.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getLabelResId only while it is
     * still -1.
     */
    int appLabelResId = -1;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved across recreation, reapplied
     * by a posted scrollTo once the description text is set, and reset to 0 when showTrackInfo
     * builds fresh info.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo texts feed the rows of dialog 2. A null or empty value hides that row's
     * heading, divider line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). A non-null value means a
     * lookup is wanted or running. It is parcelled in onSaveInstanceState, so a recreated screen
     * treats track info as active.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background lookup started for dialog 3. It is kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    LoadTask activeTask;
    /**
     * Holds the live stream whose last status lookup failed. It is volatile because the value is
     * written from posted runnables and read in the dialog code.
     */
    volatile String lastFailedStreamUrl;
    /**
     * True when the track resources call for the playlist to be built by the playlist manager
     * service instead of straight from resource arrays. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist view refresh starts track 0. Each path
     * that checks it also clears it, and autoPlayTrack takes priority over it.
     */
    private boolean startFromFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu includes the refresh item. showRefreshProgress swaps
     * its action view for a spinner; without it, the request is recorded in progressPending
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner must be shown before the refresh item exists.
     * onCreateOptionsMenu replays it once the item is built, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible. The OK and cancel listeners clear it, and
     * onCreate restores it to shorten the playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. When the service already holds the same playlist, this field is
     * pointed at the service's instance, so the list and playback share one current index and
     * player state.
     */
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both fields are -1 when no request is pending. Otherwise they hold the 1 to 3 sound type and
     * the list position while a permission prompt or the system settings screen is open, so the
     * result handlers can finish the same request.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast is reused, so rapid taps on the indicators replace the text instead of queueing a
     * toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for transport controls and for the shuffle and repeat indicators when on.
     * applyThemeColors replaces the 0xdfffffff default with theme or swatch colours.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when off. applyThemeColors sets it to the toolbar
     * subtitle colour, or to activeColor when no toolbar theme resolves.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * playbackBindRequested stops onStart from issuing a second bind while one is in flight.
     * playbackBound becomes true only in onServiceConnected. onStop clears both after unbinding,
     * so the next onStart binds again.
     */
    private boolean playbackBound = false;
    private boolean playbackBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies to the current time label; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * by whichever comes first with both a playlist and a bound service: onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding. On connect it refreshes the controls, starts the paused
     * blink, reconciles the screen's playlist with the service's, and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is read from the binder's serviceRef. The code below still tests
            // audioService for null before it uses the service.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            playbackBound = true;
            // Controls are bound before the playlist hand-off below, so the seek bar and times
            // first show whatever the service is already playing.
            bindPlayerControls();

            // Blink the current time while paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.State.Paused)
            {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Maybe load a new playlist
            if (playlist != null && audioService != null)
            {
                // If the service has no playlist or an empty one, it receives this screen's
                // playlist without starting playback. If it already holds the same playlist, the
                // screen adopts the service's instance and the adapter switches to it. Any other
                // playlist is left playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // errorCount is reset with every playlist hand-off in this class.
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);

                    // The adapter may not exist yet for an expandable playlist that is still
                    // loading; in that case only the field changes.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track takes priority over startFromFirst. Both requests are cleared
                // so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst)
                {
                    playTrackAt(0);
                    startFromFirst = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            playbackBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding. On connect it selects the shared cache file, loads
     * this screen's cache file if it is not already loaded, and starts a CacheRefreshTask to
     * reconcile item statuses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfAbsent("Audio412145_cache.dat");
            // A new task is created on each connection because an AsyncTask instance can be
            // executed only once. The activity reference must be set before execute, since the
            // background pass reads the activity's fields.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio412145.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            // Clearing cacheControl on disconnect drops any cache control tied to the lost service.
            cacheControl = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, giving a blink while
     * playback is paused. stopBlink stops it and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time
     * label. It stops rescheduling itself as soon as the service is not playing;
     * bindPlayerControls posts it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means there is no position yet. The bar is given the
                // -1 as it is, and the label shows 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Rescheduling through the seek bar ties the repeat to that view's message
                    // queue.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Override of the AndromoActivity method.
     *
     * @return The activity title, passed to analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio412145_activity_title);
    }

    /**
     * Override of the AndromoActivity method.
     *
     * @return The activity category, passed to analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Gets the activity name to use with Analytics event tracking.
     */
    private static String getActivityAnalyticsName()
    {
        // Lowercasing the constant always gives audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
     * never the 1 to 3 request codes.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing
     * maxAgeMillisecs through. Callers pass 24*60*60*1000 = 86,400,000 ms, one day, or 0. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistAsync(long maxAgeMillisecs) {
        Intent pmIntent = new Intent("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.action.LOAD", null,
                this, Audio412145_PlaylistManager.class);
        pmIntent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME",
                "Audio412145_playlist.json");
        pmIntent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(pmIntent);
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the track the
     * service is playing. It returns true when any row's status changed, so onPostExecute can
     * redraw the list. It works only when both a playlist and the cache service are present.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio412145 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refreshDisplay = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both flags are read once per pass; a change during the loop is only seen by the
                // next pass.
                boolean cacheEnabled = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // The service's current item counts only when the service holds this same
                    // playlist. Otherwise AudioItem.empty() is used as the current item, and
                    // playlistStarted keeps the playing-status branch below from running.
                    boolean playlistStarted = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistStarted)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked on each item, so onStop's cancel ends the loop early
                    // instead of finishing the whole playlist.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean trackMatch = item.matches(currentItem);
                        if (activity.audioCacheService.hasEntry(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A cache entry either has a kept file (hasCachedFile), or may be
                            // DOWNLOADED without one. Both branches require caching to be ready
                            // and the named file to exist.
                            if (cacheItem.hasCachedFile)
                            {
                                // Kept file: clear the flag if the file is gone
                                if (!cacheEnabled ||
                                        activity.audioCacheService == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !new File(cacheItem.fileName).exists())
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    refreshDisplay = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                // Downloaded but not kept
                                if (!cacheEnabled ||
                                        activity.audioCacheService == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !new File(cacheItem.fileName).exists())
                                {
                                    // A DOWNLOADED entry with no usable file falls back to NONE.
                                    // With the file present it is marked as a kept file. Either
                                    // way the row is redrawn.
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheItemStatus.NONE);
                                }
                                else
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                refreshDisplay = true;
                            }
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            // Queued items start downloading only when downloads are allowed now,
                            // and only if the item is cacheable and not a live stream. Other
                            // queued items stay queued.
                            if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED)
                            {
                                // Start download for the queued item
                                if (item.isCacheable() && !item.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                    status == CacheItem.CacheItemStatus.STREAMING) &&
                                    (!playlistStarted || !trackMatch))
                            {
                                activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheItemStatus.STOPPED);
                                refreshDisplay = true;
                            }
                        }
                        // The track the service reports is then marked STREAMING, PLAYING or
                        // PAUSED from the live service state. A stopped service leaves the status
                        // set above.
                        if (playlistStarted && trackMatch)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheItemStatus.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheItemStatus.PLAYING);
                                }
                                refreshDisplay = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheItemStatus.PAUSED);
                                refreshDisplay = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound playback service only the file checks run; playing and
                    // queued statuses are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasEntry(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.hasCachedFile)
                            {
                                // Kept file: clear the flag if the file is gone
                                if (!cacheEnabled ||
                                        activity.audioCacheService == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !new File(cacheItem.fileName).exists())
                                {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    refreshDisplay = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                            {
                                // Downloaded but not kept
                                if (!cacheEnabled ||
                                        activity.audioCacheService == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !new File(cacheItem.fileName).exists())
                                {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheItemStatus.NONE);
                                }
                                else
                                {
                                    activity.audioCacheService.setDownloaded(url, true);
                                }
                                refreshDisplay = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed so onPostExecute can unwrap it from the raw AsyncTask result.
            return Boolean.valueOf(refreshDisplay);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object refreshDisplay)
        {
            // A pass cancelled after its work finished still skips the redraw, since the activity
            // may already be stopping.
            if (isCancelled()) {
                return;
            }
            // The whole list is redrawn because the status of any row may have changed.
            if (((Boolean)refreshDisplay).booleanValue() && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Sets up the controls and the list, restores saved dialog and refresh state, then settles the
     * playlist. A playlist that is not expandable is built from resources right away; an
     * expandable one is loaded by the manager; if the manager is already loading, this screen
     * waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio412145_activity_title);

        // The controls are inflated from a stub. Setting NO_ID as the inflated id lets the
        // inflated layout keep its own root id, which onToolbarSwatchReady later looks up as
        // music_controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(android.view.View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(android.view.View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
        if (playButton == null)
        {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must supply R.id.recycler: this line and many handlers call playlistView
        // directly.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when only row contents
        // change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
        {
            // Resolved once per instance. The id is later passed to AppInfo.getName for the
            // fallback share text.
            appLabelResId = AppInfo.getLabelResId(this);
        }

        // Handle state for track info display, if currently displaying
        boolean gotTrackInfo = false;
        if (savedInstanceState != null)
        {
            // If showing track info, also pull out values needed to restart getting track info
            // if it is still necessary
            gotTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gotTrackInfo;
            // Restores the last failed stream, so a recreated screen does not look up a stream
            // whose status lookup already failed.
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            // A parcelled pending item means a lookup was running at save time. It counts as track
            // info being active, so the playlist load below passes a max age of 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                gotTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Pull out current status text, if any
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service binds and may replace it.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // Handle progress dialog for refresh after rotation
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // needRefresh and playlistExpandable are restored so the menu and the onStop save
            // behave the same after rotation while the manager is still working.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read launch options from the intent, on the first create only: a recreated screen does
        // not replay the launch's track, which may be playing on.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // Optional instruction to auto-play specific track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        // Start up or restart the playlist service
        if (!Audio412145_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio412145_track_types,
                    R.array.Audio412145_track_files);
            if (playlistExpandable)
            {
                // needRefresh keeps the refresh item in the options menu. The max age passed below
                // is 0 when returning to track info, and 24*60*60*1000 = 86,400,000 ms otherwise.
                needRefresh = true;
                // Avoid needless refresh if coming back from track detail display;
                // otherwise, make sure playlist gets refreshed if stale
                loadPlaylistAsync(!showingTrackInfo && !gotTrackInfo ?
                        24 * 60 * 60 * 1000 : 0);
            }
            else
            {
                // Load playlist from static resources (not expandable)
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The builder name and settings match those used by expandPlaylist, so both paths
                // build the playlist the same way and differ only in where the items come from.
                builder.name = "Audio412145/playlist_849389_731979_412145";
                builder = builder.fromResources(this, R.array.Audio412145_track_files, R.array.Audio412145_track_titles,
                        R.array.Audio412145_track_descriptions, R.array.Audio412145_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // A static playlist is shown at once. refreshPlaylistView also starts
                // autoPlayTrack if the service is already bound; otherwise onServiceConnected does
                // it.
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a first create recomputes these; a recreated screen already has them from the
            // saved state.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio412145_track_types,
                        R.array.Audio412145_track_files);
            }
            // If the manager is expanding, the spinner is shown now, or deferred through
            // progressPending until the menu exists.
            if (Audio412145_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Set volume control stream so that changing volume when this activity is displayed
        // affects volume of this stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null)
        {
            // The rotation is read once here; nothing in onCreate reads it again.
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme.
        // onToolbarSwatchReady later calls it again with the swatch colour.
        applyThemeColors(-1);
    }

    /**
     * With color -1, the active colour comes from the toolbar theme's title colour; any other
     * value is used as given. The inactive colour is the theme's subtitle colour, with activeColor
     * as the fallback argument, or activeColor when there is no theme. Transport buttons, title
     * and times get the active colour; shuffle and repeat get the inactive colour until their
     * indicators update.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, activeColor keeps its previous value, which is
            // 0xdfffffff on a first call.
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTitleTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSubtitleTextColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * requestCode is 1 for ringtone, 2 for notification and 3 for alarm; the same values are used as
     * permission request codes. The request is stored in the fields first so
     * onRequestPermissionsResult can finish it with the same position.
     */
    private void checkPermissionAndSave(int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionItemIndex = position;
        // Storage permission is checked on every call. When it is granted, the sound is set at
        // once. Otherwise the request ends in onRequestPermissionsResult, which reads the stored
        // position.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode is read at click time. It still
                                        // holds this call's code, unless another request replaced
                                        // it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio412145.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so a later
                                        // callback is not applied to a stale position.
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // When the permission is already granted, the sound is set right away and the pending
            // request is cleared. A value of requestCode outside 1 to 3 does nothing.
            switch (requestCode)
            {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * ringtoneType is a RingtoneManager type, not the 1 to 3 request code. External storage must be
     * mounted. Live streams are rejected because there is no file to set as a sound.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range position leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // On a device that reports no phone radio, only the ringtone is refused;
                        // notification and alarm sounds still go ahead.
                        if (!isPhoneNotWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // SetRingtoneService does the work in the background, given the item,
                            // the asset folder and the RingtoneManager type. Its RINGTONE_SET or
                            // ERROR reply comes back to setRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.announcermobilelegendsmp3.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.example.announcermobilelegendsmp3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.assetFolder);
                            intent.putExtra("com.example.announcermobilelegendsmp3.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows pause only when forPlay is true and the service holds this playlist; otherwise it
     * shows play. When both views exist, exactly one is visible after the call.
     */
    private void updatePlayPauseButtons(boolean forPlay)
    {
        boolean showPause = false;
        // forPlay alone is not enough: playing another screen's playlist still shows the play
        // button here.
        if (forPlay && isPlayingThisPlaylist())
        {
            showPause = true;
        }
        if (playButton == null)
        {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks only that the playlists match, not that audio is running. A paused or stopped service
     * holding this playlist also returns true. Controls and broadcasts use it to ignore playback
     * that belongs to other playlists.
     */
    private boolean isPlayingThisPlaylist()
    {
        // If the service playlist is the one we are displaying, return true
        boolean result = false;
        if (audioService != null)
        {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Turning shuffle on only retints the current drawable with activeColor. Off, and any other
     * mode, resets the shuffle drawable and uses inactiveColor. Nothing happens if the layout has
     * no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator == null)
        {
            return;
        }

        int color = 0;
        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                color = activeColor;
                shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, shuffling each one
     * when turning it on. The service copy is reshuffled only when hasSameOrder reports a
     * different order from the screen's, so a shared instance is not shuffled twice. The mode is
     * then stored and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Preserve shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored; getShuffleMode turns it back into the enum with
                // valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before the toast shows.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon in activeColor. Nothing happens if the layout has
     * no indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIndicator == null)
        {
            return;
        }

        int color = 0;
        switch (repeatMode)
        {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                color = activeColor;
                // The colorPrimary filter is replaced by the next call, so ALL_TRACKS ends up
                // tinted with activeColor.
                repeatIndicator.setColorFilter(themeColor);
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through setRepeatMode rather than onto the
     * service's playlist, and the screen's playlist gets the field directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Preserve repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. When prefs exist, the stored name, with SEQUENTIAL as the
     * default, decides, and valueOf throws on a name that isn't a ShuffleMode. The playlist and
     * service fallbacks apply only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.
                    SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode. With prefs present, the stored REPEAT_MODE name, defaulting to
     * OFF, decides, and an unknown name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A named preferences file holds PLAYLIST_MODE and REPEAT_MODE. savePlaybackPrefs and
     * refreshPlaylistView use getPreferences instead, which is a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.announcermobilelegendsmp3.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Play hands the screen's playlist to the service and starts it at the playlist's current
     * index, or at 0 without a playlist. Prev and next go through the service when it holds this
     * playlist; otherwise they only move the screen's selection and redraw. Shuffle and repeat
     * step through their modes.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view == null)
        {
            return;
        }

        switch(view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Load playlist into audio service if not already loaded
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    // The intent uses the service's own play action and class, so it reaches the
                    // instance that is already bound.
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.example.announcermobilelegendsmp3.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is the same value that onStart and the other play requests
                    // pass.
                    intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getActivityAnalyticsName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
                else
                {
                    // Without this playlist in the service, moving back only changes the
                    // highlighted row. Play then starts from the new current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
                else
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between two states: SEQUENTIAL turns it on, and any other mode
                // turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new mode.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates options menu.
     *
     * @param menu      An empty menu.
     *
     * @return          The result of the base implementation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Keeps share as an always-shown action only when sharing is enabled. The refresh item
        // stays only when needRefresh is set, and a deferred spinner is shown once that item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handle item selection.
     *
     * @param item          The selected item.
     *
     * @return              True if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left with result false fall through to the base implementation. That includes the
        // shuffle items, which do not set it, and the repeat items when there is no playlist.
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                {
                    // Saves the scroll position and player state before the manager rebuilds the
                    // playlist. expandPlaylist then shows the spinner until the EXPANDED or ERROR
                    // broadcast arrives.
                    savePlaybackPrefs();
                    expandPlaylist();
                    getActivityAnalyticsName();
                    getActivityTitleForAnalytics();
                    result = true;
                }
                break;
            case R.id.share:
                {
                    // Share text comes first from the service (now-playing text plus a shareable
                    // URI), else from the screen's current item, else from listening_to with the
                    // app name. Example: now-playing 'Song A' with shareable URI u gives
                    // listening_to('Song A'), a space, then u.
                    String toShare = "";
                    if (audioService != null && audioService.isTrackLoaded())
                    {
                        String nowPlaying = audioService.getNowPlayingText();
                        // The no_track placeholder is not treated as a title to share.
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(
                                getString(R.string.no_track)))
                        {
                            toShare = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri())
                        {
                            if (toShare.length() > 0)
                            {
                                toShare += " ";
                            }
                            toShare += currentItem.uri;
                        }
                    }
                    else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        toShare = buildTrackText(playlist.getCurrentItem());
                    }
                    if (toShare.length() == 0)
                    {
                        toShare = getString(R.string.listening_to, AppInfo.getName(this,
                                appLabelResId));
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, toShare);
                    startActivity(shareIntent);
                    result = true;
                }
        }
        if (!result)
        {
            if (super.onOptionsItemSelected(item))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Prepares dialogs.
     *
     * @param id                     The identifier of the dialog.
     * @param dialog                 The dialog being prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 displays the collected info. Dialog 3 is the progress dialog, and preparing it
        // starts the lookup, so each showing of dialog 3 begins a new fetch for
        // pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Filled only while info is meant to be shown and the view exists, which requires
                // onCreateDialog(2) to have run.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Every optional row follows this pattern: a non-empty value shows the heading,
                // divider and text; otherwise all three are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.
                        findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // The scroll is posted so it runs after the new description has been
                            // laid out, restoring trackInfoScrollY from before rotation.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3:
            {
                final AudioItem trackItem = pendingTrackInfoItem;
                // Without an item there is nothing to look up, so the progress dialog is removed.
                // The removal is posted to run after this preparation returns.
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                if (trackItem.trackType.isLiveStream()) {
                    // Stream status is fetched unless this URI's last lookup failed.
                    // Otherwise the info is shown at once without status.
                    if (differsFromLastFailedStream(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        // The callback reports back through this activity. activeTask keeps the
                        // task so cancelling the progress dialog can cancel it.
                        StreamStatusTask statusTask = new StreamStatusTask(new Audio412145_StreamStatusCallback(this, trackItem));
                        activeTask = statusTask;
                        statusTask.execute(trackItem.uri);
                        return;
                    }
                    // Show the track info without stream status
                    showTrackInfo(trackItem, LoadResult.empty());
                    return;
                }
                pendingTrackInfoItem = trackItem;
                // Tags arrive in handleResult and go to a track-tags callback. handleError clears
                // the lookup state first, then posts either the untagged-info display or the
                // failure toast.
                LoadCallbacks<TrackInfo> loadCallbacks = new
                        LoadCallbacks<TrackInfo>() {
                    @Override
                    public final void handleResult(AudioItem item, TrackInfo info)
                    {
                        new Audio412145_TrackTagsCallback(Audio412145.this, trackItem).onTrackInfo(info);
                    }

                    @Override
                    public final void handleError(AudioItem item, boolean missingData)
                    {
                        activeTask = null;
                        pendingTrackInfoItem = null;
                        // A track without tags shows the item's own text; one that can't be read
                        // closes the dialog with a toast.
                        if (handler != null) {
                            handler.post(missingData ? new Audio412145_ShowUntaggedTrackInfo(Audio412145.this, trackItem)
                                    : new Audio412145_TrackInfoFailedToast(Audio412145.this));
                        }
                    }
                };
                // Bundled assets are read through an asset file descriptor; any other item is
                // fetched by its URI.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(loadCallbacks);
                    activeTask = assetTask;
                    try {
                        String tagUrl = trackItem.uri;
                        String assetDir = playlist.assetFolder;
                        // Example: asset folder 'sounds' and uri 'a.mp3' open 'sounds/a.mp3'. A
                        // null or empty folder opens 'a.mp3'.
                        String filename = assetDir != null && !"".equals(assetDir) ?
                                assetDir + "/" + tagUrl : tagUrl;
                        // openFd throws IOException when the asset is missing or compressed. That
                        // path ends like a track that can't be read.
                        assetTask.execute(getAssets().openFd(filename));
                    } catch (IOException e) {
                        e.printStackTrace();
                        activeTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio412145_TrackInfoFailedToast(this));
                        }
                    }
                } else {
                    MetadataFetchTask metadataTask = new MetadataFetchTask(loadCallbacks);
                    activeTask = metadataTask;
                    metadataTask.execute(trackItem.uri);
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Called with a stream status result or LoadResult.empty(). It clears the lookup state at
     * once, then on the main thread closes the progress dialog, builds the title and status rows,
     * blanks the tag rows and shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        activeTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(3);
                if (result != null && result != LoadResult.empty())
                {
                    String lineSep = System.getProperty("line.separator");
                    // Example: item title 'Radio X' with stream title 'Live' becomes 'Radio X',
                    // two line separators, then 'Live'. An empty stream title leaves just 'Radio
                    // X'.
                    trackInfoTitle = (result.getStreamTitle().length() > 0) ?
                            (item.title + lineSep + lineSep + result.getStreamTitle()) :
                            item.title;
                    // A status of 0 reads as offline; any other value reads as online.
                    String onlineStatus = (result.status != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                    // The listener counts, peak, maximum and bitrate each go on their own line
                    // under the online status line.
                    trackInfoShoutcast = onlineStatus + lineSep +
                            getString(R.string.metadata_current_listeners, result.currentListeners,
                                    result.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                    lineSep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                                    lineSep +
                            getString(R.string.metadata_bitrate, result.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Stream info has no tags, so artist, album and year are blanked and their rows
                // hide.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // Called for its side effect on nothing; the result is discarded, and lastFailedStreamUrl
                // is not updated here.
                differsFromLastFailedStream(item.uri);
            }
        });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back and outside taps go to cancelListener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener buttonClickListener,
                          DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, buttonClickListener).
                setNegativeButton(android.R.string.cancel, buttonClickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Id 3 builds an indeterminate progress dialog whose cancel also cancels the running lookup.
     * Id 2 inflates the info layout into trackInfoView, and both its OK button and its cancel
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // With no task running, cancelling only closes the dialog and leaves
                        // pendingTrackInfoItem as it is.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingTrackInfoItem = null;
                            // Removing dialog 3 instead of only dismissing it makes the next
                            // showDialog(3) create and prepare a fresh dialog.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2:
            {
                // Inflated with no parent because the AlertDialog hosts the view. Each create
                // replaces trackInfoView, which onPrepareDialog then fills.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            default:
                break;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * True for any non-null URI different from lastFailedStreamUrl. A null URI never differs.
     */
    private boolean differsFromLastFailedStream(String url)
    {
        return url != null && !url.equals(lastFailedStreamUrl);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked, so they
     * reflect changes made through the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the shuffle menu option matching the current mode
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null)
            {
                int modeId = R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks the 'on' entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    modeId = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check the repeat menu option matching the current mode
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null)
            {
                int modeId;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position and player state are saved each time the screen leaves the foreground.
        savePlaybackPrefs();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the player state name and
     * the current index in this activity's own preferences. refreshPlaylistView reads listIndex
     * back. Nothing is written before the layout manager exists.
     */
    private void savePlaybackPrefs()
    {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleItem);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache pass, unbinds both
     * services, unregisters the three receivers and drops cached views so the next bind looks them
     * up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A save is queued only when none is already running.
        if (playlistExpandable && !Audio412145_PlaylistManager.isSaving(this)) {
            savePlaylistAsync();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioCacheBound)
        {
            unbindService(cacheConnection);
            audioCacheService = null;
            audioCacheBound = false;
        }

        if (playbackBound)
        {
            unbindService(playbackConnection);
            playbackBound = false;
            // playbackBindRequested is cleared so the next onStart binds again.
            playbackBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        // Dropping the seek bar also leaves progressUpdater with nothing to move until
        // bindPlayerControls looks it up again.
        seekBar = null;

        // The blink stops with the screen; onServiceConnected starts it again when paused.
        stopBlink();
        hideRefreshProgress();
    }

    /**
     * The playlist is handed over through the manager's static setter before the intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylistAsync() {
        Intent pmIntent = new Intent("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.action.SAVE", null,
                Audio412145.this, Audio412145_PlaylistManager.class);
        pmIntent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME",
                "Audio412145_playlist.json");
        Audio412145_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any track-info lookup still running when the activity goes away.
        if (activeTask != null)
        {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference is dropped here, so callbacks that arrive afterwards see a null
        // service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission. If settings access is now
        // granted, the stored sound request resumes through checkPermissionAndSave; otherwise it
        // is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionItemIndex != -1)
                {
                    checkPermissionAndSave(permissionRequestCode, permissionItemIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept for a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves what onCreate restores: the pending lookup, the last failed stream, the dialog
        // texts and scroll, the refresh state, expandability and the status text.
        super.onSaveInstanceState(outState);

        // Save track info display state
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view and written only while the dialog is shown.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoLayout = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoLayout != null)
            {
                trackInfoScrollY = trackInfoLayout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist, returning to the screen rebuilds it from resources if the
        // manager's status is EXPANDED, or reloads the saved file with a one-day max age if it is
        // SAVED.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio412145_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistAsync(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Playback is requested below with player type 0 whatever mode is read here.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Playback is bound at most once per bind cycle. The START intent also creates the service
        // if needed, through BIND_AUTO_CREATE.
        if (!playbackBound && !playbackBindRequested)
        {
            playbackBindRequested = true;
            Intent playbackIntent = new Intent("com.example.announcermobilelegendsmp3.audio.action.START", null,
                    Audio412145.this, AudioService.class);
            playbackIntent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. Its connection callback then starts a fresh
        // CacheRefreshTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // These are local broadcasts, delivered only within this app's process through
            // LocalBroadcastManager.
            IntentFilter filter = new IntentFilter("com.example.announcermobilelegendsmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.example.announcermobilelegendsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.announcermobilelegendsmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.announcermobilelegendsmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.announcermobilelegendsmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example.announcermobilelegendsmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.announcermobilelegendsmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service connected yet, this shows the disabled no-track state;
        // onServiceConnected calls it again once bound.
        bindPlayerControls();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the controls bar colour as it is. The foreground colour,
        // possibly -1, goes to applyThemeColors either way.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 match checkPermissionAndSave. A grant sets the sound at
        // permissionItemIndex; a denial or an empty result array does nothing. The pending request
        // is cleared in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Receiver for audio service state change events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this screen's playlist. State
            // changes update the buttons, blink and seek bar and then redraw the list; position
            // and text broadcasts update the labels; errors show their message as the title.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.example.announcermobilelegendsmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra(
                        "com.example.announcermobilelegendsmp3.extra.STATE");
                intent.getIntExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string, so the service must always
                // send the STATE extra.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state)
                {
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // If a track was playing, change this to empty string so no track text
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    // Paused keeps the bar where it is and starts the blink. Playing rebinds the
                    // controls, which also restarts progress polling.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        bindPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Preparing shows the new track's text and resets progress to 0:00 while the
                    // button already shows pause.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.example.announcermobilelegendsmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.example.announcermobilelegendsmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else
            if ("com.example.announcermobilelegendsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra(
                        "com.example.announcermobilelegendsmp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Example: with statusText 'Song A' and a
                // stopped service, new text is blanked rather than shown.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped)
                {
                    // If service status is stopped but there is now playing text,
                    // ignore this change.
                    if (statusText != null && !statusText.equals(getString(
                            R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);
            }
            else
            if ("com.example.announcermobilelegendsmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.example.announcermobilelegendsmp3.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.example.announcermobilelegendsmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Stops the blinker and leaves the label visible. It does nothing until setCurrentTimeText has
     * looked up the time label.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receiver for audio cache service state change events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for set ringtone service state change events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.announcermobilelegendsmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.example.announcermobilelegendsmp3.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Receiver for playlist manager service state change events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's replies. A loaded or expanded playlist replaces the screen's
            // own, keeps the stored modes and is synced with the service. A missing file triggers
            // an expansion, and an expansion error hides the spinner.
            String action = intent.getAction();
            if ("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one. A service with no playlist counts as the same.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio412145_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current index and player state are carried over before the
                    // list is redrawn, so the right row is highlighted.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back. An expanded one is not saved here, because
                    // expandPlaylist already asked the manager with SAVE_AFTER_EXPANDING set.
                    savePlaylistAsync();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    bindPlayerControls();
                    // Blink the current time while paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so the playlist is built from resources instead.
                expandPlaylist();
            } else if ("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio412145_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even if the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.broadcast.ERROR".equals(action))  {
                String statusString = intent.getStringExtra(
                        "com.example.announcermobilelegendsmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes
                    // anything on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the current track and player state of the service playlist over to a newly
     * loaded playlist, then hands the new playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkConsistency();
            // When the service holds exactly the screen's previous playlist, the index step is
            // skipped. Otherwise only a playlist matching the new one is synced; any other returns
            // without handing anything to the service.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is trusted only if the item at that index is the track the
                // service reports. Otherwise the reported item is looked up in the new list, by
                // item first and then by URI. Example: service at index 3 but playing an item now
                // at index 5 of the new list gives 5.
                int playlistIndex = servicePlaylist.getCurrentIndex();
                if (playlistIndex == -1 ||
                        !AudioItem.sameTrack(servicePlaylist.getItem(playlistIndex),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        playlistIndex = newPlaylist.indexOf(currentItem);
                        if (playlistIndex == -1) {
                            playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        playlistIndex = -1;
                    }
                }
                // An index of -1, or one past the end, leaves the new playlist's current index
                // unchanged.
                if (newPlaylist.isValidIndex(playlistIndex)) {
                    newPlaylist.setCurrentIndex(playlistIndex);
                }
            }
            // Player state is copied whenever the service has a playlist, even when the index step
            // was skipped.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * Builds an empty playlist with the same name and modes as onCreate's static path and parks it
     * in the manager. It then asks the manager to fill it from the four resource arrays and save
     * it to the JSON file; the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.example.announcermobilelegendsmp3.Audio412145.PlaylistManager.action.EXPAND", null,
                Audio412145.this.getApplicationContext(), Audio412145_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio412145.this);
        builder.name = "Audio412145/playlist_849389_731979_412145";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio412145_PlaylistManager.setCurrentPlaylist(builder.build());
        pmIntent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio412145_track_files);
        pmIntent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio412145_track_titles);
        pmIntent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio412145_track_descriptions);
        pmIntent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio412145_track_types);
        pmIntent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME",
                "Audio412145_playlist.json");
        pmIntent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(pmIntent);
        showRefreshProgress();
    }

    private void showRefreshProgress() {
        // Without the refresh item, the request is remembered in progressPending, carried over
        // rotation, and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared even without the item, so a spinner requested earlier is not shown later.
        progressPending = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll row and plays autoPlayTrack, or track 0, if asked and the service is not busy with
     * this list.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // Restore saved playlist position, if any
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    Audio412145.this, Audio412145.this,
                    playlist, R.layout.audio_list_row_audio412145));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // The row comes from listIndex written by savePlaybackPrefs, or 0 when nothing was
                // saved.
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If playlist is not already playing, start it when ready to do so
        if (playlist != null && audioService != null) {
            // Handle specified position
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist;
                // a paused service on this list keeps its place. The request is cleared either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromFirst = false;
            } else if (startFromFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                startFromFirst = false;
            }
        }
    }

    /**
     * Moves the screen's playlist index first, so the adapter and the service agree on the track.
     * The service is started at that position only when the adapter has an item there and the
     * service is bound; otherwise only the index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem startItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if (startItem != null) {
            if (audioService != null) {
                // Start audio service
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setPlayWhenReady(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                audioIntent.putExtra("com.example.announcermobilelegendsmp3.extra.TRACK_INDEX", position);
                startService(audioIntent);

                // With the cached title view dropped, bindPlayerControls replaces the title with
                // the new track's text.
                trackTitleView = null;

                // Make sure service is bound
                if (!playbackBound) {
                    playbackBindRequested = true;
                    bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    bindPlayerControls();
                }
            }
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. With this playlist in the
     * service, the bar is enabled and set to the loaded track's duration and position, with
     * polling while playing. Otherwise every control resets to the no-track state. Nothing happens
     * if the layout has no seek bar.
     */
    private void bindPlayerControls() {
        // Update seekbar, if being displayed
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached view, no text, or the
                    // no_track placeholder, so an error message or a blanked title stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 instead of a formatted time.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each bind. A drag seeks the service only while it holds
                // this playlist, but the label follows the thumb whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up once and caches it. The blinker and stopBlink depend on this cache being
     * filled.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean isPhoneNotWifiOnly() {
        // True when no TelephonyManager is available or the phone type is anything but
        // PHONE_TYPE_NONE. Only a device that reports PHONE_TYPE_NONE counts as not a phone.
        boolean isPhone = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        return isPhone;
    }

    private boolean canWriteSettings() {
        // Below API 23 (M), writing system settings needs no runtime grant, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, final int position) {
        // Stores the request first. OK opens the system write-settings screen for this package
        // with request code 50, and onActivityResult picks up from there. Declining or cancelling
        // drops the request.
        permissionRequestCode = requestCode;
        permissionItemIndex = position;
        // Ask the user to grant the write settings permission.
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Called for context menu creation.
     *
     * @param menu              The menu being created.
     * @param position          The playlist position of the item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each menu item carries the list position as its item id and the action as its group id:
        // 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them
        // the same way. An invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            // The ringtone option is offered only on devices that report a phone radio.
            if (ringtoneMenuEnabled && isPhoneNotWifiOnly())
            {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle context menu selection.
     *
     * @param item            The menu item that was selected.
     *
     * @return                True if the menu item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the position and the group id is the action. Besides groups 1 to 6 from
        // onCreateItemContextMenu, groups 11 to 19 cover download, playback and cache actions.
        int position = item.getItemId();
        // An id of -1 marks items built without a position; those go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Sound items first need write access to system settings, then storage
                    // permission. The chosen type and position ride along through both prompts.
                    if (canWriteSettings())
                    {
                        checkPermissionAndSave(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSave(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSave(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
            {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String toShare = buildTrackText(trackItem);
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to,
                                        AppInfo.getName(this, appLabelResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.
                                    EXTRA_TEXT, toShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 6:
            {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.trackType.isLiveStream();
                        // The item must be set before showDialog(3), because onPrepareDialog reads
                        // it to start the lookup.
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11:
            {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        // Fresh request codes keep these pending intents apart from earlier ones,
                        // since PendingIntent matching ignores extras.
                        int requestCode = NotificationIds.next();
                        Playlist playlistForIntent = playlist;
                        String title = trackItem.title;
                        Intent intent = new Intent(
                                "com.example.announcermobilelegendsmp3.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.example.announcermobilelegendsmp3.extra.TRACK_INDEX",
                                position);
                        intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
                        if (playlistForIntent != null) {
                            intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYLIST_ID",
                                    playlistForIntent.id);
                        }
                        intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio412145_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.example.announcermobilelegendsmp3.extra.TITLE", title);
                        }
                        // A pending intent that loads the saved JSON playlist travels inside the
                        // play request.
                        Intent loadPlaylistIntent = Audio412145_PlaylistManager.createLoadIntent(this,
                                "Audio412145_playlist.json");
                        intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent contentIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);

                        if (contentIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is queued directly with the
                        // play pending intent. Otherwise a DOWNLOAD intent with AUTOPLAY true
                        // starts the cache service with the same pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri, false, true,
                                    contentIntent);
                        } else {
                            Intent i = new Intent("com.example.announcermobilelegendsmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI",
                                    trackItem.uri);
                            i.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY", true);
                            i.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY_INTENT",
                                    contentIntent);
                            startService(i);
                        }
                        getActivityAnalyticsName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12:
            {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Only cacheable items that aren't live streams can be downloaded; other items
                    // are ignored silently.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent i = new Intent("com.example.announcermobilelegendsmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI",
                                    trackItem.uri);
                            i.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent fallback as there
                // is for downloads.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the item, the same as tapping its row.
                playTrackAt(position);
                getActivityAnalyticsName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:
            {
                if (audioService != null && playlist != null) {
                    // Make sure this item is the current item in the playlist
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case 17:
            {
                if (audioService != null && playlist != null) {
                    // Stop service if this item is playing
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case 18:
            {
                // Reset the playback position to the start
                boolean hasChanged = false;
                // Rewinds the playing item through the service and clears its stored progress. For
                // any other item only the cache progress is cleared, which needs the cache
                // service. The list redraws only if something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUri(position), 0);
                        }
                        hasChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getItemUri(position), 0);
                        hasChanged = true;
                    }
                    if (hasChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19:
            {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // With the cache service bound, the file is deleted directly; otherwise a
                        // DELETE intent starts the cache service for that URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.announcermobilelegendsmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other position starts that track through
        // playTrackAt.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getActivityAnalyticsName();
        getActivityTitleForAnalytics();
    }

    /**
     * Example: title 'Hero', artist 'X', year 'Y' and no album gives 'Hero (X, Y)', plus a space
     * and the URI when it is shareable. With no title the URI alone is used, and an empty item
     * gives an empty part. The result is always wrapped in listening_to.
     */
    private String buildTrackText(AudioItem item) {
        String toShare = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Format: Title (Album, Artist, Year) with whichever parts are present
                if (hasAlbum || hasArtist || hasYear) {
                    // Album, artist and year keep that order and are joined with commas. Example:
                    // album 'A' and year 'Y' only gives 'Title (A, Y)'.
                    String elements = title + " (";
                    if (hasAlbum) {
                        elements += album;
                        if (hasArtist) {
                            elements += ", " + artist;
                        }
                        if (hasYear) {
                            elements += ", " + year;
                        }
                    } else if (hasArtist) {
                        elements += artist;
                        if (hasYear) {
                            elements += ", " + year;
                        }
                    } else if (hasYear) {
                        elements += year;
                    }
                    title = elements + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                toShare = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    toShare = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, toShare);
    }
}
