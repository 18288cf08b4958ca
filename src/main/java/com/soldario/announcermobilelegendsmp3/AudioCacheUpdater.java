package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY to PATH in the cache file AUDIO_CACHE_FILENAME
 * rather than in the open map: the map published under that name, else the file's own, else a new
 * one. It then writes that file and reports SAVED, or ERROR when it cannot be read or written. The
 * reply carries the request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back with it.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioCacheSaver.enterForeground(this);
        // This extra key is AUDIO_CACHE_FILENAME, not the FILENAME that the loader and saver read.
        final String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.AUDIO_CACHE_FILENAME");
        final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.KEY");
        String result = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
            if (map == null)
                map = getFileStreamPath(cacheFilename).exists() ? AudioCacheMap.read(this, cacheFilename) : new AudioCacheMap(null);
            // Each setter fires changed, but a map read from a file or made here has no listener.
            // Only the published map reports these changes.
            map.setPath(fromUri, intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.PATH"));
            map.setDownloaded(fromUri, true);
            map.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
            // The whole map is written, including when it is the published one in use by the
            // screens.
            map.write(this, cacheFilename);
        }
        catch (IOException | ClassNotFoundException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.announcermobilelegendsmp3.AudioCacheUpdater.broadcast."
            + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
