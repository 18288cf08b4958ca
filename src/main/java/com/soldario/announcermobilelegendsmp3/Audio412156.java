/*
 * Lists this screen's playlist, plays a tapped row through the bound AudioService and shows a
 * row's track info in dialogs. The list is either built at once from the resource arrays or
 * obtained from Audio412156_PlaylistManager, whose local broadcasts (loaded, not loaded, expanded)
 * arrive at managerReceiver while the screen is started. A track-info request runs as a chain: the
 * context menu stores pendingTrackItem and shows the progress dialog (id 3), onPrepareDialog
 * starts a stream-status, asset-tag or URI-metadata task, and a callback or posted runnable fills
 * the trackInfo fields, removes dialog 3 and shows dialog 2. onPrepareDialog then fills dialog 2
 * from those fields, and onSaveInstanceState keeps them across recreation.
 */
package com.soldario.announcermobilelegendsmp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists its own playlist, plays a tapped row through AudioService and shows a row's track info.
 */
public class Audio412156 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuCreator {

    /**
     * The last live-stream address whose status lookup was cancelled or failed; the stream
     * callback writes it and onPrepareDialog compares it with the next live item's URI to skip a
     * repeat lookup.
     */
    volatile String lastFailedStreamUrl;
    /**
     * The texts shown by the info dialog (id 2), set by a callback before showDialog(2);
     * onPrepareDialog hides the heading, line and text of each one that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Stream status lines built by showTrackInfo for a live stream with a non-empty result; empty
     * for every other path.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is up; OK or cancel clears it, and it is saved so the dialog is refilled
     * after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's ScrollView, read at save time and reapplied by a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info the progress dialog is fetching; null means nothing is pending, which
     * makes onPrepareDialog(3) remove that dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the screen is
     * destroyed, and cleared when a result arrives.
     */
    LoadTask pendingTask;

    /**
     * Null until onCreate builds the fixed list or a manager broadcast delivers one.
     */
    private Playlist playlist;
    /**
     * Decides whether the list goes through the manager (load, expand, save) or is built from the
     * arrays each time.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    /**
     * Row tapped before the player was bound; -1 means none, and a later tap replaces an earlier
     * one.
     */
    private int pendingPlayIndex = -1;
    private RecyclerView recyclerView;
    /**
     * Inflated when dialog 2 is created; dialog 2 is never removed, so this view is reused and
     * refilled on each show.
     */
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so every runnable posted to it runs there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Bound in onStart and unbound in onStop, so audioService is only set while the screen is
     * started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceRef yields the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // A row tapped before the player was reachable plays now.
            int index = pendingPlayIndex;
            // Reset before replaying, so the index is played once and not again on a later
            // reconnect.
            pendingPlayIndex = -1;
            if (index >= 0) {
                onItemClick(index);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Cleared so taps queue in pendingPlayIndex instead of using a lost service.
            audioService = null;
        }
    };

    /**
     * Handles the three manager broadcasts registered in onStart; the action decides between
     * requesting an expansion and taking the finished list.
     */
    private BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio412156_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No usable saved copy: the manager fills an empty playlist from the arrays and saves it.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio412156.this);
                // Same name, load mode and owner as the fixed list built in onCreate.
                playlistBuilder.name = "Audio412156/playlist_849389_731979_412156";
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.ownerClassName = Audio412156.this.getClass().getName();
                // Made the manager's current playlist before the expand request is sent.
                Audio412156_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
                // The four array ids, the file name and the save flag match those used for this
                // list in onCreate and onStop.
                Intent expand = new Intent(Audio412156_PlaylistManager.ACTION_EXPAND, null, Audio412156.this,
                        Audio412156_PlaylistManager.class);
                expand.putExtra(Audio412156_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio412156_track_files);
                expand.putExtra(Audio412156_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio412156_track_titles);
                expand.putExtra(Audio412156_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Audio412156_track_descriptions);
                expand.putExtra(Audio412156_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio412156_track_types);
                expand.putExtra(Audio412156_PlaylistManager.EXTRA_FILENAME, "Audio412156_playlist.json");
                expand.putExtra(Audio412156_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                // The expanded list comes back through this receiver as an expanded broadcast.
                startService(expand);
            }
            else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                playlist = Audio412156_PlaylistManager.getCurrentPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    };

    /**
     * Called from AndromoActivity.onCreate before the toolbar lookup, so the layout must hold both
     * the toolbar and the recycler view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view and the action bar, which findViewById and
        // setToolbarTitle below rely on.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio412156_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the possibly null playlist and gets the real one through
        // setPlaylist; this activity serves as both its click listener and its context menu
        // creator.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio412156));

        // The info dialog comes back after rotation with what it showed.
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // An expandable list is loaded from its saved copy of up to a day old, else expanded by the
        // manager; a fixed one is built from the arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio412156_track_types, R.array.Audio412156_track_files);
        // While the manager is already loading or expanding, as after a rotation, no new request
        // is made and the list arrives by broadcast.
        if (!Audio412156_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                Intent intent = Audio412156_PlaylistManager.createLoadIntent(this, "Audio412156_playlist.json");
                // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the age limit for the saved copy.
                intent.putExtra(Audio412156_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                startService(intent);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio412156/playlist_849389_731979_412156";
                // fromResources returns a builder, hence the reassignment before the mode and
                // owner are set.
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio412156_track_files,
                        R.array.Audio412156_track_titles,
                        R.array.Audio412156_track_descriptions,
                        R.array.Audio412156_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.ownerClassName = this.getClass().getName();
                // Built and handed to the adapter at once; no broadcast is involved for a fixed
                // list.
                playlist = playlistBuilder.build();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the connection then reaches
        // playerConnection.
        Intent intent = new Intent("com.example.announcermobilelegendsmp3.audio.action.START", null, this,
                AudioService.class);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        // The filter actions are built from the manager's prefix and must match the broadcasts it
        // sends, including the not-loaded action tested in the receiver.
        String prefix = Audio412156_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered only between onStart and onStop, so a broadcast sent while the screen is
        // stopped is not received here.
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved when the screen leaves, unless the manager is still busy with it.
        if (playlistExpandable && !Audio412156_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager saves its current playlist, so this screen's list is made current before
            // the save request.
            Audio412156_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent(Audio412156_PlaylistManager.ACTION_SAVE, null, this,
                    Audio412156_PlaylistManager.class);
            intent.putExtra(Audio412156_PlaylistManager.EXTRA_FILENAME, "Audio412156_playlist.json");
            startService(intent);
        }
        // Unbinding does not call onServiceDisconnected, so audioService is cleared by hand and
        // taps queue until the next bind.
        unbindService(playerConnection);
        audioService = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
    }

    @Override
    protected void onDestroy() {
        // A lookup still running when the screen is destroyed is cancelled and dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        outBundle.putString("LastBad7Html", lastFailedStreamUrl);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is up; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * Hands the playlist to the player and plays the row; before the player is bound, the row waits
     * for the connection.
     */
    @Override
    public final void onItemClick(int position) {
        // The player gets this screen's playlist before the current index is set and the play
        // request is sent with the same position.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayWhenReady(false);
            playlist.setCurrentIndex(position);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.example.announcermobilelegendsmp3.extra.TRACK_INDEX", position);
            intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
            startService(intent);
        }
        else {
            // Replayed from onServiceConnected once the player is bound.
            pendingPlayIndex = position;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The menu item id carries the row position and group 6 marks it, so onContextItemSelected
        // can find the item again.
        contextMenu.setHeaderTitle(playlist.getItem(position).title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 is the track-info item added in onCreateItemContextMenu.
        if (item.getGroupId() == 6) {
            // Stored before showDialog(3), because onPrepareDialog(3) reads it to start the
            // lookup.
            pendingTrackItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info and dialog 3 is the progress shown while it is fetched;
        // any other id goes to the base class.
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog hosts it through setView.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a later save records that no
                            // info is showing.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:
                // Indeterminate because the lookups report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is pending: it cancels the task, drops the item
                        // and removes the dialog so the next request creates it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog(2), so the reused view is refilled with the current fields.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the no-title text instead.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
                else {
                    titleText.setText(trackInfoTitle);
                }
                // values and views are parallel by index, and views[i][2] is the text view; for
                // example, an empty trackInfoYear hides the year heading, line and text.
                String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
                int[][] views = {
                        {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                        {R.id.album_heading, R.id.album_line, R.id.album_text},
                        {R.id.year_heading, R.id.year_line, R.id.year_text},
                        {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                        {R.id.description_heading, R.id.description_line, R.id.description_text}};
                for (int i = 0; i < values.length; i++) {
                    boolean hasValue = values[i] != null && values[i].length() > 0;
                    for (int viewId : views[i]) {
                        trackInfoView.findViewById(viewId).setVisibility(hasValue ? View.VISIBLE : View.GONE);
                    }
                    if (hasValue) {
                        ((TextView) trackInfoView.findViewById(views[i][2])).setText(values[i]);
                    }
                }
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Posted so the scroll is applied after the refilled view is laid out.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
        else if (id == 3) {
            // Live streams fetch station info only when the URI differs from the last failing
            // one; the same URI shows the item without it. Assets are read through a file
            // descriptor, relative to the playlist folder, and other items are fetched by URI.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams use the status lookup, assets are read by descriptor, and every
                // other item is fetched by URI.
                if (item.trackType.isLiveStream()) {
                    // A null URI, or one equal to the last failing address, skips the lookup and
                    // shows the title and description.
                    if (item.uri != null && !item.uri.equals(lastFailedStreamUrl)) {
                        // The callback sends a result to showTrackInfo and records the URI on a
                        // cancelled or failed lookup.
                        StreamStatusTask infoTask = new StreamStatusTask(new StreamStatusCallback(this, item));
                        pendingTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                    else {
                        // An empty result makes showTrackInfo leave out the stream status lines.
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else {
                    // Tags found go to the info dialog; a track without tags shows it with the item's
                    // own text, and one that can't be read ends in a toast.
                    final LoadCallbacks<TrackInfo> listener = new LoadCallbacks<TrackInfo>() {
                        @Override
                        public void handleResult(AudioItem audioItem, TrackInfo trackInfo) {
                            new TrackTagsCallback(Audio412156.this, item).onTrackInfo(trackInfo);
                        }

                        @Override
                        public void handleError(AudioItem audioItem, boolean missingData) {
                            // missingData true shows the item's own title and description; false
                            // ends in the failure toast.
                            mainHandler.post(missingData ? new ShowUntaggedTrackInfo(Audio412156.this, item) : new TrackInfoFailedToast(Audio412156.this));
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            // openFd throws IOException for missing or compressed assets; that ends
                            // like an unreadable track.
                            AssetFileDescriptor afd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                            // AssetInfoTask closes the descriptor once the retriever has it.
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Cleared before the toast, which removes dialog 3, so a later cancel
                            // of that dialog finds nothing pending.
                            pendingTask = null;
                            pendingTrackItem = null;
                            mainHandler.post(new TrackInfoFailedToast(this));
                        }
                    }
                    else {
                        // Non-live items that are not assets are read from their URI.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        pendingTask = fetchTask;
                        fetchTask.execute(item.uri);
                    }
                }
            }
            else {
                // Nothing is pending, as after recreation, so the dialog is removed on the next
                // loop pass.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Called from a background task and hops to the main thread. An empty result shows only title
     * and description; otherwise stream status, listener counts and bitrate are added.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Pending state is cleared at once on the calling thread; the dialog work waits for the
        // main thread.
        pendingTask = null;
        pendingTrackItem = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before the info fields are set and dialog 2 is
                // shown.
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // A null or empty result skips the stream lines, leaving just title and
                // description.
                if (result != null && result != LoadResult.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    // A stream title is appended after a blank line; title "Radio" and stream
                    // title "Song" give "Radio", an empty line, then "Song".
                    if (result.getStreamTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                    }
                    // Non-zero status reads online, zero offline; then current and unique
                    // listeners, peak, maximum and bitrate follow, one per line.
                    trackInfoShoutcast = getString((result.status != 0)
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // A stream carries no artist, album or year, so those rows are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Forwards a stream-status result to showTrackInfo and records the address of a cancelled or
     * failed lookup so the next request for it skips the lookup.
     */
    static final class StreamStatusCallback implements StreamStatusTask.Callback {
        final Audio412156 owner;
        final AudioItem item;

        StreamStatusCallback(Audio412156 outerInstance, AudioItem item) {
            owner = outerInstance;
            this.item = item;
        }

        @Override
        public final void onResult(LoadResult result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // only cancelled and failed lookups are remembered
            if ((code == StreamStatusTask.ERROR_CANCELLED) || (code == StreamStatusTask.ERROR_FAILED)) {
                owner.lastFailedStreamUrl = url;
            }
        }
    }

    /**
     * Turns a tag result into the info dialog; a null result gives empty artist, album and year,
     * and the stream text is always cleared.
     */
    static final class TrackTagsCallback implements DialogCallback {
        final Audio412156 owner;
        final AudioItem item;

        TrackTagsCallback(Audio412156 outerInstance, AudioItem item) {
            owner = outerInstance;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed and pending state cleared before the fields are set
            // and dialog 2 is shown.
            owner.removeDialog(3);
            owner.pendingTask = null;
            owner.pendingTrackItem = null;
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when a track has no tags: it shows the dialog with only the item's title and
     * description.
     */
    static final class ShowUntaggedTrackInfo implements Runnable {
        final Audio412156 owner;
        final AudioItem item;

        ShowUntaggedTrackInfo(Audio412156 outerInstance, AudioItem item) {
            owner = outerInstance;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.pendingTask = null;
            owner.pendingTrackItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when a track's tags cannot be read: it removes the progress dialog, then shows a long
     * toast.
     */
    static final class TrackInfoFailedToast implements Runnable {
        final Audio412156 owner;

        TrackInfoFailedToast(Audio412156 outerInstance) {
            owner = outerInstance;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
