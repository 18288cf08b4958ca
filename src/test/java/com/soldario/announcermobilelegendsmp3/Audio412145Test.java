package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio412145Test extends AudioScreenTestBase {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio412145.class;
    }

    /**
     * The base test, with one change: the base reads lastBadHtml through a cast to Audio412141,
     * which fails here; this reads this screen's own field.
     */
    @Override
    @Test
    public void aLiveStreamShowsItsStationAndAFailingOneIsNotAskedAgain() throws Exception {
        AudioItem down = new AudioItem("http://127.0.0.1:1/down", "Live /down", "A station", AudioItem.TrackType.LIVE_STREAM);
        saved(live("/live"), down, new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));
        launch();

        chooseInRowMenu(0, 6);
        assertEquals("Live /live\n\nLive Song", dialogText(R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (8 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        closeInfo();

        chooseInRowMenu(1, 6);
        assertEquals("Live /down", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        closeInfo();
        chooseInRowMenu(1, 6);
        assertEquals("Live /down", dialogText(R.id.title_text));
        closeInfo();
        assertEquals("[/7.html]", requests.toString());
        assertEquals(down.uri, ((Audio412145) activity).lastBadHtml);

        // An asset that can't be opened is an unreadable track.
        chooseInRowMenu(2, 6);
        assertEquals("Unable to get track info.", toast());
    }

    /**
     * The base test, with one change: the base's track is Audio412141's clip double_kill.ogg,
     * which is not among this screen's assets, so nothing could be set; this uses one of its own.
     */
    @Override
    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSoundOnceAllowed() throws Exception {
        saved(new AudioItem("killing_spree.ogg", "Killing spree", "", AudioItem.TrackType.ASSET), live("/live"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_SETTINGS);

        chooseInRowMenu(0, 1);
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

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseInRowMenu(0, 2);
        chooseInRowMenu(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        chooseInRowMenu(1, 3);
        assertEquals("A live stream can't be set as the alarm sound.", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseInRowMenu(0, 2);
        assertEquals("Storage is not available, so the notification sound can't be set.", toast());
    }
}
