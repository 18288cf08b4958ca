/*
 * Drives one audio screen end to end under Robolectric, so each subclass that names a screen gets
 * the same set of tests. Before each test a local HTTP server starts on a free port, and AsyncTask
 * work is made to run inline. Most helpers act through the screen's public hooks, such as clicks,
 * options items and context items, then call host.run() so the services' queued work settles
 * before the assertions. Saved playlists are written before launch, so the screen picks them up as
 * it starts. Every screen, dialog and toast check reads the latest state that the Robolectric
 * shadows recorded.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of an audio screen, each started from the launcher intent with AppHost as Android.
 * Audio412141, Audio412145 and Audio412150 are separate copies of one screen, so each runs these.
 */
public abstract class AudioScreenTestBase {

    /**
     * Each subclass returns the screen class to test, and every name, folder and resource lookup
     * below is derived from it.
     */
    abstract Class<? extends AndromoActivity> screen();

    AppHost host;
    HttpServer server;
    final List<String> requests = new ArrayList<>();
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;

    String name() {
        return screen().getSimpleName();
    }

    String folder() {
        // Builds the screen's asset folder from its simple name; for Audio412141, substring(5)
        // gives "412141", so the folder is "Audio412141/playlist_849389_731979_412141".
        return name() + "/playlist_849389_731979_" + name().substring(5);
    }

    /** One of the screen's own clips, as a track of a saved list. */
    AudioItem clip() {
        // Looks up the "<name>_track_files" string array by name rather than through R, so one
        // base class serves every screen; it takes the first entry.
        String file = host.app.getResources().getStringArray(host.app.getResources()
                .getIdentifier(name() + "_track_files", "array", host.app.getPackageName()))[0];
        return new AudioItem(file, "Double", "", AudioItem.TrackType.ASSET);
    }

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        // Runs each AsyncTask's background work on the calling thread, so the screen's tasks
        // finish inside the call that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path and records each one in requests, so tests can check which
        // fetches the screen made.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Only two paths have a body: "/7.html" returns a page that the live-stream test
            // expects the info dialog to show, and "/clip.ogg" returns 2048 zero bytes, the length
            // the cache test checks.
            byte[] body = path.equals("/7.html") ? "<html><body>12,1,30,100,8,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/clip.ogg") ? new byte[2048] : null;
            // Any path ending in .ogg is labelled audio, and every other path is labelled HTML.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".ogg") ? "audio/ogg" : "text/html");
            if (path.equals("/slow.ogg")) {
                // Half now and half a moment later, so a cancel meets the download running.
                exchange.sendResponseHeaders(200, 2048);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(300);
                    out.write(new byte[1024]);
                } catch (InterruptedException | java.io.IOException e) {
                    // The client went away.
                }
                exchange.close();
                return;
            }
            // Paths with no body get a 404, and a length of -1 tells HttpServer to send no body at
            // all.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void closeScreen() {
        // The screen lets go of the broadcasts, which outlive the test.
        if (controller != null)
            controller.pause().stop().destroy();
        // A delay of 0 closes the server at once, without waiting for exchanges that are still
        // open.
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The screen as the launcher starts it, with the services' work done. */
    void launch() throws Exception {
        // setup() drives the activity through create, start, resume and visible, so the screen is
        // fully up before host.run() lets its services answer.
        controller = Robolectric.buildActivity(screen(), new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        host.run();
    }

    /** A playlist saved earlier, which the screen loads instead of expanding its arrays. */
    void saved(AudioItem... items) throws Exception {
        // The playlist id is the screen's full class name and the folder is folder(), so the saved
        // list belongs to this screen.
        Playlist playlist = new Playlist(screen().getName(), folder(), new ArrayList<>(Arrays.asList(items)));
        playlist.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Saves the list under "<name>_playlist.json", the same file name the first test expects
        // the screen to write after it expands its arrays.
        new Playlist.Loader(playlist).save(host.app, name() + "_playlist.json");
    }

    AudioItem live(String path) {
        // Live items point at this test's server, so the screen's station lookup for them is
        // answered here.
        return new AudioItem(url(path), "Live " + path, "A station", AudioItem.TrackType.LIVE_STREAM);
    }

    AudioItem remote() {
        return new AudioItem(url("/clip.ogg"), "Remote clip", "From the web", AudioItem.TrackType.REMOTE_FILE);
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) throws Exception {
        // Each click is followed by host.run(), so the player's state change and the broadcasts
        // that follow it are done before the caller checks the controls.
        activity.findViewById(id).performClick();
        host.run();
    }

    Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void choose(int itemId) throws Exception {
        MenuItem item = menu().findItem(itemId);
        // Calls onOptionsItemSelected directly rather than clicking the toolbar, so the item needs
        // no visible view.
        activity.onOptionsItemSelected(item);
        host.run();
    }

    /** The long-press menu of a row, as the row builds it. */
    List<Integer> rowMenuGroups(int position) {
        // Builds the menu the way a long press would, then lists the group id of each item in the
        // order the row added them; the cache test compares these lists.
        ContextMenuBuilder menu = rowMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private ContextMenuBuilder rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The row scrolled into view and laid out at once; the test doesn't wait for the next frame. */
    View row(int position) {
        RecyclerView list = list();
        // RecyclerView creates holders only for laid-out rows, so the list is scrolled, measured
        // at its current size and laid out right away; without this,
        // findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the row's menu item of that group, and lets the services do their part. */
    void chooseInRowMenu(int position, int group) throws Exception {
        pickInRowMenu(position, group);
        host.run();
    }

    /**
     * Selects the first item in the group and does not run the host, so a caller can look at the
     * screen while the work is still going, as the cancel test does during a download.
     */
    void pickInRowMenu(int position, int group) {
        ContextMenuBuilder menu = rowMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Fails the test when the row offers no item in that group.
        throw new AssertionError("no item of group " + group + " for row " + position);
    }

    String rowStatus(int position) {
        return ((TextView) row(position).findViewById(R.id.row_status)).getText().toString();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a view that is hidden, so assertNull on a field means the dialog hid
        // it.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Closes the info dialog with OK. Robolectric prepares a dialog only when it creates it, so the
     * closed dialog is also dropped, as it would be prepared anew on a device.
     */
    void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
        AppHost.idle();
    }

    DataSource asset(String clip) throws Exception {
        // Opens the clip from the APK's assets and describes it by descriptor, offset and length,
        // which the metadata shadow uses to match what the screen later reads.
        AssetFileDescriptor asset = host.app.getAssets().openFd(folder() + "/" + clip);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        return source;
    }

    String sharedText() {
        // Takes the next started activity off the shadow's queue and checks that it is a send
        // intent before reading its text.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsItsTracksExpandedFromTheTrackArraysAndSavesThem() throws Exception {
        launch();
        // The screen's arrays expand to three tracks, and the first row shows the adapter's first
        // title.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(((PlaylistAdapter) list().getAdapter()).getItem(0).title,
                ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(host.app.getFileStreamPath(name() + "_playlist.json").exists());
        // Nothing is playing yet, so the control bar shows its placeholder title.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        launch();
        list().getChildAt(1).performClick();
        host.run();
        AudioService player = host.player.get();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(player.getNowPlayingText(), text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.State.Playing, player.getState());
        click(R.id.next);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, player.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as if the user dragged it, with fromUser set to true;
        // 61000 ms is 61 s, which shows as "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.run();
        assertEquals(61000, player.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));

        // Stop resets the current time to "0:00" and brings back the play button.
        choose(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatSetFromTheIndicatorsAndTheMenuAreKeptAfterARestart() throws Exception {
        launch();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        choose(R.id.repeat_mode_all);
        list().getChildAt(0).performClick();
        host.run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.get().getShuffleMode());

        // Closes the screen and launches it again, so the checks below only pass if the shuffle
        // and repeat choices were stored outside the activity.
        controller.pause().stop().destroy();
        launch();
        // Rebuilds the options menu, so its checked items show the restored modes.
        activity.invalidateOptionsMenu();
        host.run();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        choose(R.id.shuffle_mode_off);
        choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.player.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.get().getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheTracksOwnTextOrSaysItCannot() throws Exception {
        String[] clips = host.app.getAssets().list(folder());
        Arrays.sort(clips);
        launch();
        String tagged = ((PlaylistAdapter) list().getAdapter()).getItem(0).uri;
        // Metadata is registered against the same data source the screen will read, so only artist
        // and year are known and the album field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(asset(tagged), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Announcer");
        ShadowMediaMetadataRetriever.addMetadata(asset(tagged), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        String unreadable = ((PlaylistAdapter) list().getAdapter()).getItem(2).uri;
        // Reading the third clip throws, so asking for its info shows a toast instead of the info
        // dialog.
        ShadowMediaMetadataRetriever.addException(asset(unreadable), new IllegalArgumentException("not audio"));

        chooseInRowMenu(0, 6);
        assertEquals("Announcer", dialogText(R.id.artist_text));
        assertEquals("2018", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
        closeInfo();

        chooseInRowMenu(1, 6);
        assertEquals(((PlaylistAdapter) list().getAdapter()).getItem(1).title, dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("More calls from the announcer.", dialogText(R.id.description_text));
        closeInfo();

        chooseInRowMenu(2, 6);
        assertEquals("Unable to get track info.", toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void aLiveStreamShowsItsStationAndAFailingOneIsNotAskedAgain() throws Exception {
        // Nothing listens on port 1, so the station lookup for this stream fails to connect and
        // never reaches the test server.
        AudioItem down = new AudioItem("http://127.0.0.1:1/down", "Live /down", "A station", AudioItem.TrackType.LIVE_STREAM);
        saved(live("/live"), down, new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));
        launch();

        chooseInRowMenu(0, 6);
        // The working stream's dialog adds the song name and the station figures from the page
        // that "/7.html" served.
        assertEquals("Live /live\n\nLive Song", dialogText(R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (8 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        closeInfo();

        chooseInRowMenu(1, 6);
        assertEquals("Live /down", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        closeInfo();
        // Asks again for the failed stream; the dialog still shows only its title.
        chooseInRowMenu(1, 6);
        assertEquals("Live /down", dialogText(R.id.title_text));
        closeInfo();
        // Only the working stream's lookup reached the server, and the screen keeps the failed
        // stream's URL in lastFailedStreamUrl.
        assertEquals("[/7.html]", requests.toString());
        assertEquals(down.uri, ReflectionHelpers.getField(activity, "lastFailedStreamUrl"));

        // An asset that can't be opened is an unreadable track.
        chooseInRowMenu(2, 6);
        assertEquals("Unable to get track info.", toast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundOnceAllowed() throws Exception {
        saved(clip(), live("/live"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        // Denying WRITE_SETTINGS makes the first ringtone request go through the system settings
        // screen.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_SETTINGS);

        chooseInRowMenu(0, 1);
        // When settings can't be written, the screen's dialog sends the user to the app's own
        // write-settings page; the test then grants the permission and returns RESULT_OK as that
        // page would.
        if (!Settings.System.canWrite(activity)) {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        }
        // Storage is asked for next, and granted.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions granted, the notification and alarm choices set their sounds
        // without another prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseInRowMenu(0, 2);
        chooseInRowMenu(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // Row 1 is the live stream, which can't become an alarm sound.
        chooseInRowMenu(1, 3);
        assertEquals("A live stream can't be set as the alarm sound.", toast());
        // Once storage is unmounted, the same kind of request ends in a toast instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseInRowMenu(0, 2);
        assertEquals("Storage is not available, so the notification sound can't be set.", toast());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() throws Exception {
        saved(remote(), clip());
        launch();
        // Row 1 is clip(), titled "Double", so sharing the row sends its title only.
        chooseInRowMenu(1, 4);
        assertEquals("Listening to Double", sharedText());

        list().getChildAt(0).performClick();
        host.run();
        choose(R.id.share);
        // Sharing what is playing adds the remote track's URL after its title.
        assertEquals("Listening to Remote clip " + url("/clip.ogg"), sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinnerUp() throws Exception {
        launch();
        MenuItem refresh = menu().findItem(R.id.refresh);
        // Selects refresh without running the host, so the spinner action view is still attached
        // while the list reloads.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        // After the reload finishes, the spinner is removed and the list again holds the three
        // expanded tracks.
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void theCacheMenuDownloadsPlaysRewindsAndDeletesARemoteTrack() throws Exception {
        saved(remote(), clip());
        launch();
        // Before the download, the remote row offers one set of cache items; after it, it offers
        // another.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14), rowMenuGroups(0));

        chooseInRowMenu(0, 12);
        File file = new File(host.cache.get().getFilePath(url("/clip.ogg")));
        // The cached file holds the 2048 bytes the server sent for "/clip.ogg".
        assertEquals(2048, file.length());
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 15, 19), rowMenuGroups(0));

        chooseInRowMenu(0, 15);
        assertEquals(AudioService.State.Playing, host.player.get().getState());
        assertFalse(host.player.get().isStreaming());
        assertEquals("Downloaded", rowStatus(0));
        // Advances the main looper five seconds, so the playing copy's position moves forward.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(host.player.get().getCurrentPosition() >= 5000);
        chooseInRowMenu(0, 18);
        assertTrue(host.player.get().getCurrentPosition() < 1000);

        // The screen marks the playing track in the cache when it comes back.
        controller.pause().stop().restart().resume();
        host.run();
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 16, 17, 18, 19), rowMenuGroups(0));
        chooseInRowMenu(0, 16);
        assertEquals(AudioService.State.Paused, host.player.get().getState());
        chooseInRowMenu(0, 19);
        // Deleting the cached copy removes its file from disk.
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCopyAndADownloadCanBeCancelled() throws Exception {
        AudioItem slow = new AudioItem(url("/slow.ogg"), "Slow clip", "", AudioItem.TrackType.REMOTE_FILE);
        saved(remote(), slow);
        launch();
        chooseInRowMenu(0, 11);
        assertEquals(AudioService.State.Playing, host.player.get().getState());
        assertTrue(host.cache.get().isCached(url("/clip.ogg")));

        // The slow download is started but not run to its end, so its row offers group 13 while
        // the download is still under way.
        pickInRowMenu(1, 12);
        assertTrue(rowMenuGroups(1).contains(13));
        chooseInRowMenu(1, 13);
        // Cancelling leaves the item marked CANCELLED and not cached.
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, host.cache.get().getCacheItem(slow.uri).status);
        assertFalse(host.cache.get().isCached(slow.uri));
    }

    @Test
    public void theAboutScreenOpensFromTheMenu() throws Exception {
        launch();
        MenuItem about = null;
        // Finds the About item by its title text, since the test uses no id for it.
        for (int i = 0; i < menu().size(); i++) {
            if (menu().getItem(i).getTitle().toString().equals("About"))
                about = menu().getItem(i);
        }
        activity.onOptionsItemSelected(about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAPlaylistOrARowTheScreenSaysSo() throws Exception {
        // Builds the screen without host.run(), so the playlist manager has not answered yet.
        controller = Robolectric.buildActivity(screen(), new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // Before the manager has answered there is no playlist.
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist.", toast());
        host.run();
        // An item that no row built has no selected track behind it, so the screen says it can't
        // find one.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(4, 99, 0, "Share"));
        assertEquals("Could not get the selected track.", toast());
    }
}
