package com.soldario.announcermobilelegendsmp3;

import android.app.PendingIntent;

/**
 * What the screens ask of the download cache (AudioCacheService). Entries are keyed by the URI a
 * track is downloaded from.
 */
public interface AudioCacheControl
{
    /**
     * Told of every change to an entry, with the entry's status after that change.
     */
    interface AudioCacheStatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
    }

    void setStatus(String fromUri, CacheItem.CacheItemStatus status);

    // stores the playback position of the track
    void setProgress(String fromUri, int progress);

    // marks whether the track's file is downloaded
    void setDownloaded(String fromUri, boolean downloaded);

    boolean enqueueDownload(String fromUri, boolean forceOverwrite, boolean autoplay, PendingIntent onDownloadedIntent);

    boolean download(String fromUri);

    /**
     * Takes the name of a cache file, not a track's URI.
     */
    void loadIfAbsent(String cacheFilename);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    /**
     * True for any entry, even one with no downloaded file; isCached tells whether the file is
     * there.
     */
    boolean hasEntry(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    void setCurrentFile(String cacheFilename);
}
