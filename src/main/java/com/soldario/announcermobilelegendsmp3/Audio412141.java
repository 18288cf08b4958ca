/*
 * Shows a list of audio tracks and drives playback of them through a bound AudioService, with
 * play, pause, previous, next, seek, shuffle and repeat controls. The playlist is either built at
 * once from resource arrays or, when those arrays need expanding, loaded or expanded by
 * Audio412141_PlaylistManager, whose results come back as local broadcasts and are handed over
 * through its static loaded-playlist slot. onStart binds the player and cache services and
 * registers three receivers, and onStop undoes each of these, so the service references and
 * receivers are only live between those two calls. Shuffle and repeat modes persist in a named
 * preferences file, while the scroll position and current track go to the activity's own
 * preferences. A long-press menu per row offers track info, share, caching actions and setting the
 * track as ringtone, notification or alarm sound, which first passes a write-settings grant and
 * then a storage permission.
 */
package com.soldario.announcermobilelegendsmp3;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the transport buttons, the item-click listener for playlist rows
 * and the builder of each row's context menu, so all three kinds of input land in methods of this
 * activity.
 */
public class Audio412141 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuCreator {

    /**
     * Shared by every instance because it is static; its only use here is answering
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Stays -1 until onCreate resolves the app label resource; the share paths use it to build a
     * fallback text with the app name.
     */
    int appLabelResId = -1;
    private static boolean defaultFlag = true;
    private View trackInfoView;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view was missing. Several
     * paths compare it with the no_track string before overwriting the title, and it is saved in
     * the instance state and re-applied in onCreate.
     */
    private String statusText;

    /**
     * The item whose details the progress dialog (id 3) is fetching. It is saved as
     * "GettingTrackInfo", so a recreated screen re-runs the fetch; showTrackInfo, a cancelled
     * progress dialog, an unreadable asset and onDestroy each clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so a cancelled progress dialog or onDestroy can cancel it.
     */
    LoadTask pendingTask;
    /**
     * Compared with a live stream's URI by differsFromLastFailedStream; it round-trips through the
     * instance state under "LastBad7Html". Being volatile, a write on any thread is seen by the
     * main thread that reads it.
     */
    volatile String lastFailedStreamUrl;
    /**
     * Request code of the pending sound action (1 ringtone, 2 notification, 3 alarm) carried
     * across the settings screen and permission dialogs; -1 means nothing pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the pending sound action applies to; -1 when nothing is pending, and
     * reset together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * True when the track-type and file arrays call for expansion by the playlist manager. It
     * decides between loading and building the list in onCreate, reloading in onRestart and saving
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are present; onCreate
     * resets it to false, and each consumer clears it after use.
     */
    private boolean autoExpandPending;

    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by onServiceConnected or refreshList, whichever first finds both a playlist and a
     * bound service.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu, or null when the menu was built without it; the spinner
     * methods swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * replay it; it is also saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set true for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. It is saved so the dialog's text and scroll position
     * can be restored, and it makes onCreate ask for a fresh playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;
    /**
     * Reused so successive messages replace each other instead of queueing one toast per message.
     */
    private Toast toast = null;
    /**
     * Tint for transport controls and for active shuffle or repeat states; applyThemeColors
     * replaces this default.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle or repeat states, derived from the toolbar theme's subtitle color
     * when one is available.
     */
    private int indicatorColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean playerBound = false;
    /**
     * Set when a bind is issued, so onStart does not issue a second one while the first is still
     * pending; onStop resets it after unbinding.
     */
    private boolean bindRequested = false;
    private int displayRotation = -1;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the next blink tick applies to the elapsed-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so work posted from background callbacks
     * runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created each time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connection it takes the service out of the binder, adopts or hands over the playlist,
     * plays any pending auto-play track and restores the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The flag is set before refreshing so the UI code sees a connected player.
            playerBound = true;
            refreshPlayerUi();
            // onStop stops the blink, so a service still paused on this playlist has it started
            // again here.
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // If the service already holds this playlist, use its instance. If it has none, give it ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist. The error count is
                // reset and playing when ready is turned off, so the handover itself starts
                // nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending launch track wins over the auto-expand case; both flags are cleared so
                // refreshList does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoExpandPending = false;
                }
                else if (autoExpandPending) {
                    playTrack(0);
                    autoExpandPending = false;
                }
            }
            // Indicators come from the stored preferences, which every mode change writes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            playerBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Sets the current cache file and loads the activity's own cache file if not already
            // loaded, then starts the background pass that reconciles cache states with files and
            // the player.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfAbsent("Audio412141_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity through this field, so it has to be set before
            // execute.
            cacheSyncTask.activity = Audio412141.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The cache service reference itself is cleared in onStop rather than here.
            cacheControl = null;
        }
    };

    /**
     * Builds the share text for one item from its title, album, artist, year and shareable URI,
     * then wraps it in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket lists the present fields in the order album, artist, year, joined by
                // ", "; for example title "Intro", artist "Band" and no album or year give "Intro
                // (Band)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable URI is appended after a space, so the example becomes "Intro (Band)
                // " followed by the URI.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else {
                // Without a title, fall back to the item's URI.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // With neither title nor URI the wrapped text is empty, so the result is the listening_to
        // string formatted with "".
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of the sound-setting flow, entered with the write-settings grant already held.
     * It records the request, then asks for storage permission when it is missing, either directly
     * or after an explanation dialog; when it is already held it applies the sound at once.
     */
    private void checkPermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // A request issued from here is answered in onRequestPermissionsResult under the same
        // request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested again once the user confirms.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // OK re-issues the request with the stored code; Cancel or any other
                            // button drops the pending action.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio412141.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog counts the same as Cancel.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the stored code picks the sound type (1 ringtone, 2
            // notification, 3 alarm), any other code does nothing, and the pending fields are
            // cleared either way.
            switch (pendingRequestCode) {
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error broadcasts; neither
     * action triggers any work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.announcermobilelegendsmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            }
            else if ("com.example.announcermobilelegendsmp3.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do.
        }
    }

    /**
     * Chooses icon and tint per repeat mode: OFF shows the plain repeat icon in the dim indicator
     * color, ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in the
     * control color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
     * mode under "REPEAT_MODE". commit writes synchronously, so getRepeatMode reads the new value
     * at once. A null or empty message means no toast, which the menu entries use.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String message,
                        DialogInterface.OnClickListener clickListener,
                        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; for example isPlaying true
     * while the service plays another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI differs from the stream whose last lookup failed; null never differs.
     */
    private boolean differsFromLastFailedStream(String url) {
        if (url != null && !url.equals(lastFailedStreamUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Needs the cache service to be bound, and treats the stored file name as a path that must
     * exist on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * First step of the sound-setting flow when the write-settings grant is missing. OK opens the
     * system screen for this package with request code 50; onActivityResult picks the flow up from
     * the stored pending fields.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The toast is created once with empty text and then only re-texted and re-shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A title color of -1 means derive it from the toolbar theme; if the theme attribute resolves
     * to 0, controlColor keeps its previous value. The derived colors are then applied to every
     * transport control and indicator that exists in the layout.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int swatchResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchResId != 0) {
                titleColor = ThemeUtils.getTitleTextColor(ThemeUtils.createThemedContext(this, swatchResId));
                controlColor = titleColor;
            }
        }
        else {
            controlColor = titleColor;
        }
        // indicatorColor falls back to controlColor unless the toolbar theme supplies a subtitle
        // color.
        indicatorColor = controlColor;
        int swatchResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchResId != 0) {
            indicatorColor = ThemeUtils.getSubtitleTextColor(ThemeUtils.createThemedContext(this, swatchResId), controlColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index and a non-live track,
     * and shows a toast for the first one that fails. Otherwise it starts SetRingtoneService with
     * the item, the playlist's asset folder and the sound type.
     */
    private void setAsRingtone(int index, int whatRingtone) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(whatRingtone)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // set on any device.
                    if (hasTelephony() || whatRingtone != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.announcermobilelegendsmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.announcermobilelegendsmp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra("com.example.announcermobilelegendsmp3.SetRingtoneService.RINGTONE_TYPE",
                                whatRingtone);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(whatRingtone)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the local index, takes the item from the adapter, hands the playlist to the service and
     * sends the play action with the index through startService, so playback is a started command
     * rather than tied to the binding. Without an adapter item or a service only the local index
     * moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.announcermobilelegendsmp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view also makes refreshPlayerUi's trackTitleView == null
            // test pass, so the title is re-read from the service for the new track.
            trackTitleView = null;
            // If the service is not yet bound, the play intent also serves as the bind intent;
            // onServiceConnected then refreshes the UI.
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getActivityEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int whatRingtone) {
        int resId;
        switch (whatRingtone) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + whatRingtone);
        }
        return getString(resId);
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Registers an empty playlist shell carrying the current modes in the manager's static slot,
     * then starts the EXPAND action with the resource array IDs and file name, asking for a save
     * afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR, handled by
     * PlaylistManagerReceiver, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio412141_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio412141/playlist_849389_731979_412141";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio412141_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio412141_track_files);
        intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio412141_track_titles);
        intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio412141_track_descriptions);
        intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio412141_track_types);
        intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME",
                "Audio412141_playlist.json");
        intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file no older than the given age; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.action.LOAD",
                null, this, Audio412141_PlaylistManager.class);
        intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME",
                "Audio412141_playlist.json");
        intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Attaches a new adapter the first time or swaps the playlist into the existing one, restores
     * the saved scroll row, then consumes any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio412141);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex lives in the activity's own preferences, written by savePlaybackState, not in
        // the named file that getPrefs opens.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped or paused on a different
                // playlist, so a track already playing from this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is consumed even when the test above skipped playing it.
                autoPlayTrack = -1;
            }
            else if (autoExpandPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending there is no flag to clear.
                return;
            }
            autoExpandPending = false;
        }
    }

    /**
     * Named file that holds "REPEAT_MODE" and "PLAYLIST_MODE".
     */
    private SharedPreferences getPrefs() {
        SharedPreferences settings = getSharedPreferences(
                "com.example.announcermobilelegendsmp3.AudioActivity", Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * The stored name defaults to OFF; valueOf throws IllegalArgumentException for an unknown
     * name. The fallback chain of playlist, service and OFF is only reached when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode under the key "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null){
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) and, with a playlist, its player
     * state and current index. Nothing is written until the layout manager exists.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The player may hold a different instance of the same playlist.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE means
     * no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || (manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the refresh item for a progress view, or, with no menu yet, sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshSpinner() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time, since onStop drops it. With no service, or one
     * playing another list, the controls are reset to an idle "no track" state; otherwise they are
     * filled from the service and the seek listener is installed.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is only taken when the title view was dropped or the
                    // title is empty or still the no-track placeholder, so an error message or
                    // text from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    String currentTime;
                    // -1 from the service means no known position; for example 65000 ms shows as
                    // whatever TimeFormat makes of it, and -1 shows 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTime = TimeFormat.format(currentPos);
                    } else {
                        currentTime = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second position updater, which reschedules itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each refresh; touch start and end are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                // Uses the same playing test as the idle path, through updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static slot and starts the SAVE action for
     * the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.action.SAVE",
                null, this, Audio412141_PlaylistManager.class);
        intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME",
                "Audio412141_playlist.json");
        Audio412141_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Handler used for the blinking of the elapsed time as a visual reminder the audio track is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the elapsed-time label between visible and invisible; blinkVisible
            // holds the state for the next tick.
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            // Posted on the seek bar; the loop ends on the first tick that finds the service not
            // playing, and does nothing once onStop has dropped the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormat.format(currentPos));
                    } else {
                        // -1 from the service goes to the bar unchanged while the label shows
                        // 0:00.
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blinking and leaves the time label visible, so a stop never leaves it hidden;
     * nothing happens before the label has been looked up.
     */
    private void stopBlink() {
        if (blinkHandler != null) {
            if (currentTimeView != null) {
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /* Event listener for when the user selects an item from the list. */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getActivityEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the player's local broadcasts; anything that arrives while the service is not on
     * this playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.example.announcermobilelegendsmp3.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.STATE");
                // The state extra is parsed with valueOf, so a missing or unknown name throws.
                AudioService.State audioState = AudioService.State.valueOf(state);
                switch (audioState) {
                    // Paused keeps the time shown but blinks it and offers play.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped clears the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows pause right away and resets the position before any playback
                    // data arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Every state change redraws the rows, whose look can depend on the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.announcermobilelegendsmp3.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.announcermobilelegendsmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.example.announcermobilelegendsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by the no-track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    	nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.announcermobilelegendsmp3.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.example.announcermobilelegendsmp3.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service holds the same playlist as a
     * different instance, the new list's current index is moved to the track the service is on,
     * and the service's state is copied; a service on a different playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.checkConsistency();
                if (!currentList.isIdentical(playlist)) {
                    if (!currentList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Get the index of the currently playing track in the new list.
                    int index = currentList.getCurrentIndex();
                    // The service's own index is kept when its item matches the playing track;
                    // otherwise the playing item is searched for in the new list, first as an
                    // item, then by URI, and -1 means it was not found.
                    if (index == -1
                            || !AudioItem.sameTrack(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found or out of range leaves the new list's index as
                    // loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the local one and
     * takes the stored modes; a missing saved playlist starts an expansion; errors only matter
     * when expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: false with no service or when the
                // service holds a different playlist, true when the service holds none or the same
                // one as the old local list.
                boolean isPlayingThis = audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                            ? false
                            : true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio412141_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The stored preferences win over the modes saved inside the loaded list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once, unlike the expanded branch, whose
                    // manager call already asked to save after expanding.
                    savePlaylist();
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();
                    // As in onServiceConnected, a paused player on this list resumes the blink.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThis = audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                            ? false
                            : true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio412141_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even when no playlist was delivered.
                hideRefreshSpinner();
            }
            else if ("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        // Only an expansion error ends the spinner; save and load errors leave the
                        // UI as it is.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks the radio entries that match the stored modes; any shuffle mode other than SEQUENTIAL
     * checks "on", and a repeat mode outside ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int checkMenuId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkMenuId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = shuffleSubMenu.findItem(checkMenuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int checkMenuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = repeatSubMenu.findItem(checkMenuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * SEQUENTIAL resets the icon and uses the dim indicator color; SHUFFLE keeps the current icon
     * and uses the control color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and, separately, to the service's list, then redraws the
     * indicator and stores the mode under "PLAYLIST_MODE" with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled again only when there is no local list or
            // hasSameOrder reports that its order differs from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio412141_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Code 50 is the write-settings screen opened by requestSettingsPermission; with the grant in
     * place the stored action moves on to the storage step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingTrackIndex != -1) {
                        checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the two indicators; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        switch (viewId) {
            // Hands the playlist to the service and plays its current index, or 0 without a
            // playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.announcermobilelegendsmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getActivityEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.prev:
                // When the service is on this playlist the move goes to it; otherwise only the
                // local index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist!= null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist!= null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }
    }

    /**
     * Sets up the controls and list, restores saved state, then either starts the manager loading
     * an expandable playlist or builds the playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio412141_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getLabelResId(this);
        }

        boolean playlistLoading = false;
        boolean trackInfoRequested = false;
        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight counts as an info request, so the playlist load below
            // asks for a zero maximum age.
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();
        // A recreated screen does not replay the launch's track, which may be playing on.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoExpandPending = false;
        // When the manager is already working, no new load is started; its broadcast will deliver
        // the playlist.
        playlistLoading = Audio412141_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio412141_track_types,
                    R.array.Audio412141_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while track info is being shown or fetched, otherwise 86,400,000 ms, which is
                // 24 hours.
                long maxAgeMilliseconds = showingTrackInfo || trackInfoRequested
                        ? 0L
                        : 86400000L;
                startPlaylistLoad(maxAgeMilliseconds);
            }
            else {
                // A playlist without expansion is built straight from the four resource arrays
                // under the fixed name that expandPlaylist also uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio412141/playlist_849389_731979_412141";
                playlistBuilder = playlistBuilder.fromResources(this,
                                R.array.Audio412141_track_files,
                                R.array.Audio412141_track_titles,
                                R.array.Audio412141_track_descriptions,
                                R.array.Audio412141_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        }
        else {
            // On a recreated screen the expandable and refresh flags were restored from the bundle
            // above, so they are only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio412141_track_types,
                        R.array.Audio412141_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio412141_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Content of the track info dialog. onPrepareDialog displays it, showTrackInfo sets it, and
     * the instance state carries it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the item, and removeDialog discards the
                        // managed dialog, so the next showDialog(3) builds a new one.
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

    /**
     * Forces the share item into the action bar with its icon when sharing is enabled, and keeps
     * the refresh item only when needRefreshAction holds, replaying a spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem has to be set before showRefreshSpinner, which otherwise only remembers
        // the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the position and re-expands the list; goto_current_track only shows the
     * no-current-track toast; share builds the text from the service or the list; the repeat
     * entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean processed = false;
        switch (itemId) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getActivityEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.share:
                processed = true;
                String nowPlayingText = "";
                // Share text comes from the service when it is prepared, otherwise from the local
                // current item, and finally from the app name when both are empty.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder text is not shared as if it were a title.
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With neither a service track nor a local current item, the app name fills the
                // text.
                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getName(this, appLabelResId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            // The shuffle entries leave processed false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        if (!processed) {
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll row and playback position whenever the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * For dialog 2, fills the sheet from the stored fields; for dialog 3, starts the fetch for
     * pendingTrackItem, or removes the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // set title text
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        // An empty title shows the no-title placeholder instead of blank text.
                        if (title == null || title.length() == 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            titleText.setText(title);
                        }
                    }

                    // Artist, album, year, stream status and description each hide their heading,
                    // divider and text together when empty, and show all three otherwise.
                    View heading, line;
                    TextView textView;

                    // Artist
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Get album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Get year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Get description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = false;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        hasDescription = true;
                    }
                    if (!hasDescription) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; the offset comes from the saved state or 0 for a new sheet.
                                scrollView.post(new Runnable(){

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                boolean liveStream = item.trackType.isLiveStream();
                if (liveStream) {
                    // A live stream whose URI matches the last failed one skips the network fetch
                    // and shows only title and description; for example last failure "x" and item
                    // "x".
                    if (differsFromLastFailedStream(item.uri)) {
                        pendingTrackItem = item;
                        StreamStatusTask infoTask = new StreamStatusTask(new Audio412141_StreamStatusCallback(this, item));
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    // Tags found go to the info dialog; a track without tags shows it with the item's
                    // own text, and one that can't be read ends in a toast.
                    final LoadCallbacks<TrackInfo> listener = new LoadCallbacks<TrackInfo>() {
                        @Override
                        public void handleResult(AudioItem audioItem, TrackInfo trackInfo) {
                            new Audio412141_TrackTagsCallback(Audio412141.this, item).onTrackInfo(trackInfo);
                        }

                        @Override
                        public void handleError(AudioItem audioItem, boolean missingData) {
                            mainHandler.post(missingData ? new Audio412141_ShowUntaggedTrackInfo(Audio412141.this, item) : new Audio412141_TrackInfoFailedToast(Audio412141.this));
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist.assetFolder;
                            // A non-empty asset folder prefixes the path; for example folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException for missing or compressed assets; that ends
                            // like an unreadable track.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio412141_TrackInfoFailedToast(this));
                            }
                        }
                    }
                    else {
                        // Items that are not assets are read by URI.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Removal is posted so it runs after this prepare call has returned.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * Called from a background task and hops to the main thread. An empty result shows only title
     * and description; otherwise stream status, listener counts and bitrate are added.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clearing the pending fields first means a rotation after this point saves no item, so
        // the fetch is not repeated.
        pendingTask = null;
        pendingTrackItem = null;
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog goes away before the info dialog is shown.
                removeDialog(3);
                String trackText;
                String lineSeparator;
                // An empty result is recognised by identity with LoadResult.empty().
                if (result != null && result != LoadResult.empty()) {
                    lineSeparator = System.getProperty("line.separator");
                    // A stream title is added after a blank line; for example title "Radio" and
                    // stream title "News" give "Radio", an empty line, then "News".
                    if (result.getStreamTitle().length() > 0) {
                        trackText = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                    }
                    else {
                        trackText = item.title;
                    }
                    trackInfoTitle = trackText;
                    // A non-zero status reads as online; the lines that follow give current and
                    // unique listeners, peak, maximum and bitrate.
                    String metadataText = getString((result.status != 0)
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
                            + getString(R.string.metadata_bitrate,
                                    result.bitrate);
                    trackInfoShoutcast = metadataText;
                }
                else {
                    trackText = item.title;
                    trackInfoTitle = trackText;
                    trackInfoShoutcast = "";
                }
                String desc = item.description;
                // Artist, album and year are blanked so values from an earlier tag lookup do not
                // show for a stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = desc;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastFailedStream(item.uri);
            }
        });
    }

    /**
     * Builds a row's long-press menu. The group id selects the action in onContextItemSelected and
     * the item id carries the row position; the track info entry needs an item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

       if (playlist != null && playlist.isValidIndex(position)) {

           AudioItem audioItem = playlist.getItem(position);
           if (audioItem != null) {

               contextMenu.setHeaderTitle(audioItem.title);
               contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
           }
           else {
               contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
           }
           if (ringtoneEnabled && hasTelephony()) {
               contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
           }
           if (notificationEnabled) {
               contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
           }
           if (alarmEnabled) {
               contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
           }
           if (shareEnabled) {
               contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
           }
       }
    }

    /**
     * Dispatches on the group id; item id -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 first need the write-settings grant, then the storage permission. The
            // position rides along as pendingTrackIndex.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, itemId);
                    }
                    else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, itemId);
                    }
                    else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, itemId);
                    }
                    else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                // Shares one row's text, falling back to the app name when that text is empty.
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                String appName = AppInfo.getName(this, appLabelResId);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // fetch.
            case 6: {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
                return true;
            }
            // Downloads a cacheable, non-live track and plays it afterwards. A PendingIntent
            // carries the play action with the index, playlist id, manager prefix, title and a
            // nested reload intent; each PendingIntent gets its own request code from
            // NotificationIds.next().
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        int notificationId = NotificationIds.next();

                        Playlist savedPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.example.announcermobilelegendsmp3.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.example.announcermobilelegendsmp3.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
                        if (savedPlaylist != null) {
                            intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYLIST_ID", savedPlaylist.id);
                        }
                        intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio412141_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.example.announcermobilelegendsmp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio412141_PlaylistManager.createLoadIntent(
                                this, "Audio412141_playlist.json");
                        intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent openIntent = PendingIntent.getService(this, notificationId, intent, 0);
                        if (openIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD command with AUTOPLAY and the play intent is sent to the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, openIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.example.announcermobilelegendsmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY_INTENT", openIntent);
                                startService(downloadIntent);
                            }
                            getActivityEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Same download as above without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.example.announcermobilelegendsmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling a download needs the cache service to be bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both group 14 and 15 play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getActivityEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause only applies when the row is the current track of the playlist the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Stop follows the same rule as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Restart from the beginning: the current track is also sought to 0, while another row
            // only has its cached progress reset, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or by a DELETE command when it is
            // not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.example.announcermobilelegendsmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Codes 1 to 3 set the matching sound for pendingTrackIndex when the first result is a grant;
     * an empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,  RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending action is cleared whatever the outcome, including for codes this activity
        // did not issue.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, resets ads and then re-expands if the manager's status is
     * EXPANDED or reloads with a 24-hour maximum age if it is SAVED; other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio412141_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000L;
                startPlaylistLoad(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info sheet's scroll offset is only captured
     * while the sheet is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (pendingTrackItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outBundle.putString("LastBad7Html", lastFailedStreamUrl);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player once until onStop, binds the cache service on every start, registers the
     * three receivers, which onStop removes, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerMode(this);
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // PLAYER_TYPE 0 travel with the bind intent.
            Intent intent = new Intent("com.example.announcermobilelegendsmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.announcermobilelegendsmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.example.announcermobilelegendsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.announcermobilelegendsmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.announcermobilelegendsmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.announcermobilelegendsmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.announcermobilelegendsmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.announcermobilelegendsmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.announcermobilelegendsmp3.Audio412141.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio412141_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            audioCacheService = null;
            cacheServiceBound = false;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        // stopBlink stops the blink with the screen; onServiceConnected starts it again when
        // paused.
        stopBlink();
        hideRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged; the title color goes to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the superclass.
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through it.
         */
        Audio412141 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.hasCachedFile) {
                                    // A cached-file flag without storage or without the file on
                                    // disk is cleared.
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus state = cacheItem.status;
                                if (downloadsAllowed && state == CacheItem.CacheItemStatus.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                CacheItem.CacheItemStatus newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache status.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.hasCachedFile) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A file that is still present leaves changed untouched
                                        // for that row.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
