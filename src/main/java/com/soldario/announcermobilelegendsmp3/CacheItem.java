package com.soldario.announcermobilelegendsmp3;

import java.io.Serializable;

/**
 * One entry of the download cache: the URI a track comes from and what is known of its local copy.
 */
public class CacheItem implements Serializable
{
    // fixed, so cache files written by one build of the app are read by the next
    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Fields start as empty strings rather than null, so a fresh entry, such as one from empty(),
     * has no null fields to check.
     */
    public String uri = "";
    // the absolute local path the track is downloaded to
    public String fileName = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean hasCachedFile;
    // the stored playback position
    public int progress;

    /**
     * An entry for no URI, standing in where there is none.
     */
    static CacheItem empty()
    {
        // A new instance each call, so a caller that changes it does not change any other empty
        // entry.
        return new CacheItem();
    }
}
