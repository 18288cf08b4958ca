package com.soldario.announcermobilelegendsmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * What the device allows the download cache right now. Uses the application context, so call it
 * only after the application's onCreate.
 */
public class NetworkState
{
    public static boolean isAvailable()
    {
        final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable, and so does a network that is
        // still connecting.
        return info != null && info.isConnected();
    }

    /**
     * True when the cache folder exists, or can be made, and takes new files.
     */
    public static boolean isStorageReady()
    {
        final File directory = new File(AudioCacheMap.getDirectory());
        // mkdirs runs only when the folder is missing. If a file holds the name, mkdirs fails and
        // the answer is false.
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /**
     * True when a download can start now: there is a connection and the cache folder is ready.
     */
    public static boolean isDownloadAllowed()
    {
        // The connection is checked first, so the folder is made only when a download could start.
        return isAvailable() && isStorageReady();
    }
}
