/*
 * Shows a list of audio tracks with a player bar (play, pause, previous, next, seek, shuffle and
 * repeat), and plays them through a bound AudioService while a bound AudioCacheService keeps a
 * download state for each track. The playlist is built straight from four resource arrays, or,
 * when it is expandable, it goes through Audio412150_PlaylistManager, which loads, expands and
 * saves it in the background and hands the result back through getLastPlaylist and a local
 * broadcast. onStart binds both services and registers three local receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers. Service broadcasts update the
 * buttons, seek bar, title and list rows, but only while the service is playing this screen's
 * playlist. Long-pressing a track opens a menu that can show track info in a dialog, share the
 * track, or pass it to SetRingtoneService as a ringtone, notification or alarm sound once the
 * needed permissions are granted.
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

public class Audio412150
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
  /**
   * Dominant swatch colour from onToolbarSwatchReady, painted as the background of the music
   * controls.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is saved with the instance state, and refreshPlaybackUi
   * compares it with the no_track string to decide whether the service's now-playing text may
   * replace it.
   */
  private String statusText;
  /**
   * Set when the playback service connects and dropped in onDestroy; it is null before the first
   * connection, so callers check it before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache service connecting until onStop unbinds it; onStop calls unbindService
   * only when this is set.
   */
  private boolean cacheServiceBound;
  /**
   * Null while the cache service is not connected; the context menu actions then fall back to
   * starting AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  /**
   * The three receivers are non-null only while registered: onStart registers one when its field
   * is null, and onStop unregisters it and clears the field, so none is registered twice.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The CacheSyncTask started on each cache service connection; onStop cancels it and clears this
   * field.
   */
  private Audio412150.CacheSyncTask cacheTask;
  /**
   * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
   * onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's text, kept across recreation and reapplied by a posted
   * scrollTo.
   */
  int trackInfoScrollY;
  /**
   * These texts fill the info dialog; a null or empty one hides its heading, divider and text
   * view.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog (id 3) is shown; it is saved with
   * the instance state, and a restored one makes onCreate request the playlist with a max age of
   * 0.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch; cancelling the progress dialog or destroying the screen cancels it.
   */
  LoadTask currentTask;
  /**
   * Read by differsFromLastFailedStream and kept across recreation through the saved instance
   * state.
   */
  volatile String lastFailedStreamUrl;
  /**
   * When true the playlist comes from the manager service, is saved in onStop and is loaded or
   * expanded again in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to play once both the playlist and the service exist; onServiceConnected and
   * refreshAdapter clear it after acting on it.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null when the menu has not been built or the refresh action was
   * removed; startRefreshProgress swaps its action view for a spinner.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
   * spinner then and clears the flag.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action; it is set when the playlist is
   * expandable and kept in the saved state.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is open; its OK button and its cancel listener clear it.
   */
  boolean showingTrackInfo;
  /**
   * This screen's playlist. It may be replaced by the service's own instance when both describe
   * the same playlist, and then changes made by the service show here without copying.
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
   * Starts at -1 and is resolved once in onCreate; the share paths use it to put the app name into
   * the fallback text.
   */
  int appLabelResId = -1;
  /**
   * A parked save request (1 ringtone, 2 notification, 3 alarm) and its track, held while a
   * permission dialog or the system settings screen is open; -1 in both means none, and each
   * outcome resets them.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerMode streamMode = PlayerMode.STREAM;
  /**
   * A single reused Toast; see showToast.
   */
  private Toast toast = null;
  /**
   * Tint for play, pause, previous, next and the time and title labels; applyThemeColors replaces
   * this initial value.
   */
  private int controlColor = -536870913;
  /**
   * Tint for the shuffle and repeat buttons in their inactive state; applyThemeColors derives it
   * from the toolbar theme's subtitle colour.
   */
  private int indicatorColor = -536870913;
  /**
   * serviceBound is true once the playback service has connected; serviceStarted marks a bind that
   * was requested but may not have connected yet, so onStart does not bind a second time. onStop
   * resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * These four flags decide which long-press menu entries are added and whether choosing one does
   * anything.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share action.
   */
  private boolean shareMenuVisible = true;
  /**
   * Blink phase of the current time label, flipped on every blinkTimer tick.
   */
  private boolean timeVisible = false;
  /**
   * Created with the activity, so posted runnables run on the main thread; the info-fetch
   * callbacks use it to touch dialogs and toasts.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none; it is
   * consumed once by onServiceConnected or refreshAdapter.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the playback service. On connect it either adopts the service's playlist object, when
   * both are the same playlist, or gives the service this screen's playlist, when the service has
   * none or an empty one. A different non-empty playlist in the service is left untouched. It then
   * carries out any pending auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      // A track of this playlist that is paused makes the elapsed time blink again, because onStop
      // stopped the blink.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
        startBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // Holding the service's own instance means its index, order and state changes appear
            // in the list and adapter without copying.
            playlist = servicePlaylist;
            // The error count is reset and play-when-ready is turned off each time the service
            // gets or keeps a playlist here, just as playTrack does before it sends a play intent.
            audioService.errorCount = 0;
            audioService.setPlayWhenReady(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // Reached when the service has no playlist yet or an empty one, so the screen's playlist
          // becomes the service's.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setPlayWhenReady(false);
        }
        // An explicit track from the launching intent takes precedence over the generic request to
        // play track 0. Both requests are cleared after one play, so a later reconnect does not
        // play the track again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay)
        {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // The indicators come from the saved preferences, so they are correct even when no playlist
      // has arrived yet.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its old reference, so code that checks only
      // audioService for null can still reach it.
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service, sets it up with two data file names and starts a CacheSyncTask to
   * reconcile its entries with the playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadIfAbsent("Audio412150_cache.dat");
      // A fresh task runs on every connection, so the cache states are checked again after each
      // onStart.
      cacheTask = new CacheSyncTask();
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // Only cacheControl is cleared here; cacheService itself is dropped in onStop.
      cacheControl = null;
    }
  };

  // Toggles the current time label while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Visibility comes from the old flag value before the flip: with timeVisible starting
        // false, the first tick hides the label and the next one shows it. stopBlink forces the
        // label visible again.
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = (!timeVisible);
      }
    }
  });

  /**
   * Polls the service once a second while it plays, copying the position onto the seek bar and
   * time label. It stops rescheduling itself as soon as the service reports that it is not
   * playing, and refreshPlaybackUi posts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int seekPosition = audioService.getCurrentPosition();
        // A position of -1 means the service has none; the label then reads 0:00 instead of a
        // formatted time.
        if (seekPosition != -1)
        {
          seekBar.setProgress(seekPosition);
          setCurrentTime(formatTime(seekPosition));
        }
        else
        {
          seekBar.setProgress(seekPosition);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds the text for a shared track: the title, then any non-empty album, artist and year in
   * parentheses, then the uri when the item has a shareable one. Without a title the uri alone is
   * used, and a null item gives an empty inner text. The result is always passed through the
   * listening_to format string.
   */
  private String formatTrackText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        // Each part counts only when it is non-null and non-empty, so an empty album adds no stray
        // comma.
        boolean showAlbum = (album != null) && (album.length() > 0);
        boolean showArtist = (artist != null) && (artist.length() > 0);
        boolean showYear = (year != null) && (year.length() > 0);
        // Example: title "A", empty album, artist "B", year "C" gives "A (B, C)".
        if ((showAlbum) || (showArtist) || (showYear))
        {
          String details = title + " (";
          if (showAlbum)
          {
            details = details + album;
            if (showArtist) {
              details = details + ", " + artist;
            }
            if (showYear) {
              details = details + ", " + year;
            }
          }
          else if (showArtist)
          {
            details = details + artist;
            if (showYear) {
              details = details + ", " + year;
            }
          }
          else if (showYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        if (item.hasShareableUri()) {
          // A space separates title and uri when the title is non-empty; for example, title "A
          // (B)" and uri "u" give "A (B) u".
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else
      {
        // An item without a title falls back to its uri; if that is empty too, the inner text
        // stays empty.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Saves a track as ringtone, notification or alarm sound once storage write permission is held,
   * and otherwise asks for it. The request code doubles as the runtime permission request code, so
   * onRequestPermissionsResult can resume the same save.
   */
  private void requestSaveForType(int requestCode, int trackIndex)
  {
    // Stored first, because both the rationale dialog and the permission result read these fields
    // instead of the arguments.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Without the permission the save waits for onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale should be shown, the explanation dialog comes first and
      // the permission request starts only on OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any other button drops the pending request.
            case DialogInterface.BUTTON_POSITIVE:
              // The request uses the parked code, so the result arrives in
              // onRequestPermissionsResult under 1, 2 or 3.
              ActivityCompat.requestPermissions(Audio412150.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // Without a rationale the system dialog opens at once; the parked values stay set until
      // onRequestPermissionsResult clears them.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
    case 1:
      setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      // Request code 3 maps to the alarm sound type, matching getSoundTypeName.
      setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // Cleared after a direct save, so onActivityResult cannot run the same request again.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the manager service to load the playlist from Audio412150_playlist.json, passing the
   * given age in milliseconds as its max-age extra. The outcome arrives as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    Intent intent = new Intent("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.action.LOAD", null, this, Audio412150_PlaylistManager.class);
    intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME", "Audio412150_playlist.json");
    intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Fills the info dialog fields from a stream status result: the title with the stream title
   * under it, and a status block of online state, listener counts and bitrate. Artist, album and
   * year are cleared so those rows hide, and the description comes from the item.
   */
  private void fillTrackInfo(AudioItem item, LoadResult result)
  {
    String status;
    // LoadResult.empty() is compared by identity; a null or empty result gives the item title
    // alone and an empty status, which hides that section.
    if ((result != null) && (result != LoadResult.empty()))
    {
      String newLine = System.getProperty("line.separator");
      // Example: item title "T" and stream title "S" give "T", a blank line, then "S"; an empty
      // stream title leaves just "T".
      trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + newLine + newLine + result.getStreamTitle() : item.title;
      status = new StringBuilder()
        .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newLine)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(newLine)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(newLine)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      status = "";
    }
    trackInfoShoutcast = status;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Ends a stream status lookup: it clears the running task and posts the switch from the progress
   * dialog (3) to the info dialog (2) to the main thread.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result)
  {
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog dismisses the progress dialog and discards it, so the next info request
          // builds a fresh one.
          removeDialog(3);
          fillTrackInfo(item, result);
          // The scroll offset is reset so the new info starts at the top instead of where an
          // earlier one was left.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastFailedStream(item.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current icon and tints it with the control colour; SEQUENTIAL and any other
   * mode show the plain icon in the indicator colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = indicatorColor;
        break;
      case SHUFFLE:
        color = controlColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the screen's playlist and to the service's, saves it under
   * PLAYLIST_MODE, updates the button and shows the message if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service's playlist is shuffled on its own only when there is no screen playlist or
      // hasSameOrder reports a different order; otherwise a second shuffle is skipped.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain icon in the indicator colour, ONE_TRACK the repeat-one icon and ALL_TRACKS
   * the plain icon; both active modes end up tinted with the control colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      int color;
      switch (mode)
      {
      case OFF:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = indicatorColor;
        break;
      case ONE_TRACK:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = controlColor;
        break;
      case ALL_TRACKS:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        // This primary-colour filter is replaced by the control-colour filter set after the
        // switch.
        button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = controlColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a repeat mode to the service and the playlist, saves it under REPEAT_MODE, updates the
   * button and shows the message if one is given; null or empty messages show no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog by back or an outside touch goes
   * to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when the service is playing this screen's playlist, and play in every
   * other case; both views are looked up once and then cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = (isPlaying) && (isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCachedFilePresent(String fileName)
  {
    // fileName is the cached copy's own path; the check still needs the cache service bound.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(fileName).exists());
  }

  /**
   * False for a null url; true when no failure is recorded or the url differs from the recorded
   * one.
   */
  private boolean differsFromLastFailedStream(String url)
  {
    return (url != null) && (!url.equals(lastFailedStreamUrl));
  }

  private static String formatTime(int millis)
  {
    return TimeFormat.format(millis);
  }

  /**
   * Needed when Settings.System.canWrite is false: after OK it opens the system write-settings
   * screen for this package with request 50, and onActivityResult resumes the parked save if
   * permission was granted. Cancel and dismissal drop the parked request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:" + getPackageName()));
          startActivityForResult(intent, 50);
          break;
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping the service's current
   * track. Both callers assign the new list to the playlist field before calling, so the identity
   * check below compares the service's playlist with the new one.
   */
  private void applyPlaylistToService(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkConsistency();
        if (!servicePlaylist.isIdentical(playlist))
        {
          // A different playlist in the service is left alone: the method returns without calling
          // setPlaylist.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is used only while it still points at the item the service is
          // playing; otherwise that item is searched for in the new list, first as an item and
          // then by uri. Example: service index 4 while the playing item sits at 2 in the new list
          // gives index 2.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the player state into the new list so its rows can show it.
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service has no playlist yet; the error count is reset for the new
      // list.
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        // One Toast is reused so rapid messages replace each other.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * With titleSwatchColor -1 (no swatch), the control colour comes from the toolbar theme's title
   * text colour, or keeps its old value when the theme attribute is missing. The indicator colour
   * is the theme's subtitle colour, with controlColor passed as the second argument. Then every
   * control in the bar is tinted.
   */
  private void applyThemeColors(int titleSwatchColor)
  {
    if (titleSwatchColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        controlColor = ThemeUtils.getTitleTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      controlColor = titleSwatchColor;
    }
    indicatorColor = controlColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      indicatorColor = ThemeUtils.getSubtitleTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), controlColor);
    }
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView label = (TextView) findViewById(R.id.track_title);
    if (label != null) {
      label.setTextColor(controlColor);
    }
    label = (TextView) findViewById(R.id.time_current);
    if (label != null) {
      label.setTextColor(controlColor);
    }
    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    label = (TextView) findViewById(R.id.time_total);
    if (label != null) {
      label.setTextColor(controlColor);
    }
  }

  /**
   * Checks in turn that external storage is mounted, that a playlist exists, that the index gives
   * an item, that it is not a live stream, and, for ringtones, that the device has a phone radio.
   * Any failed check shows a long toast. Otherwise the item, the playlist's asset folder and the
   * RingtoneManager type go to SetRingtoneService.
   */
  private void setTrackAsSound(int trackIndex, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          if (item.trackType.isLiveStream())
          {
            // getSoundTypeName accepts only the three RingtoneManager types used by the callers
            // here.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else if ((!isTelephonyAvailable()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.example.announcermobilelegendsmp3.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.example.announcermobilelegendsmp3.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.example.announcermobilelegendsmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the label up on first use, because onStop drops other cached views and the layout may
   * not have it.
   */
  private void setTotalTime(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView) findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Plays one playlist position: it moves the playlist index, pushes the playlist to the service
   * and sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no item there
   * or the service is missing, although the playlist index has already moved.
   */
  private void playTrack(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // recyclerView is set in onCreate, so this needs onCreate to have run.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = null;
    if (adapter != null) {
      selectedItem = adapter.getItem(position);
    }
    if ((selectedItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setPlayWhenReady(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.example.announcermobilelegendsmp3.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi treat the title as not shown and
      // take the service's now-playing text.
      trackTitleView = null;
      // Without a live binding the same intent is used to bind; the interface then refreshes in
      // onServiceConnected instead of here.
      if (!serviceBound)
      {
        serviceStarted = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView) findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private String getSoundTypeName(int type)
  {
    int nameId;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      nameId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      nameId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      nameId = R.string.alarm_sound;
      break;
    default:
      // Only the ringtone, notification and alarm types are valid; any other type throws.
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }

  /**
   * statusText is recorded even when the view is missing, so the text is still saved and restored.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Asks the manager service to rebuild the playlist from the four track resource arrays and save
   * it to the playlist file. A playlist carrying only this screen's name, saved modes and owner
   * class is stored through setLastPlaylist before the service starts. The refresh spinner runs
   * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio412150_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio412150/playlist_849389_731979_412150";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio412150_PlaylistManager.setLastPlaylist(builder.build());
    intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio412150_track_files);
    intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio412150_track_titles);
    intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio412150_track_descriptions);
    intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio412150_track_types);
    intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME", "Audio412150_playlist.json");
    intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Binds the playlist to the list, creating the adapter on first use, scrolls to the saved
   * listIndex, then handles any auto-play request. Auto-play starts only when the service is
   * stopped, or paused on another playlist, so a track already playing for this list is not
   * restarted.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      // The activity is passed three times, as context, click listener and context-menu creator.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio412150));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      // Position saved by savePlaylistState; 0 when none was saved.
      int savedListPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedListPosition);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
          playTrack(autoPlayTrack);
        }
        // Cleared even when nothing was played, so the launch request is tried only once.
        autoPlayTrack = -1;
      }
      else
      {
        // Without any request there is nothing to consume; the flag is already false.
        if (!pendingAutoPlay) {
          return;
        }
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist))) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Holds the shuffle and repeat modes in a named file; list position and track are kept
   * separately in getPreferences, which is private to this activity class.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.example.announcermobilelegendsmp3.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The saved REPEAT_MODE wins, defaulting to OFF; valueOf throws IllegalArgumentException for an
   * unknown stored name. Since enum valueOf never returns null, the fallbacks to the playlist and
   * the service are reached only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null)
    {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL; the
   * fallbacks apply only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Called from onPause and before a manual refresh; refreshAdapter reads listIndex back to
   * restore the scroll position.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      // When no row is fully visible, the top is saved instead.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Most interface updates depend on this: controls and broadcasts affect this screen only while
   * the service's playlist is the same playlist as this one.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Before API 23 (M) there is no runtime write-settings grant, so the check passes.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean isTelephonyAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing TelephonyManager is treated as a phone.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Replaces the refresh action with an indeterminate progress view. When the menu is not built
   * yet, the request is stored in startProgressWhenReady and onCreateOptionsMenu applies it.
   */
  private void startRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  /**
   * Sets both the bar and the label to zero; the bar is looked up if onStop dropped it.
   */
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Also clears a remembered request so a later menu build does not start the spinner.
   */
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Rebuilds the player bar from the service. When the service plays this playlist and a track is
   * loaded, it sets the bar range, position, times and title, and restarts polling while playing.
   * In every other case it disables the bar, resets the times to 0:00 and the title to no_track,
   * stops the blink and redraws the rows.
   */
  private void refreshPlaybackUi()
  {
    // Looked up on every call, because onStop clears the cached bar.
    seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when it is unset or shows no_track, so a message set from
          // an ERROR broadcast stays visible.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          String time;
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            time = TimeFormat.format(pos);
          }
          else
          {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int totalDuration = audioService.getDuration();
          // A duration of -1 shows 0:00; for example, 125000 ms is formatted by TimeFormat.
          setTotalTime(totalDuration != -1 ? TimeFormat.format(totalDuration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Set again on each refresh. Only drags by the user seek, and only while this playlist is
        // the one playing; the label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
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
    }
  }

  /**
   * Stores the current playlist through setLastPlaylist, then asks the manager to write it to the
   * playlist file; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.action.SAVE", null, this, Audio412150_PlaylistManager.class);
    intent.putExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.FILENAME", "Audio412150_playlist.json");
    Audio412150_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  private void startBlink()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Also makes the label visible, so stopping during a hidden phase does not leave the time blank.
   */
  private void stopBlink()
  {
    if ((blinkTimer != null) && (currentTimeView != null))
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both modes come from the saved preferences, not from the playlist.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses its group id as the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and its item id as the track position; onContextItemSelected reads both back the same
   * way. An invalid position adds nothing, and ringtone is offered only on devices with a phone
   * radio.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (isTelephonyAvailable())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio412150_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
    // code is not used; permission is read again through canWriteSettings. When granted, the
    // parked save resumes through requestSaveForType, which may still ask for storage permission.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          requestSaveForType(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        // Until the service connects, play does nothing. It pushes the playlist and plays at the
        // playlist's current index, or 0 without a playlist.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.example.announcermobilelegendsmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // While the service plays this playlist, the service moves to the previous track;
        // otherwise only the local playlist cursor moves and the rows are redrawn, without
        // playing.
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        // Same split as previous: the service moves on, or only the local cursor advances with
        // reason MANUAL.
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The toggle reads the saved mode, so it works before the playlist has loaded.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        switch (getRepeatMode())
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * The group id selects the action and the item id carries the track position; an item id of -1
   * goes to the superclass. Groups 6 and 1 to 4 come from onCreateItemContextMenu; groups 11 to 19
   * download and play, download, cancel a download, play, pause, stop, reset stored progress, or
   * delete a cached file.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    AudioItem currentItem;
    switch (item.getGroupId())
    {
    case 6:
      if (playlist != null)
      {
        currentItem = playlist.getItem(position);
        if (currentItem != null)
        {
          currentItem.trackType.isLiveStream();
          // showDialog(3) shows the progress dialog, and onPrepareDialog reads pendingItem and
          // starts the fetch.
          pendingItem = currentItem;
          showDialog(3);
        }
      }
      break;
    case 1:
      if (ringtoneEnabled)
      {
        // When write-settings is not granted, the system screen comes first and onActivityResult
        // resumes the same request.
        if (canWriteSettings()) {
          requestSaveForType(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
      }
      break;
    case 2:
      if (notificationEnabled)
      {
        if (canWriteSettings()) {
          requestSaveForType(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
      }
      break;
    case 3:
      if (alarmEnabled)
      {
        if (canWriteSettings()) {
          requestSaveForType(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
      }
      break;
    case 4:
      if (shareEnabled)
      {
        Intent sendIntent = null;
        if (playlist != null)
        {
          currentItem = playlist.getItem(position);
          if (currentItem != null)
          {
            // Uses the same text builder as the share action in the options menu, with the app
            // name as the fallback.
            String text = formatTrackText(currentItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, AppInfo.getName(this, appLabelResId));
            }
            sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", text);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (sendIntent != null) {
          startActivity(sendIntent);
        }
      }
      break;
    case 11:
      if (playlist != null)
      {
        currentItem = playlist.getItem(position);
        // Only cacheable tracks that are not live streams can be downloaded.
        if ((currentItem != null) && (currentItem.isCacheable()) && (!currentItem.trackType.isLiveStream()))
        {
          // A play intent for this track is wrapped in a PendingIntent with a fresh request code
          // from NotificationIds, so it stays distinct from others. It also carries a second
          // PendingIntent from newLoadIntent for the playlist file, and is handed to the cache
          // service as the autoplay intent.
          int requestCode = NotificationIds.next();
          Playlist currentPlaylist = this.playlist;
          String trackTitle = currentItem.title;
          Intent intent = new Intent("com.example.announcermobilelegendsmp3.audio.action.PLAY", null, this, AudioService.class);
          intent.putExtra("com.example.announcermobilelegendsmp3.extra.TRACK_INDEX", position);
          intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio412150_PlaylistManager.getActionPrefix());
          if ((trackTitle != null) && (!trackTitle.isEmpty())) {
            intent.putExtra("com.example.announcermobilelegendsmp3.extra.TITLE", trackTitle);
          }
          Intent loadIntent = Audio412150_PlaylistManager.newLoadIntent(this, "Audio412150_playlist.json");
          intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
          // Without a PendingIntent nothing is queued; a toast reports it and the selection still
          // counts as handled.
          if (pendingIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          if (cacheService != null)
          {
            // With the cache service bound the call is direct; otherwise a DOWNLOAD intent starts
            // the service with the same uri and autoplay data.
            cacheService.enqueueDownload(currentItem.uri, false, true, pendingIntent);
          }
          else
          {
            Intent cacheIntent = new Intent("com.example.announcermobilelegendsmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", currentItem.uri);
            cacheIntent.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY", true);
            cacheIntent.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(cacheIntent);
          }
          getEventKey();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      break;
    case 12:
      if (playlist != null)
      {
        currentItem = playlist.getItem(position);
        if ((currentItem != null) && (currentItem.isCacheable()) && (!currentItem.trackType.isLiveStream()))
        {
          // A direct download when the service is bound, or a DOWNLOAD intent with AUTOPLAY false
          // when it is not.
          if (cacheService != null)
          {
            cacheService.download(currentItem.uri);
            return true;
          }
          Intent cacheIntent = new Intent("com.example.announcermobilelegendsmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", currentItem.uri);
          cacheIntent.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY", false);
          startService(cacheIntent);
          return true;
        }
      }
      break;
    case 13:
      // Cancelling needs the bound cache service; without it the selection only falls through to
      // return true.
      if ((playlist != null) && (cacheService != null))
      {
        currentItem = playlist.getItem(position);
        if (currentItem != null)
        {
          cacheService.cancelDownload(currentItem.uri);
          return true;
        }
      }
      break;
    case 14:
    case 15:
      playTrack(position);
      getEventKey();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Pause and stop act only on the row that is the current track of the playlist the service
      // is playing.
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
      {
        audioService.errorCount = 0;
        audioService.setPlayWhenReady(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return true;
      }
      break;
    case 17:
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
      {
        audioService.errorCount = 0;
        audioService.setPlayWhenReady(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return true;
      }
      break;
    case 18:
      if ((audioService != null) && (playlist != null))
      {
        boolean refreshList = false;
        // For the track now playing, reset seeks the service to 0 and clears its stored progress
        // when the cache service is bound; for another track only the stored progress is cleared,
        // and only with the cache service bound.
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
        {
          audioService.errorCount = 0;
          audioService.setPlayWhenReady(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress(playlist.getItemUri(position), 0);
          }
          refreshList = true;
        }
        else if (cacheService != null)
        {
          cacheService.setProgress(playlist.getItemUri(position), 0);
          refreshList = true;
        }
        if (refreshList)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      if (playlist != null)
      {
        currentItem = playlist.getItem(position);
        if (currentItem != null)
        {
          if (cacheService != null)
          {
            cacheService.deleteCachedFile(currentItem.uri);
            return true;
          }
          Intent cacheIntent = new Intent("com.example.announcermobilelegendsmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", currentItem.uri);
          startService(cacheIntent);
          return true;
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    // Groups whose condition failed still count as handled.
    return true;
  }

  /**
   * Order matters here: the controls stub is inflated before the buttons are looked up, the
   * recycler and its layout manager exist before refreshAdapter or playTrack can run, and the
   * saved state is read before choosing how to get the playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio412150_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated layout keeps its own id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    // The layout must contain the recycler; later code calls it without a null check.
    recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appLabelResId == -1) {
      appLabelResId = AppInfo.getLabelResId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      // A pending info fetch also counts as restoring track info, which affects the playlist max
      // age below.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text at once, before any service connection.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // A recreated screen does not replay the launch's track, which may be playing on.
    if ((intent != null) && (savedInstanceState == null))
    {
      // The fromNotification extra is read but not kept.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;
    // When the manager is already loading or expanding, no new request is made and its result is
    // left to arrive by broadcast.
    if (!Audio412150_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio412150_track_types, R.array.Audio412150_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // A max age of 0 is passed while track info is shown or being restored, and 86400000 ms
        // (one day) otherwise.
        loadPlaylist((!showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A playlist that is not expandable is built at once from the four resource arrays, with
        // the saved modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio412150/playlist_849389_731979_412150";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio412150_track_files, R.array.Audio412150_track_titles, R.array.Audio412150_track_descriptions, R.array.Audio412150_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // Computed only on first creation; after recreation the value comes from the saved state.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio412150_track_types, R.array.Audio412150_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio412150_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // Volume keys control playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The display rotation is recorded once here.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 selects theme colours until onToolbarSwatchReady supplies swatch colours.
    applyThemeColors(-1);
  }

  /**
   * Builds the managed dialogs: 2 is the track info view, 3 an indeterminate progress dialog shown
   * while info is fetched. Cancelling 3 cancels the running task and removes the dialog so it is
   * built again the next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Clearing the flag stops onSaveInstanceState from storing the scroll offset and stops
          // onPrepareDialog from refilling the view.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (currentTask != null)
          {
            currentTask.cancel(true);
            currentTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Shows share as an always-visible icon or removes it, and keeps refresh only when
   * needRefreshAction is set; a spinner requested before the menu existed starts now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels an info fetch still running and drops the service reference; unbinding happened in
    // onStop.
    if (currentTask != null)
    {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    // This entry always shows the no_current_track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The list position is saved first so the rebuilt list can scroll back to it.
    case R.id.refresh:
      savePlaylistState();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      // The repeat menu entries need a playlist; without one the superclass handles the item.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      // Prefers the service's now-playing text plus the item's shareable uri, then formatTrackText
      // of the playlist's current item, and finally the app name.
      String text = "";
      if ((audioService != null) && (audioService.isTrackLoaded()))
      {
        String trackTitle = audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasShareableUri()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = formatTrackText(playlist.getCurrentItem());
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, AppInfo.getName(this, appLabelResId));
      }
      Intent sendIntent = new Intent("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(sendIntent);
      handled = true;
      break;
    // handled stays false, so the superclass also receives the two shuffle entries.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving here keeps the scroll position and track even if the process is ended later.
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Runs before each showing of a managed dialog. For 2 it copies the trackInfo fields into the
   * view and hides each section whose value is null or empty. For 3 it starts the fetch for
   * pendingItem: a stream status task for live streams, an asset tag reader for packaged files,
   * and a metadata fetch for everything else.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Refilled only while the dialog is meant to be open, and only once its view has been
      // inflated.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null)
          {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null)
          {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null)
          {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after the view is laid out with the new description; a
            // restored offset then lands on the measured text.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Taken as a final local so the callbacks below keep the item even after pendingItem is
      // cleared.
      final AudioItem item = pendingItem;
      if (item != null)
      {
        if (item.trackType.isLiveStream())
        {
          // A live stream whose info fetch failed has its uri kept in lastFailedStreamUrl; later requests
          // for that uri show empty info at once instead of fetching again.
          if (differsFromLastFailedStream(item.uri))
          {
            pendingItem = item;
            StreamStatusTask shoutcastTask = new StreamStatusTask(new Audio412150_StreamStatusCallback(this, item));
            currentTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          // A stream whose last fetch failed goes straight to the info dialog with an empty
          // result.
          showTrackInfo(item, LoadResult.empty());
          return;
        }
        pendingItem = item;
        // Tags found fill the info dialog; a track without tags shows the item's own text, and one
        // that can't be read ends in a toast.
        LoadCallbacks<TrackInfo> listener = new LoadCallbacks<TrackInfo>()
        {
          @Override
          public final void handleResult(AudioItem loadedItem, TrackInfo trackInfo)
          {
            new Audio412150_TrackTagsCallback(Audio412150.this, item).onTrackInfo(trackInfo);
          }

          @Override
          public final void handleError(AudioItem failedItem, boolean missingData)
          {
            currentTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(missingData ? new Audio412150_ShowUntaggedTrackInfo(Audio412150.this, item) : new Audio412150_TrackInfoFailedToast(Audio412150.this));
            }
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          currentTask = assetTask;
          try
          {
            String fileName = item.uri;
            String assetFolder = playlist.assetFolder;
            // Example: asset folder "sounds" and file "a.mp3" give "sounds/a.mp3"; a null or empty
            // folder leaves "a.mp3".
            String filePath = (assetFolder != null) && (!"".equals(assetFolder)) ? assetFolder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
            return;
          }
          catch (IOException e)
          {
            // openFd throws IOException when the asset cannot be opened as a file descriptor; the
            // task is dropped and a failure toast is posted.
            e.printStackTrace();
            currentTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio412150_TrackInfoFailedToast(this));
            }
            return;
          }
        }
        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
        currentTask = metadataTask;
        metadataTask.execute(new String[] { item.uri });
        return;
      }
      // With no item to look up, the progress dialog is removed and a toast is posted.
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
            Toast.makeText(Audio412150.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem shuffleOption = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleOption != null) {
          shuffleOption.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null)
    {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null)
      {
        int repeatOptionId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK:
          repeatOptionId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatOptionId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem repeatOption = repeatMenu.findItem(repeatOptionId);
        if (repeatOption != null) {
          repeatOption.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 resume the parked save with the stored track index when the first result is
   * granted. Every code, granted or not, clears the parked values afterwards.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When the screen comes back from the background, an expandable playlist is refreshed according
   * to the manager's last recorded status: EXPANDED expands again and SAVED loads with the one-day
   * limit; other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus status = Audio412150_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores everything onCreate reads back: the pending info item, the dialog texts and scroll
   * offset, the spinner and refresh flags, expandability and the title text.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFailedStreamUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the dialog is shown; otherwise the last recorded value
    // is not written.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the playback service unless it is bound or a bind is pending, binds the cache service,
   * registers the three local receivers, then refreshes the bar.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerMode(this);
    if ((!serviceBound) && (!serviceStarted))
    {
      serviceStarted = true;
      Intent intent = new Intent("com.example.announcermobilelegendsmp3.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
      // Binding also creates the service.
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    // Bound on each start; cacheServiceConnection then starts the sync task.
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.example.announcermobilelegendsmp3.broadcast.STATE_CHANGED");
      filter.addAction("com.example.announcermobilelegendsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.announcermobilelegendsmp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.announcermobilelegendsmp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.announcermobilelegendsmp3.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.example.announcermobilelegendsmp3.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.example.announcermobilelegendsmp3.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // This can run before any service connects; the bar then shows the disabled no_track state
    // until onServiceConnected refreshes it.
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * sync task, unbinds both services, unregisters the receivers and drops cached views that are
   * looked up again later.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio412150_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheService = null;
      cacheServiceBound = false;
    }
    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      // Resetting serviceStarted lets the next onStart bind again.
      serviceStarted = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    // The blink stops with the screen; onServiceConnected starts it again when paused.
    stopBlink();
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int dominantSwatchColor, int titleSwatchColor)
  {
    // -1 means no dominant swatch; the background then keeps its colour while the tints are still
    // updated.
    if (dominantSwatchColor != -1)
    {
      toolbarColor = dominantSwatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(titleSwatchColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.example.announcermobilelegendsmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.example.announcermobilelegendsmp3.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to manager results. LOADED and EXPANDED install the manager's last playlist with the
   * saved modes and pass it to the service, NOT_LOADED falls back to expanding from resources, and
   * an ERROR carrying ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist field changes: the service is updated only when it exists
        // and has no playlist or the same playlist as this screen's current one.
        boolean updateService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio412150_PlaylistManager.getLastPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // The saved modes replace whatever modes the loaded playlist carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshAdapter();
          updateModeIndicators();
          // After a load the playlist is handed back to the manager to be saved.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          refreshPlaybackUi();
          // A paused track of this playlist starts the time label blinking.
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
            startBlink();
          }
        }
        return;
      }
      if ("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A failed load rebuilds the list from the resource arrays, and that rebuild saves it.
        expandPlaylist();
        return;
      }
      if ("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio412150_PlaylistManager.getLastPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService(playlist);
          refreshAdapter();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshProgress();
        return;
      }
      if ((!"com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.example.announcermobilelegendsmp3.Audio412150.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusFromIntent = intent.getStringExtra("com.example.announcermobilelegendsmp3.PlaylistManager.extra.STATUS");
        if (statusFromIntent != null)
        {
          // valueOf throws for a status name the enum does not have.
          PlaylistStatus status = PlaylistStatus.valueOf(statusFromIntent);
          switch (status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshProgress();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Copies playback service broadcasts onto the bar and list, but only while the service plays
   * this playlist; all others are dropped at the first check.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.example.announcermobilelegendsmp3.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.STATE");
        intent.getIntExtra("com.example.announcermobilelegendsmp3.extra.PLAYER_TYPE", 0);
        // valueOf throws when the STATE extra is missing or unknown.
        switch (AudioService.State.valueOf(stateName))
        {
        // Preparing shows the pause button and a zero position before any time is known.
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
        case Stopped:
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlink();
          // On stop the title is blanked unless it already shows no_track.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlink();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlink();
          break;
        default:
          break;
        }
        // Rows are redrawn on every state change so each row can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.example.announcermobilelegendsmp3.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.example.announcermobilelegendsmp3.extra.SEEK_POSITION", 0);
          // A missing extra gives position 0, shown as 0:00.
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        }
        return;
      }
      if ("com.example.announcermobilelegendsmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          // A non-empty text that arrives while stopped becomes blank if the title shows anything
          // other than no_track; an empty or missing text shows no_track.
          if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if ((!"com.example.announcermobilelegendsmp3.broadcast.TRACK_CHANGED".equals(action))
        && ("com.example.announcermobilelegendsmp3.broadcast.ERROR".equals(action)))
      {
        // The error message replaces the title and stays until a state change or refresh replaces
        // it.
        String message = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files on disk and the player
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Runs on a worker thread and walks the playlist items until cancelled. For each item with a
     * cache entry, a recorded file that is gone, or storage that is not ready, marks it not
     * downloaded, and a DOWNLOADED status without the file flag is confirmed or reset to NONE.
     * With the service present, QUEUED items are downloaded when downloads are allowed, PLAYING or
     * STREAMING marks on other tracks become STOPPED, and the track now playing gets STREAMING,
     * PLAYING or PAUSED.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean listUpdated = false;
      if ((playlist != null) && (cacheService != null))
      {
        boolean storageReady = NetworkState.isStorageReady();
        boolean networkReady = NetworkState.isDownloadAllowed();
        if (audioService != null)
        {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // AudioItem.empty() is compared when the service plays another playlist; isCurrentTrack
          // does not matter then, because each use also needs isCurrentPlaylist.
          AudioItem playItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = playlist.size();
          for (int index = 0; (index < itemCount) && (!isCancelled()); index++)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentTrack = item.matches(playItem);
              if (cacheService.hasEntry(uri))
              {
                CacheItem entry = cacheService.getCacheItem(uri);
                if (entry.hasCachedFile)
                {
                  // A missing file is treated the same as storage not being ready: both clear the
                  // downloaded flag.
                  if (!((storageReady) && (isCachedFilePresent(entry.fileName))))
                  {
                    cacheService.setDownloaded(uri, false);
                    listUpdated = true;
                  }
                }
                else if (entry.status == CacheItem.CacheItemStatus.DOWNLOADED)
                {
                  if ((storageReady) && (isCachedFilePresent(entry.fileName))) {
                    cacheService.setDownloaded(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                  listUpdated = true;
                }
                CacheItem.CacheItemStatus status = entry.status;
                // Queued items resume only when downloads are allowed, and only if the item is
                // cacheable and not a live stream.
                if ((networkReady) && (status == CacheItem.CacheItemStatus.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.trackType.isLiveStream())) {
                    cacheService.download(item.uri);
                  }
                }
                else if (((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentTrack)))
                {
                  cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                  listUpdated = true;
                }
              }
              if ((isCurrentPlaylist) && (isCurrentTrack))
              {
                CacheItem.CacheItemStatus newStatus;
                if (audioService.isPlaying())
                {
                  newStatus = audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;
                }
                else
                {
                  // A track that is neither playing nor paused gets no new status from this step.
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheItemStatus.PAUSED;
                }
                cacheService.setStatus(uri, newStatus);
                listUpdated = true;
              }
            }
          }
        }
        else
        {
          // Without a playback service only the file state is reconciled; play statuses are left
          // unchanged.
          int itemCount = playlist.size();
          for (int index = 0; (index < itemCount) && (!isCancelled()); index++)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (cacheService.hasEntry(uri))
              {
                CacheItem entry = cacheService.getCacheItem(uri);
                if (entry.hasCachedFile)
                {
                  if ((storageReady) && (isCachedFilePresent(entry.fileName))) {
                    continue;
                  }
                  cacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (entry.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                    continue;
                  }
                  if ((storageReady) && (isCachedFilePresent(entry.fileName))) {
                    cacheService.setDownloaded(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                }
                listUpdated = true;
              }
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = cacheService;
      }
      // Tells onPostExecute whether any entry changed and the rows need redrawing.
      return Boolean.valueOf(listUpdated);
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Runs on the main thread; the rows are redrawn only if the task was not cancelled and
     * something changed.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean listUpdated = (Boolean) result;
      if ((!isCancelled()) && (listUpdated) && (recyclerView != null))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
