/*
 * Tests the playback service by sending it the same start intents the screens send, while a local
 * broadcast receiver records the service's broadcasts in order. Setup registers three asset clips
 * with the shadow player, each one second long and ready at once, expands the Audio412141 track
 * arrays into a playlist, and then creates and binds the service. The playTrack, send and playFor
 * helpers hand over the list, deliver a command and advance the main looper, so each assertion
 * sees the service after a known span of simulated time.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The playback jobs, through the intents the screens send the service they bound to. Each asset
 * clip is registered with the shadow player as one second long.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every intent action and extra name used below is built from this prefix.
     */
    private static final String P = "com.example.announcermobilelegendsmp3.";
    private static final String SCREEN = "com.soldario.announcermobilelegendsmp3.Audio412141";
    /**
     * The same folder that the screen tests derive for Audio412141, so the clips resolve to the
     * same assets.
     */
    private static final String FOLDER = "Audio412141/playlist_849389_731979_412141";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void bindAndListen() throws IOException {
        // The shadow player tells apart file descriptors by their offset: one asset each.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String clip : new String[] {"first_blood.ogg", "double_kill.ogg", "triple_kill.ogg"}) {
            AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/" + clip);
            // MediaInfo(1000, 0) gives each clip a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            asset.close();
        }
        IntentFilter filter = new IntentFilter();
        // Listens for the five broadcast actions, each built as P + "broadcast." + the name.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the state extra if there is one, otherwise the error message, otherwise
                // "at <ms>" for a position change, and otherwise the action's last segment, such
                // as "TRACK_CHANGED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra(P + "extra.STATE");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                broadcasts.add(state != null ? state : error != null ? error
                        : name.equals("POSITION_CHANGED") ? "at " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1) : name);
            }
        }, filter);

        // Audio412141's list as the screen has it once expanded: three asset clips.
        playlist = new Playlist.Expander(SCREEN, FOLDER)
                .addTracks(app.getResources().getStringArray(R.array.Audio412141_track_files),
                        app.getResources().getStringArray(R.array.Audio412141_track_titles),
                        app.getResources().getStringArray(R.array.Audio412141_track_descriptions),
                        app.getResources().getStringArray(R.array.Audio412141_track_types)).build();
        // The start intent with player type 0 is delivered on create, and bind gives the test the
        // service object itself to call.
        controller = Robolectric.buildService(AudioService.class,
                new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0)).create().bind();
        service = controller.get();
    }

    /** What the screens do to play a track: hand over the list, then send PLAY. */
    private void playTrack(int index) {
        service.setPlaylist(playlist);
        // Clears the service's error count before each play, so failures from an earlier step
        // don't count toward this one.
        service.errorCount = 0;
        service.setPlayWhenReady(false);
        send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void send(Intent intent) {
        // Delivers the command and then runs the main looper until it is idle, so preparation and
        // the state broadcasts finish before the caller checks them.
        startCommand(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startCommand(Intent intent) {
        // Each command gets a new, increasing start id, as the system would give.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void playFor(int ms) {
        // Advances simulated time, so the shadow player's position moves and a one-second clip can
        // reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String track() {
        return service.getCurrentItem().uri;
    }

    @Test
    public void playsATrackFromItsAssetInTheForegroundWithANotificationThatOpensTheScreen() {
        playTrack(0);

        // A play sends the track and text changes first, then Preparing and Playing.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, Preparing, Playing]", broadcasts.toString());
        assertTrue(service.isPlaying());
        assertEquals("first_blood.ogg", track());
        assertEquals("First Blood", service.getNowPlayingText());
        assertTrue(service.isTrackLoaded());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("First Blood", shadowOf(notification).getContentTitle());
        // The notification's content intent opens the screen and marks that it came from the
        // notification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausesResumesSeeksAndStops() {
        playTrack(1);
        playFor(300);
        send(new Intent(service.getPauseAction()));
        playFor(300);
        assertTrue(service.isPaused());
        // Time spent paused does not move the position: 300 ms played plus 300 ms paused still
        // reads 300.
        assertEquals(300, service.getCurrentPosition());

        service.seekTo(600);
        // Playing the same paused track resumes at the sought 600 ms rather than starting over.
        playTrack(1);
        // The paused track resumes where it stands rather than starting again.
        assertTrue(service.isPlaying());
        assertEquals(600, service.getCurrentPosition());

        send(new Intent(service.getStopAction()));
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The sublist skips the first two entries, the track and text changes from the first play.
        assertEquals("[Preparing, Playing, Paused, at 600, Playing, Stopped]",
                broadcasts.subList(2, broadcasts.size()).toString());

        // A PAUSE while the track is still preparing leaves it loaded but paused.
        startCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2));
        send(new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        assertEquals("triple_kill.ogg", track());
    }

    @Test
    public void nextAndPreviousStepThroughTheListAndStopAtItsStart() {
        playTrack(0);
        send(new Intent(service.getNextAction()));
        assertEquals("double_kill.ogg", track());
        assertTrue(service.isPlaying());
        send(new Intent(service.getPreviousAction()));
        assertEquals("first_blood.ogg", track());

        broadcasts.clear();
        send(new Intent(service.getPreviousAction()));
        // Previous on the first track sends no broadcast and leaves it playing.
        assertEquals("[]", broadcasts.toString());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatEndsIsFollowedAsTheRepeatModeSays() {
        playTrack(1);
        // At 1100 ms the one-second track 1 has ended and track 2 has started; another 1000 ms
        // ends track 2, the last track, and the service stops.
        playFor(1100);
        assertEquals("triple_kill.ogg", track());
        playFor(1000);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK plays the same track again when it ends, and ALL_TRACKS goes from the last
        // track back to the first.
        playTrack(1);
        playFor(1100);
        assertEquals("double_kill.ogg", track());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playTrack(2);
        playFor(1100);
        assertEquals("first_blood.ogg", track());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsIsReportedAndSkippedUntilEveryTrackHasFailed() {
        String gone = "http://127.0.0.1/gone.ogg";
        // Any source with this URL makes the shadow player throw, so both remote tracks fail when
        // their data source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new IOException("gone"));
        playlist = list(new String[] {gone, gone, "first_blood.ogg"}, "remote_file", "remote_file", "asset");
        playTrack(0);
        // Each failing track is reported once and skipped, and the asset then plays with the error
        // count cleared.
        assertEquals(2, Collections.frequency(broadcasts, "Unable to play Gone"));
        assertEquals("first_blood.ogg", track());
        assertTrue(service.isPlaying());
        assertEquals(0, service.errorCount);

        // Round and round a list that never plays, until every track has failed once.
        playlist = list(new String[] {gone, gone}, "remote_file", "remote_file");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        broadcasts.clear();
        playTrack(0);
        assertTrue(service.isStopped());
        assertEquals(2, service.errorCount);
        assertEquals("Unable to play Gone", broadcasts.get(broadcasts.size() - 1));
    }

    private Playlist list(String[] uris, String... types) {
        // Every track is titled "Gone" and its descriptions are left as nulls, so error messages
        // read "Unable to play Gone".
        String[] titles = new String[uris.length];
        Arrays.fill(titles, "Gone");
        return new Playlist.Expander(SCREEN, FOLDER).addTracks(uris, titles, new String[uris.length], types).build();
    }

    @Test
    public void playForAListItDoesNotHoldLoadsItThroughItsManagerFirst() throws IOException {
        // Saves the list under the screen's playlist file, which the manager's load intent names.
        new Playlist.Loader(playlist).save(app, "Audio412141_playlist.json");
        Intent load = Audio412141_PlaylistManager.createLoadIntent(app, "Audio412141_playlist.json");
        // The PLAY intent carries a playlist id the service doesn't hold, together with a pending
        // intent that loads it, so the service shows the given title while it has no list yet.
        send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN).putExtra(P + "extra.TITLE", "Triple Kill")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        assertNull(service.getPlaylist());
        assertEquals("Triple Kill", service.getNowPlayingText());

        Intent fired = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());
        // Runs the manager service by hand on the intent the pending intent fired, then idles
        // every looper, so the manager's background load and its reply to the player both finish.
        Robolectric.buildService(Audio412141_PlaylistManager.class).create().withIntent(fired).startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SCREEN, service.getPlaylist().id);
        assertEquals("triple_kill.ogg", track());
        assertTrue(service.isPlaying());
        // Once loaded, the service plays the requested index from the very playlist object the
        // manager holds.
        assertSame(service.getPlaylist(), Audio412141_PlaylistManager.getLoadedPlaylist());
    }
}
