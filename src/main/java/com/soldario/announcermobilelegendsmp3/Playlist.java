package com.soldario.announcermobilelegendsmp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the modes that decide which track follows.
 * Shuffling reorders the list itself; next and previous then follow the list order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC: the next track starts when one ends.
     */
    public enum LoadMode { AUTOMATIC }

    /**
     * Why the player moves on: the listener asked (MANUAL), or the track ended (TRACK_COMPLETED).
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** The class name of the screen that owns the playlist. */
    public String id;
    public String name;
    /** The assets folder that holds the playlist's asset tracks. */
    public String assetFolder;
    public String description;
    public LoadMode loadMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The constructor keeps the list it is given, so shuffle reorders that very list. build and
     * the loaders each pass a new one.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex does not check the range, and getCurrentItem
     * gives null for any index outside it.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // The asset folder defaults to the name, and Loader takes it from the file when the file
        // holds one.
        this.assetFolder = name;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even though currentIndex is -1 when nothing is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Entries without a uri are skipped, and a null argument finds nothing. With
            // duplicates, the first match wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * The same logical list: the same owner and name, whichever instance holds it.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Compares owner and name only, so the tracks, their order and the current index may all
        // differ.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (this == other)
            return true;
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            // Compares URIs only, so titles and other tags may differ.
            if (!equal(getItemUri(i), other.getItemUri(i)))
                return false;
        }
        return true;
    }

    /**
     * Reorders the tracks at random; the current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /**
     * Moves to the track before the current one. Returns false, staying put, at the first track
     * unless the whole list repeats.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        // With no current track (-1), this goes to the branches below: the last track under
        // ALL_TRACKS, and otherwise the first.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            // Clamps to the first track, so -1 becomes 0 while the call still returns false.
            currentIndex = 0;
            return false;
        }
        return true;
    }

    /**
     * Moves to the track that follows the current one. A track that ends repeats under ONE_TRACK;
     * a manual step ignores that. Returns false, staying put, after the last track unless the whole
     * list repeats.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // Under ONE_TRACK the index stays put and true is returned. This needs a valid current
        // track; without one, the step advances as usual.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // From -1 this moves to the first track. Example: with 3 tracks at index 2, OFF returns
        // false and ALL_TRACKS wraps to 0.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * A debugging hook; there is nothing to check in a release build.
     */
    public static void checkConsistency() {
    }

    /**
     * True if any track of the resource arrays is itself a list of tracks, which a playlist manager
     * must expand off the main thread.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so entries that have no partner are ignored.
        for (int i = 0; i < trackTypes.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(trackTypes[i]) == AudioItem.TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static List<AudioItem> itemsOf(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> items = new ArrayList<>();
        // The four arrays are read in step by index. Titles, descriptions and trackTypes must each
        // be at least as long as files, or this throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++)
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromToken(trackTypes[i])));
        return items;
    }

    /**
     * Builds a playlist from the four track resource arrays, or an empty one for a manager to
     * expand.
     */
    public static class PlaylistBuilder {
        public String name;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes the playlist's id. */
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // Each call appends, so several resource sets join in call order.
            items.addAll(itemsOf(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)));
            return this;
        }

        public Playlist build() {
            // A copy of the builder's items, so a later fromResources call does not change a
            // playlist already built.
            Playlist playlist = new Playlist(ownerClassName, name, new ArrayList<>(items));
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads a playlist from an app-private JSON file (Loader()) or writes one (Loader(playlist)).
     * A manager may set state to CANCELLED from another thread; a load in progress then stops.
     */
    public static class Loader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a cancel set on another thread is seen by the loading thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written. */
        public long lastModifiedMillis;
        private Playlist playlist;
        private String json;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none.
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (FileInputStream in = context.openFileInput(fileName)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Checked between lines. A cancel returns without setting json or
                    // lastModifiedMillis.
                    if (isCancelled())
                        return;
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // FAILED is set before rethrowing, so a manager polling the state sees the failure
                // too.
                state = LoaderState.FAILED;
                throw e;
            }
            // Read after the file is closed. File.lastModified gives 0 if the file is gone by
            // then.
            lastModifiedMillis = context.getFileStreamPath(fileName).lastModified();
            json = text.toString();
        }

        /**
         * Parses what load read.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // A missing id, name, repeatMode, shuffleMode, currentIndex, items, or an item's
                // uri or trackType throws JSONException. An unknown enum name throws
                // IllegalArgumentException. Both become IOException.
                JSONObject object = new JSONObject(json);
                JSONArray array = object.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemObject = array.getJSONObject(i);
                    // Title and description read as "" when absent.
                    AudioItem item = new AudioItem(itemObject.getString("uri"), itemObject.optString("title"), itemObject.optString("description"),
                            AudioItem.TrackType.valueOf(itemObject.getString("trackType")));
                    // The null default keeps absent tags null rather than empty.
                    item.album = itemObject.optString("album", null);
                    item.artist = itemObject.optString("artist", null);
                    item.year = itemObject.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(object.getString("id"), object.getString("name"), items);
                // A file without assetFolder falls back to the name, as the constructor does.
                playlist.assetFolder = object.optString("assetFolder", playlist.name);
                playlist.description = object.optString("description", null);
                // loadMode is optional: save leaves it out when null, and then it reads back as
                // null.
                playlist.loadMode = object.has("loadMode") ? LoadMode.valueOf(object.getString("loadMode")) : null;
                playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                // Restored as saved, so -1 restores no current track.
                playlist.currentIndex = object.getInt("currentIndex");
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
            state = LoaderState.DONE;
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject object = new JSONObject();
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("assetFolder", playlist.assetFolder);
                // putOpt skips null values, so absent tags stay out of the file and read back as
                // null.
                object.putOpt("description", playlist.description);
                object.putOpt("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null);
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // put drops a null title or description, and such a value reads back as "".
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType.name())
                            .putOpt("album", item.album).putOpt("artist", item.artist).putOpt("year", item.year));
                }
                object.put("items", array);
                // MODE_PRIVATE replaces any earlier file of this name.
                try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    out.write(object.toString());
                }
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // JSONException is wrapped so callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = LoaderState.DONE;
        }
    }

    /**
     * Builds a playlist from the track resource arrays on a manager's worker thread. An entry that
     * is itself a list (an M3U file in the playlist's asset folder or on the web) is replaced by the
     * tracks it names. The manager may cancel it from another thread.
     */
    public static class Expander {
        private final String id;
        private final String name;
        public String description;
        /**
         * volatile so that cancel from another thread is seen inside build's loop.
         */
        private volatile Loader.LoaderState state = Loader.LoaderState.PENDING;
        private final List<AudioItem> entries = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            entries.addAll(itemsOf(files, titles, descriptions, trackTypes));
            return this;
        }

        public boolean isRunning() {
            return state == Loader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == Loader.LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == Loader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = Loader.LoaderState.CANCELLED;
        }

        /**
         * Returns null when cancelled or when a list can't be read.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            state = Loader.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            for (AudioItem entry : entries) {
                // Checked once per entry, so a list that is being read finishes before the cancel
                // is seen.
                if (isCancelled())
                    return null;
                if (entry.trackType != AudioItem.TrackType.PLAYLIST) {
                    items.add(entry);
                    continue;
                }
                try {
                    // One list that cannot be read fails the whole build, and no partial playlist
                    // is returned.
                    items.addAll(readList(entry));
                } catch (IOException e) {
                    e.printStackTrace();
                    state = Loader.LoaderState.FAILED;
                    return null;
                }
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.description = description;
            playlist.loadMode = LoadMode.AUTOMATIC;
            state = Loader.LoaderState.DONE;
            return playlist;
        }

        /**
         * The tracks of an M3U list: one uri a line, titled by the #EXTINF line before it. Web
         * addresses are remote files; other names are files in the playlist's asset folder.
         */
        private List<AudioItem> readList(AudioItem list) throws IOException {
            List<AudioItem> items = new ArrayList<>();
            // Web lists are opened over the network, which is one reason build must run off the
            // main thread.
            boolean remote = AudioItem.isWebAddress(list.uri);
            try (InputStream in = remote ? new URL(list.uri).openStream()
                    : AndromoApplication.getAppContext().getAssets().open(name + "/" + list.uri)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                String title = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Everything after the first comma is the title. Example:
                        // "#EXTINF:123,Artist - Song" gives "Artist - Song". Without a comma,
                        // indexOf gives -1 and the whole line is kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A line without a preceding #EXTINF uses its own text as the title. Every
                        // track takes the list entry's description.
                        items.add(new AudioItem(line, title != null ? title : line, list.description,
                                AudioItem.isWebAddress(line) ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.ASSET));
                        // A title applies only to the track that follows it.
                        title = null;
                    }
                }
            }
            return items;
        }
    }
}
