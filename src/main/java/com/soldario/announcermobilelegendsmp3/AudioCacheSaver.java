package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map published under FILENAME (AudioCacheService.getCacheMap) to the app-private file
 * of that name, then reports SAVED, or ERROR when the write fails, or CANCELLED when no map is
 * published under that name. The reply carries the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon; the cache's
     * quiet "audio_cache" channel shows it while the file is written.
     */
    static void enterForeground(IntentService service)
    {
        service.startForeground(NotificationIds.next(), new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Entered before any other work, so that startForeground comes soon after the service is
        // started.
        enterForeground(this);
        final String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
        String result = "SAVED";
        try
        {
            // When no map is published, the file is left as it is.
            if (map != null)
                map.write(this, cacheFilename);
            else
                result = "CANCELLED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        // The foreground and its notification end before the reply goes out, whatever the result.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.announcermobilelegendsmp3.AudioCacheSaver.broadcast."
            + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
