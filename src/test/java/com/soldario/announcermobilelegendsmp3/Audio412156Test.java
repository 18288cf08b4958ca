/*
 * Drives the Audio412156 screen end to end under Robolectric: it launches the activity, lets
 * AppHost run the queued work, and then inspects the list, the player, and the dialogs and toasts
 * the screen shows. Playlists saved ahead of launch steer what the screen loads. A local HTTP
 * server answers the station-info requests of live-stream tracks, and answers 500 while serverDown
 * is set.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the Audio412156 screen, started from its launcher intent with AppHost as Android.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio412156Test {

    /**
     * Asset folder of the screen's clips; saved playlists carry it too, and asset() opens clips
     * under it.
     */
    private static final String FOLDER = "Audio412156/playlist_849389_731979_412156";

    private AppHost host;
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile boolean serverDown;
    private ActivityController<Audio412156> controller;
    private Audio412156 activity;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        // Runs AsyncTask work inline on the calling thread instead of waiting on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Every path gets the same comma-separated reply; the live-stream test expects 12, 30,
            // 100, 8 and 128 as listeners, peak, maximum, unique and bitrate, and the last field
            // as the song title.
            byte[] body = "<html><body>12,1,30,100,8,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(serverDown ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void closeScreen() {
        // Tears the screen down in lifecycle order before the server stops.
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop(0);
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(Audio412156.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        host.run();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Picks "Track info" in the row's long-press menu, as the row builds it. */
    private void trackInfo(int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(position).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(6, info.getGroupId());
        activity.onContextItemSelected(info);
        host.run();
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a field the dialog hides, so tests can assert an absent tag with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** OK on the info dialog; Robolectric prepares a dialog only when it creates it, so it is dropped. */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Dropping the dialog makes the next info request build a fresh one, so its text reflects
        // the next track.
        activity.removeDialog(2);
        AppHost.idle();
    }

    private DataSource asset(String clip) throws Exception {
        AssetFileDescriptor asset = host.app.getAssets().openFd(FOLDER + "/" + clip);
        // The data source is keyed by the asset's descriptor, offset and length, so metadata or an
        // exception registered on it applies when that clip is read.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        return source;
    }

    private void saved(AudioItem... items) throws Exception {
        // Writes under the file name the screen loads at launch, so the screen shows these items
        // instead of the tracks from the arrays.
        Playlist playlist = new Playlist(Audio412156.class.getName(), FOLDER, new ArrayList<>(Arrays.asList(items)));
        new Playlist.Loader(playlist).save(host.app, "Audio412156_playlist.json");
    }

    @Test
    public void showsItsTracksExpandedFromTheArraysAndSavesThemOnLeaving() throws Exception {
        launch();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Victory", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Legendary", item(2).title);

        File file = host.app.getFileStreamPath("Audio412156_playlist.json");
        // The file already exists after launch; deleting it lets the check below prove that
        // leaving the screen writes it again.
        assertTrue(file.delete());
        controller.pause().stop();
        host.run();
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(host.app, file.getName());
        assertEquals(3, loader.getPlaylist(host.app).size());
        // Destroyed here and cleared so closeScreen() does not pause and stop it a second time.
        controller.destroy();
        controller = null;
    }

    @Test
    public void showsTheListSavedEarlier() throws Exception {
        saved(new AudioItem("defeat.ogg", "Saved defeat", "", AudioItem.TrackType.ASSET));
        launch();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Saved defeat", item(0).title);
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        launch();
        list().getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.State.Playing, host.player.get().getState());
        assertEquals(1, host.player.get().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheTracksOwnTextOrSaysItCannot() throws Exception {
        // Only victory.ogg gets tags and legendary.ogg fails; defeat.ogg has nothing registered,
        // so row 1 falls back to the track's own title.
        ShadowMediaMetadataRetriever.addMetadata(asset("victory.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Announcer");
        ShadowMediaMetadataRetriever.addException(asset("legendary.ogg"), new IllegalArgumentException("not audio"));
        launch();

        trackInfo(0);
        assertEquals("Announcer", dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.album_text));
        closeInfo();

        trackInfo(1);
        assertEquals("Defeat", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        closeInfo();

        trackInfo(2);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        // The unreadable track opens no new AlertDialog, only the toast.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void aLiveStreamShowsItsStationAndAFailingOneIsNotAskedAgain() throws Exception {
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        String down = "http://127.0.0.1:" + server.getAddress().getPort() + "/down";
        saved(new AudioItem(live, "Live", "A station", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem(down, "Down", "A station", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));
        launch();

        trackInfo(0);
        // The song title from the station reply follows the track's own title after a blank line.
        assertEquals("Live\n\nLive Song", dialogText(R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (8 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        closeInfo();

        // From here the server answers 500, so the lookup for the Down station fails and the
        // dialog shows only its title.
        serverDown = true;
        trackInfo(1);
        assertEquals("Down", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        closeInfo();
        // The failed URL is remembered, so reopening the same track does not query the server
        // again.
        assertEquals(down, activity.lastFailedStreamUrl);
        trackInfo(1);
        assertEquals("Down", dialogText(R.id.title_text));
        // Only two requests arrived, one per station, both to /7.html rather than the streams' own
        // /live and /down paths.
        assertEquals("[/7.html, /7.html]", requests.toString());
        closeInfo();

        // An asset that can't be opened is an unreadable track.
        trackInfo(2);
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }
}
