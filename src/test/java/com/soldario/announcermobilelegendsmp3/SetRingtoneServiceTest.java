/*
 * Runs SetRingtoneService with an audio item, its folder and a RingtoneManager type, then checks
 * the row it inserted into the media store through Robolectric's content resolver and which
 * default sound it set. A receiver registered before each test records each broadcast as the
 * action text after the service prefix. The tests cover an asset set as each of the three sound
 * types, a remote file served by a local HTTP server, and tracks that cannot be read.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as a phone sound, started as the screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared by the extra keys and the broadcast actions.
     */
    private static final String P = "com.example.announcermobilelegendsmp3.SetRingtoneService.";
    /**
     * Passed as the AUDIO_FOLDER extra with every item; the same folder name the playlist tests
     * use for Audio412141.
     */
    private static final String FOLDER = "Audio412141/playlist_849389_731979_412141";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so P + "RINGTONE_SET" is recorded as "RINGTONE_SET".
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /**
     * Each call starts a new service instance with start id 1, then idles every looper so the
     * service's work and the broadcast delivery finish before the test checks results.
     */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class).create().withIntent(intent).startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric keeps every insert made through the app's resolver; the last one is the row from
     * the latest setAs, and at least one must exist or get throws.
     */
    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void anAssetBecomesTheRingtoneTheNotificationSoundAndTheAlarmSound() {
        AudioItem item = new AudioItem("first_blood.ogg", "First Blood", "", AudioItem.TrackType.ASSET);
        // folders, flags and types are parallel: for type i the row must sit in folders[i] with
        // only flags[i] true.
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            setAs(item, types[i]);
            ContentValues row = lastInsert();
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            for (int j = 0; j < flags.length; j++)
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            assertEquals("First Blood", row.getAsString(MediaStore.MediaColumns.TITLE));
            // The test expects the i-th insert of this test to get id i+1, and the default sound
            // of that type to point at that row.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString());
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void aRemoteTrackIsDownloadedAndOneThatCannotBeReadIsAnError() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/savage.ogg", exchange -> {
            // Declares the four-byte body length before writing it.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] {1, 2, 3, 4});
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/savage.ogg";
            setAs(new AudioItem(uri, "Savage", "", AudioItem.TrackType.REMOTE_FILE), RingtoneManager.TYPE_ALARM);
            // The display name comes out as the last segment of the URL's path.
            assertEquals("savage.ogg", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

            // No context is registered for "/missing.ogg", so the server answers 404 and the
            // service must report ERROR.
            setAs(new AudioItem(uri.replace("savage", "missing"), "Missing", "", AudioItem.TrackType.REMOTE_FILE),
                    RingtoneManager.TYPE_RINGTONE);
        } finally {
            // In finally so the server and its port are released even if an assertion fails.
            server.stop(0);
        }
        // An asset name the folder does not hold also ends in ERROR.
        setAs(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[RINGTONE_SET, ERROR, ERROR]", broadcasts.toString());
        // The failed attempts left the ringtone and notification defaults unset; only the alarm
        // default was set in this test.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
