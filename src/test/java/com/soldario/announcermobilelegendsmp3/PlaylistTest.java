/*
 * Checks Playlist on its own, with no service: building it from the four track arrays, advancing
 * under each repeat mode, shuffling, and writing and reading it back through Playlist.Loader. Most
 * tests start from expanded(), which passes the Audio412141 arrays through Playlist.Expander and
 * gives three tracks where the builder alone gives two. Robolectric supplies the application whose
 * resources hold the arrays and whose private files receive round.json.
 */
package com.soldario.announcermobilelegendsmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Audio412141's fixed list, as the screen builds it, with its list entry expanded. */
    private Playlist expanded() {
        // Expander takes the owner class name and the asset folder; addTracks reads the same four
        // arrays the builder reads, but its result has three items against the builder's two.
        Playlist.Expander expander = new Playlist.Expander("com.soldario.announcermobilelegendsmp3.Audio412141",
                "Audio412141/playlist_849389_731979_412141");
        return expander.addTracks(app.getResources().getStringArray(R.array.Audio412141_track_files),
                app.getResources().getStringArray(R.array.Audio412141_track_titles),
                app.getResources().getStringArray(R.array.Audio412141_track_descriptions),
                app.getResources().getStringArray(R.array.Audio412141_track_types)).build();
    }

    @Test
    public void isBuiltFromTheFourTrackArraysWhichHoldAListToExpand() {
        // fromResources keeps the list entry as a single item of type PLAYLIST, so the size is 2.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio412141_track_files,
                R.array.Audio412141_track_titles, R.array.Audio412141_track_descriptions, R.array.Audio412141_track_types);
        builder.name = "Audio412141/playlist_849389_731979_412141";
        builder.ownerClassName = "com.soldario.announcermobilelegendsmp3.Audio412141";
        Playlist playlist = builder.build();

        assertEquals(2, playlist.size());
        assertEquals("first_blood.ogg", playlist.getItemUri(0));
        assertEquals("First Blood", playlist.getItem(0).title);
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(1).trackType);
        assertEquals(builder.name, playlist.assetFolder);
        // A new playlist has no current track: index -1 and player state Stopped.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        assertTrue(Playlist.isExpandable(app, R.array.Audio412141_track_types, R.array.Audio412141_track_files));
        // Indexes past either end give null rather than an exception.
        assertNull(playlist.getItem(2));
        assertNull(playlist.getItem(-1));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = expanded();
        assertEquals(3, playlist.size());

        // Under the default repeat mode a completed last track does not advance and next returns
        // false; previous at the first track likewise stays put.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK replays the track when it completes (0 stays 0), but a MANUAL next still moves
        // on, to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflingKeepsTheCurrentTrackAndChangesTheOrderOnly() {
        Playlist playlist = expanded();
        Playlist other = expanded();
        assertTrue(playlist.hasSameOrder(other));
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();

        // A shuffle can leave the order unchanged by chance, so it is retried up to 20 times until
        // the order differs.
        for (int i = 0; i < 20 && playlist.hasSameOrder(other); i++)
            playlist.shuffle();

        assertFalse(playlist.hasSameOrder(other));
        // The same AudioItem object stays current, so the current index follows the track to its
        // new place.
        assertSame(current, playlist.getCurrentItem());
        // After shuffling the two still count as the same playlist, though no longer as identical.
        assertTrue(playlist.isSamePlaylist(other));
        assertFalse(playlist.isIdentical(other));
        assertFalse(playlist.isSamePlaylist(null));
        assertEquals(-1, playlist.indexOfUri("absent.ogg"));
    }

    @Test
    public void theLoaderWritesAndReadsBackEveryField() throws Exception {
        // Each field gets a value other than its default, so a field the loader drops would read
        // back changed.
        Playlist playlist = expanded();
        playlist.description = "Calls";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.getItem(0).artist = "Announcer";
        playlist.getItem(0).album = "Match Calls";
        playlist.getItem(0).year = "2018";
        // Written into the app's private files, where getFileStreamPath finds it below.
        new Playlist.Loader(playlist).save(app, "round.json");

        // A Loader made without a playlist reads the file; getPlaylist then builds the Playlist
        // from it.
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, "round.json");
        Playlist read = loader.getPlaylist(app);

        assertTrue(read.isSamePlaylist(playlist));
        assertTrue(read.hasSameOrder(playlist));
        assertEquals(playlist.assetFolder, read.assetFolder);
        assertEquals("Calls", read.description);
        assertEquals(Playlist.LoadMode.AUTOMATIC, read.loadMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Announcer/Match Calls/2018", read.getItem(0).artist + "/" + read.getItem(0).album + "/" + read.getItem(0).year);
        // Only item 0 was given artist, album and year; item 1's artist is still null after the
        // round trip.
        assertNull(read.getItem(1).artist);
        assertEquals("Double Kill", read.getItem(1).title);
        // The loader records the file's last-modified time as the file system reports it.
        assertEquals(app.getFileStreamPath("round.json").lastModified(), loader.lastModifiedMillis);
    }
}
