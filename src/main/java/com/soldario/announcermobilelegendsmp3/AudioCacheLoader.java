package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME and publishes its map with AudioCacheService.putCacheMap,
 * then reports LOADED, FILE_NOT_FOUND or ERROR. The reply carries the request's extras, so FILENAME
 * and MERGE_AND_DELETE come back with it.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * IntentService handles requests one at a time on its own worker thread, so two loads never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
        String result = "LOADED";
        try
        {
            // published before the reply goes out, so the receiver finds the map
            AudioCacheService.putCacheMap(cacheFilename, AudioCacheMap.read(this, cacheFilename));
        }
        catch (FileNotFoundException e)
        {
            // No map is published in this case, and the result is kept apart from ERROR.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | ClassNotFoundException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result names the action, for example ".broadcast.LOADED". CATEGORY_DEFAULT is added
        // so that receivers filtering on that category match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.announcermobilelegendsmp3.AudioCacheLoader.broadcast."
            + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
