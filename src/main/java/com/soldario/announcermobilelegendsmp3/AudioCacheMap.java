package com.soldario.announcermobilelegendsmp3;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache's entries, keyed by the URI each track comes from. The map is written to and
 * read from an app-private file as a whole. Every change is reported to statusListener, which is
 * how the owner learns that the map needs saving. The entries are held in a synchronized map,
 * because screens read and change them from background tasks and the saver writes them out on
 * its own thread.
 */
public class AudioCacheMap implements Serializable
{
    // fixed, so cache files written by one build of the app are read by the next
    private static final long serialVersionUID = 1L;

    public interface CacheDeleteListener
    {
        void onDeleteResult(String fromUri, String localPath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Transient, so a map read back from a file has both listeners null until the owner sets them.
     * changed and deleteFile check for that.
     */
    transient AudioCacheControl.AudioCacheStatusListener statusListener;
    transient CacheDeleteListener deleteListener;
    /**
     * Iterating a synchronized map needs a lock on the map itself, as merge takes. Single get and
     * put calls lock it on their own.
     */
    private final Map<String, CacheItem> items = Collections.synchronizedMap(new HashMap<String, CacheItem>());

    public AudioCacheMap(CacheDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * A missing file throws FileNotFoundException, which AudioCacheLoader reports as
     * FILE_NOT_FOUND.
     */
    static AudioCacheMap read(Context context, String cacheFilename) throws IOException, ClassNotFoundException
    {
        final ObjectInputStream in = new ObjectInputStream(context.openFileInput(cacheFilename));
        try
        {
            return (AudioCacheMap) in.readObject();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * MODE_PRIVATE replaces the file rather than appending. The synchronized map holds its lock
     * while it is serialized, so a put or remove from another thread waits.
     */
    final void write(Context context, String cacheFilename) throws IOException
    {
        final ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(cacheFilename, Context.MODE_PRIVATE));
        try
        {
            out.writeObject(this);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Takes over the entries of other; they replace the entries here for the same URI. Where both
     * entries had a downloaded file, each at its own path, the replaced entry's file is no longer
     * referred to, so it is deleted and the result goes to deleteListener.
     */
    final void merge(AudioCacheMap other)
    {
        // Locked for the whole loop, so other's entries can't change while they are copied.
        synchronized (other.items)
        {
            for (CacheItem item : other.items.values())
            {
                final CacheItem replaced = items.put(item.uri, item);
                // The old file is deleted only when both entries have a file and the paths differ.
                // With the same path, deleting it would remove the file the new entry uses.
                if (replaced != null && replaced.hasCachedFile && item.hasCachedFile && !replaced.fileName.equals(item.fileName))
                    deleteFile(replaced);
                changed(item.uri);
            }
        }
    }

    private void deleteFile(final CacheItem item)
    {
        // The delete runs in the background. deleteListener is read when it finishes, not when it
        // starts.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
        {
            @Override
            public void onComplete(boolean success)
            {
                if (deleteListener != null)
                    deleteListener.onDeleteResult(item.uri, item.fileName, success);
            }
        }).execute(item.fileName);
    }

    /**
     * The entry for fromUri, made when there is none yet.
     */
    private CacheItem obtain(String fromUri)
    {
        // The check and the put are one step under the lock, so two threads can't make two entries
        // for the same URI.
        synchronized (items)
        {
            CacheItem item = items.get(fromUri);
            if (item == null)
            {
                item = new CacheItem();
                item.uri = fromUri;
                items.put(fromUri, item);
            }
            return item;
        }
    }

    private void changed(String fromUri)
    {
        if (statusListener != null)
            statusListener.onStatusChanged(fromUri, getStatus(fromUri));
    }

    final void setStatus(String fromUri, CacheItem.CacheItemStatus status)
    {
        // Every setter creates the entry if it is absent, so setting a status on an unknown URI
        // adds it.
        obtain(fromUri).status = status;
        changed(fromUri);
    }

    final void setProgress(String fromUri, int progress)
    {
        obtain(fromUri).progress = progress;
        changed(fromUri);
    }

    final void setDownloaded(String fromUri, boolean downloaded)
    {
        obtain(fromUri).hasCachedFile = downloaded;
        changed(fromUri);
    }

    final void setPath(String fromUri, String path)
    {
        obtain(fromUri).fileName = path;
        changed(fromUri);
    }

    /**
     * The entry for fromUri, or an empty one (status NONE, no file, path "") when there is none.
     */
    final CacheItem getItem(String fromUri)
    {
        // This is the stored entry itself. Changing its fields directly skips statusListener.
        final CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    final CacheItem.CacheItemStatus getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    final boolean hasEntry(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    final boolean isCached(String fromUri)
    {
        return getItem(fromUri).hasCachedFile;
    }

    final String getPath(String fromUri)
    {
        return getItem(fromUri).fileName;
    }

    /**
     * The folder downloads go to, in the app's private files.
     */
    static String getDirectory()
    {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The local path for the track at fromUri: its file name, after a hash of the whole URI so that
     * tracks of the same name from different places do not meet. "http://host/a.mp3" gives
     * something like ".../audio_cache/5d2c1f3e_a.mp3".
     */
    static String makeLocalPath(String fromUri)
    {
        final String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + (name != null ? "_" + name : ""))
            .getAbsolutePath();
    }
}
