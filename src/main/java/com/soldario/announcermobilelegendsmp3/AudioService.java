package com.soldario.announcermobilelegendsmp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist. The screens bind to it (START) and send it PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT; it reports back with local broadcasts and runs in the foreground while a
 * track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.example.announcermobilelegendsmp3.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "audio_service";

    /** The running service, for the managers' hooks. */
    private static volatile AudioService instance;

    /**
     * Tracks that failed one after another; the screens reset it. Once it reaches the size of the
     * playlist, a failure no longer moves on to the next track.
     */
    public int errorCount;

    /**
     * Main-thread handler: hooks arriving on worker threads are posted here, so the service's
     * fields are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean playWhenReady;
    /**
     * True only between onPrepared and releasePlayer. It guards the player calls that need a
     * prepared player.
     */
    private boolean trackLoaded;
    private boolean streaming;
    private int playerType;
    /** A PLAY for a playlist the service doesn't hold waits here until a manager loads it. */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Called by the playlist managers on their worker threads when a playlist has been loaded. A
     * PLAY waiting for that playlist now plays it.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread when the post runs. A STOP or another PLAY may
                    // already have cleared pendingPlaylistId, and then the playlist is ignored.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers on their worker threads when a playlist has been expanded;
     * the screen hands the new list over with setPlaylist.
     */
    static void onPlaylistExpanded(Playlist template) {
    }

    /**
     * The downloaded copy of a remote track, or null when the cache holds none.
     */
    static File getCachedFile(String uri) {
        // This must be the name the cache map is published under.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        File file = map != null && map.isCached(uri) ? new File(map.getPath(uri)) : null;
        // The map may name a file that is gone; then the track streams from its URI.
        return file != null && file.exists() ? file : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist only from Android 8. IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Kept when the extra is absent. It is echoed in every STATE_CHANGED.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            // -1 means no index; play then falls back to the current track or the first.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // An id other than the held playlist's waits for a manager to load it. No id plays
            // from the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA + "TITLE"),
                        intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            playWhenReady = false;
            // While preparing, clearing playWhenReady is enough: onPrepared then goes to Paused.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction())) {
            // previous and next return false when there is nowhere to move, and then nothing
            // changes.
            if (playlist != null && playlist.previous())
                startTrack();
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                startTrack();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Plays the track at index, or the current one (else the first) when index is none. A paused
     * track resumes; one still preparing goes on preparing.
     */
    private void play(int index) {
        // Any PLAY cancels a playlist that was being waited for.
        pendingPlaylistId = null;
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        playlist.setCurrentIndex(index);
        playWhenReady = true;
        boolean sameTrack = AudioItem.sameTrack(playlist.getItem(index), currentItem);
        // Paused implies a prepared player, so the same track resumes without reloading.
        if (sameTrack && state == State.Paused) {
            player.start();
            setState(State.Playing);
        } else if (!sameTrack || state != State.Preparing) {
            startTrack();
        }
    }

    /**
     * Stops what plays and fires the manager's load intent; onPlaylistLoaded plays the track once
     * the playlist is in. Meanwhile the title stands for the track.
     */
    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        releasePlayer();
        if (state != State.Stopped)
            setState(State.Stopped);
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        setNowPlayingText(title != null ? title : "");
        try {
            if (loadIntent != null)
                loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // Nothing will load now, so a later onPlaylistLoaded must not start playback.
            pendingPlaylistId = null;
        }
    }

    /**
     * Loads the playlist's current track from the first source that applies: the asset, the cached
     * copy, the URI. It starts once prepared if playWhenReady is set, else it waits paused.
     */
    private void startTrack() {
        // This also clears trackLoaded and streaming, so it must come before streaming is set
        // below.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Assets are never looked up in the cache.
            File cachedFile = item.isAsset() ? null : getCachedFile(item.uri);
            if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer keeps its own copy of the descriptor, so it can be closed once
                // setDataSource returns.
                asset.close();
            } else if (cachedFile != null) {
                player.setDataSource(cachedFile.getPath());
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            setState(State.Preparing);
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            trackFailed();
        }
    }

    /**
     * Reports the failure and moves on to the next track, until as many tracks have failed in a
     * row as the playlist holds.
     */
    private void trackFailed() {
        // Reset only by onPrepared and the screens. With 3 tracks all failing, the first two
        // failures move on and the third stops.
        errorCount++;
        releasePlayer();
        boolean moveOn = playlist != null && errorCount < playlist.size()
                && playlist.loadMode == Playlist.LoadMode.AUTOMATIC && playlist.next(Playlist.AdvanceReason.MANUAL);
        // Stop first, so a screen receiving ERROR already sees Stopped. When moving on, ERROR
        // comes before the next TRACK_CHANGED, while nowPlayingText still names the failed track.
        if (!moveOn)
            stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.audio_service_unable_to_play, nowPlayingText)));
        if (moveOn)
            startTrack();
    }

    private void stop() {
        pendingPlaylistId = null;
        playWhenReady = false;
        releasePlayer();
        setState(State.Stopped);
        // Screens still bound keep the service alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        trackLoaded = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares ends a run of failures.
        trackLoaded = true;
        errorCount = 0;
        if (playWhenReady) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /**
     * An AUTOMATIC playlist moves on to the track the repeat mode gives; at the end it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A playlist that isn't AUTOMATIC stops after every track.
        if (playlist != null && playlist.loadMode == Playlist.LoadMode.AUTOMATIC
                && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        trackFailed();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // The playlist carries the state too, for whoever holds it.
        if (playlist != null)
            playlist.playerState = newState;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
        updateNotification();
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * In the foreground while a track is loaded or on its way; the notification opens the screen
     * that owns the playlist.
     */
    private void updateNotification() {
        if (state == State.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // The playlist id is used as the class name of the activity to open.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        // The same id every time, so the notification is updated in place rather than added again.
        startForeground(R.id.audio_service_notification, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the playlist without starting it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * The track loaded or last played; null when none.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * "" when there is none.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Whether a track starts by itself once prepared; PLAY sets it, PAUSE and STOP clear it.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void seekTo(int ms) {
        // Before the track is prepared, a seek is dropped and no POSITION_CHANGED is sent.
        if (trackLoaded) {
            player.seekTo(ms);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    /**
     * In ms; -1 when no track is loaded.
     */
    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    /**
     * In ms; -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    /**
     * A track is prepared, so its duration and position are known.
     */
    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    /**
     * The track plays from the network, not from an asset or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist these report the defaults, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
