package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio412150Test extends AudioScreenTestBase {
    @Override
    Class<? extends AndromoActivity> screen() {
        return Audio412150.class;
    }

    /** The base's saved lists name double_kill.ogg, a clip of Audio412141's folder; this screen has its own. */
    @Override
    void saved(AudioItem... items) throws Exception {
        for (AudioItem item : items) {
            if ("double_kill.ogg".equals(item.uri))
                item.uri = "enemy_spotted.ogg";
        }
        super.saved(items);
    }

    /** As in the base, but this screen keeps the failing stream in its own field, lastBad7Html. */
    @Test
    @Override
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
        assertEquals(down.uri, ((Audio412150) activity).lastBad7Html);

        // An asset that can't be opened is an unreadable track.
        chooseInRowMenu(2, 6);
        assertEquals("Unable to get track info.", toast());
    }
}
