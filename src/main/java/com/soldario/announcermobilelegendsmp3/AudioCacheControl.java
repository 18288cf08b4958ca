package com.soldario.announcermobilelegendsmp3;

import android.app.PendingIntent;

/**
 * What the screens ask of the download cache (AudioCacheService). Entries are keyed by the URI a
 * track is downloaded from.
 */
public interface AudioCacheControl
{
    interface AudioCacheStatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
    }

    void setStatus(String fromUri, CacheItem.CacheItemStatus s);

    // stores the playback position of the track
    void setProgress2(String fromUri, int bytes);

    // marks whether the track's file is downloaded
    void setFlag(String fromUri, boolean s);

    boolean enqueueDownload(String fromUri, boolean forceOverwrite, boolean autoplay, PendingIntent onDownloadedIntent);

    boolean download(String fromUri);

    void loadIfAbsent(String urlOfFile);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String urlOfFile);

    boolean hasEntry(String urlOfFile);

    boolean isCached(String urlOfFile);

    String getFilePath(String urlOfFile);

    void setCurrentFile(String urlOfFile);
}
