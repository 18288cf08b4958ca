/*
 * Keeps an in-memory map from remote audio URIs to local files and hands the real work to other
 * services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read
 * named cache files, and AudioCacheUpdater records a finished download in a cache file that is not
 * open. Their results come back as local broadcasts to four inner receivers registered in
 * onCreate, which update the open map, the set of queued URIs and a download counter that keeps
 * the service in the foreground. Maps are kept in a static registry keyed by cache filename.
 * lastChangeTime and lastSaveTime decide when the open map is written back, on finishing
 * downloads, on switching files and in onDestroy. Clients either bind and call the
 * AudioCacheControl methods or send start intents.
 */
package com.soldario.announcermobilelegendsmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl, so bound clients call the same operations directly that
 * onStartCommand runs for started intents; both paths act on the single open map in cacheMap.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
    /**
     * Created on first use and then reused, so the startForeground notification and every progress
     * update edit the same builder and show under one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each receiver is null while unregistered; onCreate creates and registers one only when its
     * field is null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, it gets every status change right after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheControl.AudioCacheStatusListener externalListener;
    /**
     * Static, so maps registered here outlive one service instance and can be fetched by name
     * through getCacheMap. Created on the first putCacheMap; until then getCacheMap returns null
     * for every name.
     */
    static private Map<String,AudioCacheMap> cacheMaps;

    /**
     * Number of downloads started by enqueueDownload and not yet counted off by finishDownload.
     * While it is above zero the service runs in the foreground and startSaving uses
     * startForegroundService.
     */
    private int activeDownloads;

    /**
     * Stamped on each status change and after each load or merge; isChangedSinceSave compares it
     * with lastSaveTime. Both start at 0, so a fresh service has nothing to save until something
     * changes.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a SAVED reply from the saver, to startSaveTime. Example: a change at 1000,
     * a save starting at 1200 and another change at 1300 while it runs leave lastSaveTime at 1200
     * and lastChangeTime at 1300, so the map still counts as changed.
     */
    private long lastSaveTime;
    private long startSaveTime;
    /**
     * Name of the open cache file; empty until setCurrentFile is called, and in that state
     * downloads carry an empty filename and saveIfChanged writes nothing.
     */
    private String currentFilename = "";
    /**
     * When non-empty, a cache file to load once the running save ends; each saver reply loads it,
     * and loadFile clears it.
     */
    private String pendingFilename = "";
    /**
     * Name of the file whose save is running, or empty. startSaving refuses a second save of this
     * name, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the file being loaded for the open cache, or empty. loadFile refuses to start the
     * same load twice, and loader CANCELLED, FILE_NOT_FOUND and ERROR replies for other names are
     * ignored.
     */
    private String loadingFilename;
    /**
     * URIs with a download started and not yet finished; null rather than empty. A URI found here
     * makes enqueueDownload return at once, and a reply for a URI found here counts one download
     * off.
     */
    private Set<String> queuedUrls;

    /**
     * Set in onCreate; every announcement of this service leaves through it as a local broadcast
     * inside the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Hands a finished download to the updater service, which records it in the cache file named
     * by cacheFilename rather than in the open map. All three values are required; if any is missing
     * the call does nothing. The extras of source are copied first, so AUTOPLAY and
     * AUTOPLAY_INTENT travel through to the updater's SAVED reply.
     */
    private void startUpdater(String cacheFilename, String fromUri, String toPath, Intent source)
    {
        if (cacheFilename == null || cacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())
            return;

        final Intent intent = new Intent("com.example.announcermobilelegendsmp3.AudioCacheUpdater.action.SET_DOWNLOADED"
            , null, getApplicationContext(), AudioCacheUpdater.class);

        // The extras of source are put in first, so the three explicit values below replace any
        // same-named extras it carried, such as the downloader's own AUDIO_CACHE_FILENAME.
        if (source != null)
            intent.putExtras(source.getExtras());

        intent.putExtra("com.example.announcermobilelegendsmp3.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.KEY", fromUri);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.PATH", toPath);

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Registers map under cacheFilename, replacing any earlier map of that name; a null map
     * removes the entry instead, and an empty or null name is ignored.
     */
    public static void putCacheMap(String cacheFilename, AudioCacheMap map)
    {
        if (cacheFilename == null || cacheFilename.length() == 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (map == null)
            cacheMaps.remove(cacheFilename);
        else
            cacheMaps.put(cacheFilename, map);
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is held for the name.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename)
    {
        return  cacheFilename == null || cacheFilename.length() == 0 || cacheMaps == null
            ? null
            : cacheMaps.get(cacheFilename);
    }

    /**
     * Turns a map's report of a deleted file into a DELETED broadcast, or a failed deletion into
     * an ERROR broadcast carrying a message with the local path. Every map this service creates or
     * adopts is given this listener.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public void onDeleteResult(String fromUri, String localPath, boolean deleted)
        {
            if (deleted)
                broadcastDeleted(fromUri, localPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
        }
    };

    /**
     * The map in use before any file is chosen; entries added to it are later merged into the
     * first file's map by setCurrentFile.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached as statusListener to every map that becomes the open map, so all its status changes
     * reach local listeners and mark the map as needing a save.
     */
    private AudioCacheControl.AudioCacheStatusListener statusBroadcaster = new AudioCacheControl.AudioCacheStatusListener()
    {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status)
        {
            final AudioCacheService service = AudioCacheService.this;

            // This stamp is what makes isChangedSinceSave true, so the next saveIfChanged writes
            // the map out.
            service.lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.example.announcermobilelegendsmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as its enum name, so receivers compare it as a string.
            intent.putExtra("com.example.announcermobilelegendsmp3.extra.STATUS", status.name());
            intent.putExtra("com.example.announcermobilelegendsmp3.extra.FILE", fromUri);
            service.broadcastManager.sendBroadcast(intent);

            if (service.externalListener != null)
                service.externalListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Strictly greater: a change stamped in the same millisecond as the start of the last
     * successful save does not count as unsaved.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Writes the open map to currentFilename only if something changed since the last successful
     * save; with no file open, startSaving ignores the empty name.
     */
    private void saveIfChanged()
    {
        if (!isChangedSinceSave())
            return;
        startSaving(currentFilename, cacheMap);
    }

    // remembers that the given cache file does not exist, so it is not loaded for merging again
    private static void markNotFound(Context context, String cacheFilename)
    {
        if (cacheFilename != null && cacheFilename.length() > 0)
        {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    // The key is "notfound_" plus the file name; loadIfAbsent reads it, and
                    // nothing in this class clears it again.
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running. Otherwise
     * it registers the map under the name and sends the saver only that name.
     */
    private void startSaving(String cacheFilename, AudioCacheMap mapToSave)
    {
        if (cacheFilename == null || cacheFilename.length() == 0 || mapToSave == null || cacheFilename.equals(savingFilename))
            return;

        final Intent i = new Intent(this, AudioCacheSaver.class);
        putCacheMap(cacheFilename, mapToSave);
        i.putExtra("com.example.announcermobilelegendsmp3.extra.FILENAME", cacheFilename);

        savingFilename = cacheFilename;
        // Remembered so that a SAVED reply can move lastSaveTime to the moment the save began, not
        // the moment it ended.
        startSaveTime = System.currentTimeMillis();

        // Only while downloads keep this service in the foreground may it start a foreground
        // service; otherwise (as from onDestroy) the saver is started as a plain service.
        if (activeDownloads > 0)
            ContextCompat.startForegroundService(this, i);
        else
            startService(i);
    }

    /**
     * Makes cacheFilename the open cache. With no map in memory for it, the current map (with merge
     * set) or a fresh map stands for it, and the file is loaded from disk in the background. With
     * a map already present, that map is reused, and with merge set the entries of the current map
     * are folded into it first.
     */
    private void switchToFile(String cacheFilename, boolean merge)
    {
        // A map found here was either loaded from disk or registered earlier by this method or
        // setCurrentFile, which decides between the two branches below.
        AudioCacheMap existingMap = getCacheMap(cacheFilename);

        if (existingMap == null)
        {
            // This map is registered before loading, so the loader's LOADED result reaches
            // switchToFile again through the else branch, which merges this map into the loaded one.
            if (!merge || cacheMap == null)
                cacheMap = new AudioCacheMap(deleteListener);
            // The map that stands for the file until its load finishes must broadcast status
            // changes like any open map.
            cacheMap.statusListener = statusBroadcaster;
            putCacheMap(cacheFilename, cacheMap);
            loadFile(cacheFilename);
        }
        else
        {
            // An adopted map may have come from the loader or an earlier instance, so both
            // listeners are attached again before it becomes the open map.
            existingMap.deleteListener = deleteListener;
            existingMap.statusListener = statusBroadcaster;
            if (merge && cacheMap != null && existingMap != cacheMap)
                existingMap.merge(cacheMap);
            cacheMap = existingMap;
        }
        // Set in both branches, so the loader's LOADED reply for this name passes the
        // currentFilename check and finishes the switch.
        currentFilename = cacheFilename;
    }

    private void saveCache(String cacheFilename)
    {
        startSaving(cacheFilename, cacheMap);
    }

    /**
     * Starts the loader for cacheFilename unless the name is empty or that same load is still
     * running; loadingFilename stays set until a reply for it arrives.
     */
    final void loadFile(String cacheFilename)
    {
        if (cacheFilename == null || cacheFilename.length() == 0 || cacheFilename.equals(loadingFilename))
            return;

        final Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.example.announcermobilelegendsmp3.extra.FILENAME", cacheFilename);
        loadingFilename = cacheFilename;
        startService(i);

        // Clearing a matching pendingFilename stops the next saver reply from starting the same
        // load a second time.
        if (cacheFilename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * These three setters forward to the open map and do nothing when it is null, as after
     * onDestroy.
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheItemStatus status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    @Override
    public final void setProgress(String fromUri, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    /**
     * Returns true when the URI is already queued, already on disk, or its download was started;
     * false for an empty URI, a missing map, or no network. The autoplay PendingIntent is fired
     * either at once for a cached file or when the download reply arrives.
     */
    @Override
    public final boolean enqueueDownload(String fromUri, boolean forceOverwrite,
        boolean autoplay, PendingIntent onDownloadedIntent)
    {
        // A second request for a URI still in flight does not start another download, so
        // activeDownloads grows by one per URI.
        if (isQueued(fromUri))
            return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (!forceOverwrite && cacheMap.isCached(fromUri))
            {
                final String path = cacheMap.getPath(fromUri);
                // An entry counts as cached only if its file is still on disk; if the file is
                // gone, the request falls through and downloads it again.
                if ((new File(path)).exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.example.announcermobilelegendsmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.announcermobilelegendsmp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    // For a file already in the cache, autoplay fires straight away; a cancelled
                    // PendingIntent is ignored.
                    if (autoplay && onDownloadedIntent != null)
                    {
                        try
                        { onDownloadedIntent.send(); }
                        catch(PendingIntent.CanceledException exCanceled)
                        { }
                    }
                    return true;
                }
            }
            // The network is checked only after the cache, so cached files are still served
            // without a connection, while new downloads fail with false.
            if (!NetworkState.isAvailable())
                return false;
            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
            // Creates the cache directory before a path inside it is handed to the downloader; an
            // existing directory is left as it is.
            new File(cacheMap.getDirectory()).mkdirs();
            // The local path is derived by the map and stored before the download starts, so the
            // downloader writes where later isCached and getPath lookups will look.
            String toPath = cacheMap.makeLocalPath(fromUri);
            cacheMap.setPath(fromUri, toPath);
            final Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", fromUri);
            i.putExtra("com.example.announcermobilelegendsmp3.extra.TO_PATH", cacheMap.getPath(fromUri));
            i.putExtra("com.example.announcermobilelegendsmp3.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY", autoplay);
            // The open file's name travels with the download, so its replies can be matched to
            // that file even if another file has been opened by the time they arrive.
            i.putExtra("com.example.announcermobilelegendsmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
            i.putExtra("com.example.announcermobilelegendsmp3.extra.TIMESTAMP", System.currentTimeMillis());
            if (onDownloadedIntent != null)
                i.putExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY_INTENT", onDownloadedIntent);
            i.putExtra("com.example.announcermobilelegendsmp3.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            i.putStringArrayListExtra("com.example.announcermobilelegendsmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            // startForeground requires a notification; an empty-text one from the shared builder
            // is shown until the first PROGRESS reply replaces it under the same id.
            Notification dummy = getNotificationBuilder().setContentText("").build();
            // Each download started adds one to activeDownloads; finishDownload takes one away, and
            // the foreground state ends when the count reaches zero.
            activeDownloads++;
            // The count goes up before startForeground, so the first matching finishDownload takes
            // it back to zero and leaves the foreground.
            startForeground(R.id.audio_download_notification, dummy);
            startService(i);
            // Marked after the downloader is started; the downloader's replies use this mark to
            // decide whether the download is counted off.
            markQueued(fromUri);
            return true;
        }
        return false;
    }

    @Override
    public final boolean download(String fromUri)
    {
        // A plain download: no forced overwrite, no autoplay and no PendingIntent.
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Loads another cache file only to merge it into the open one; the loader is told
     * MERGE_AND_DELETE, and its LOADED reply goes to mergeLoadedFile. Files recorded as not found
     * are skipped, as is the open file itself. cacheFilename must not be null.
     */
    @Override
    public final void loadIfAbsent(String cacheFilename)
    {
        // Throws NullPointerException on a null name, as the doc comment requires a non-null one.
        if (cacheFilename.length() <= 0)
            return;
        boolean notFound = false;
        SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref != null)
            notFound = pref.getBoolean("notfound_" + cacheFilename, false);
        if (notFound)
            return;
        // The open file is never loaded for merging into itself; mergeLoadedFile checks the same
        // again when the reply arrives.
        if (cacheFilename.equals(currentFilename))
            return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.FILENAME", cacheFilename);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Only entries in QUEUED or DOWNLOADING state are sent to the downloader for cancelling; the
     * downloader's CANCELLED reply sets the status and counts the download off.
     */
    @Override
    public final void cancelDownload(String fromUri)
    {
        if (cacheMap == null || fromUri == null  || fromUri.length() <= 0)
            return;
        final CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.CacheItemStatus.QUEUED
            || status == CacheItem.CacheItemStatus.DOWNLOADING)
        {
            final Intent intent = new Intent("com.example.announcermobilelegendsmp3.FileDownloader.action.CANCEL"
                , null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.announcermobilelegendsmp3.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.example.announcermobilelegendsmp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false without a map, URI, network or cached entry. It returns true when the file is
     * already missing (the entry is reset to not downloaded), when the stored path is empty, or
     * when the asynchronous deletion was started; the outcome of the deletion arrives later as
     * DELETED or ERROR.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkState.isAvailable())
            return false;
        if (!cacheMap.isCached(fromUri))
            return false;
        final String path = cacheMap.getPath(fromUri);
        if (path != null && path.length() > 0)
        {
            if (!(new File(path)).exists())
            {
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                return true;
            }
        }
        else
        {
            // With an empty stored path there is no file to delete, so the call reports success
            // and changes nothing.
            return true;
        }

        // The callback updates the entry only on success, so a failed deletion leaves it marked as
        // downloaded and sends an ERROR broadcast with the path.
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
        {
            @Override
            public void onComplete(boolean success)
            {
                if (success)
                {
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastDeleted(fromUri, path);
                }
                else
                {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }

            }
        }).execute(path);
        return true;
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getCacheItem(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasEntry(String fromUri)
    {
        // hasEntry, isCached and getFilePath answer false or "" when no map is open.
        return cacheMap != null && cacheMap.hasEntry(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    @Override
    public final String getFilePath(String fromUri)
    {
        return cacheMap != null ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * The in-memory map of the old file is stored and saved before switching. If no file was open
     * yet, the current map is merged into the new file's map, so entries added before any file was
     * chosen are kept. cacheFilename must not be null.
     */
    @Override
    public final void setCurrentFile(String cacheFilename)
    {
        if (cacheFilename.length() <= 0)
            return;
        if (cacheMap != null)
        {
            // Choosing the file that is already open does nothing, so no save or reload is
            // started.
            if (cacheFilename.equals(currentFilename))
                return;
            // No file was open yet, so the current map becomes the new file's map or is merged
            // into it, and nothing is saved under an empty name.
            if (currentFilename == null || currentFilename.length() <= 0)
            {
                switchToFile(cacheFilename, true);
                return;
            }

            // save memory cache to file cache
            putCacheMap(currentFilename, cacheMap);

            // do save to disk
            saveCache(currentFilename);
        }

        // Also reached when cacheMap is null; switchToFile then starts with a fresh map for the
        // file.
        switchToFile(cacheFilename, false);
    }

    /**
     * Every outgoing broadcast carries CATEGORY_DEFAULT and goes through broadcastManager, so only
     * receivers in this app see it.
     */
    final void broadcastDownloaded(String fromUri, String localPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.announcermobilelegendsmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String localPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.announcermobilelegendsmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after an open-file load or a successful merge load has been taken in.
     */
    final void broadcastLoaded(String cacheFilename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.announcermobilelegendsmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFilename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.announcermobilelegendsmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.FILENAME", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error has an empty FILE extra and no ERROR_MESSAGE; it is used for saver and
     * loader failures and for download errors without a message.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.announcermobilelegendsmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message)
    {
        final Intent intent = new Intent();
        intent.setAction("com.example.announcermobilelegendsmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.announcermobilelegendsmp3.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. Example:
     * "/sdcard/cache/a.mp3" gives "a.mp3", "C:\\x\\y.mp3" gives "y.mp3", a name with no separator
     * is returned as it is, and null gives "".
     */
    private static String fileNameOf(String path)
    {
        if (path == null)
            return "";
        int i = path.lastIndexOf('/');
        if (i < 0)
            i = path.lastIndexOf('\\');
        if (i >= 0)
            path = path.substring(i + 1);
        return path;
    }

    /**
     * The builder uses the "audio_cache" channel, which onCreate creates on Android O and later;
     * it is ongoing and alerts only once, so progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext()
                , "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
        ;
        return notificationBuilder;
    }

    final boolean isQueued(final String url)
    {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    /**
     * The set is created on first use and removed again by forgetQueued when it runs empty, so
     * isQueued tests it for null first.
     */
    private void markQueued(final String url)
    {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<>();
        queuedUrls.add(url);
    }

    private void forgetQueued(final String url)
    {
        if (queuedUrls != null)
        {
            queuedUrls.remove(url);
            if (queuedUrls.isEmpty())
                queuedUrls = null;
        }
    }

    /**
     * Counts one download off. When none are left, the count is held at zero, the open map is
     * saved if it changed, and the service leaves the foreground, removing its notification.
     * Example: with two downloads running, the first call leaves 1 and keeps the notification.
     */
    private void finishDownload()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Handles replies from FileDownloader. isCurrent is true when the download was started for the
     * file that is open now; a reply for another file still updates the open map when that map
     * holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra makes isCurrent false, so only the hasEntry test can let
            // such a reply through.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.example.announcermobilelegendsmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.hasEntry(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Marking the URI again keeps isQueued true while it downloads, so the
                        // DOWNLOADED, CANCELLED or ERROR reply counts it off.
                        markQueued(fromUri);

                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.announcermobilelegendsmp3.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.announcermobilelegendsmp3.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // The entry is marked downloaded before its status is set to DOWNLOADED, so a status
            // listener that checks it already sees the file as present.
            if ("com.example.announcermobilelegendsmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.hasEntry(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true); // mark as downloaded...
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // A download for another cache file is only recorded in the open map here; the
                        // updater's SAVED reply plays, announces and counts it off, once. One queued
                        // before any file was open has no updater, so it ends here too.
                        if (isCurrent || cacheFilename == null || cacheFilename.length() == 0)
                        {
                            if (intent.getBooleanExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY", false))
                            {
                                PendingIntent onDownloadedIntent =
                                    intent.getParcelableExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY_INTENT");
                                if (onDownloadedIntent != null)
                                {
                                    try
                                    { onDownloadedIntent.send(); }
                                    catch(PendingIntent.CanceledException exCanceled)
                                    { }
                                }
                            }

                            boolean countedDownload = false;
                            // Counted off only when started for the open file or still marked
                            // queued, so each download lowers activeDownloads once.
                            if (isCurrent || isQueued(fromUri))
                            {
                                countedDownload = true;
                            }

                            // Removed from the queue before DOWNLOADED is announced, so a listener
                            // that asks for the same URI again starts a new download instead of
                            // getting true at once.
                            forgetQueued(fromUri);
                            broadcastDownloaded(fromUri, toPath);

                            if (countedDownload)
                                finishDownload();
                        }
                    }

                    // the download belongs to another cache file; let the updater record it there
                    if (!isCurrent)
                    {
                        final String toPath = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.TO_PATH");
                        startUpdater(cacheFilename, fromUri, toPath, intent);
                    }
                }
            }

            // Progress only redraws the notification; the byte counts are passed to setProgress
            // cast to int. Example: 1,048,576 of 4,194,304 bytes shows a quarter-full bar, and
            // missing extras give 0 of 0.
            if ("com.example.announcermobilelegendsmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.hasEntry(fromUri))
                    {
                        final long progress = intent
                            .getLongExtra("com.example.announcermobilelegendsmp3.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.example.announcermobilelegendsmp3.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.TO_PATH");
                        // The notification shows only the file name of the target path, not the
                        // whole path.
                        final String text = toPath != null ? fileNameOf(toPath) : "";
                        final Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancelled download keeps its entry with status CANCELLED; it is counted off only
            // if started for the open file or still queued.
            if ("com.example.announcermobilelegendsmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.hasEntry(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

                        if (isCurrent || isQueued(fromUri))
                        {
                            forgetQueued(fromUri);
                            finishDownload();
                        }
                    }
                }
            }

            // The downloader's message is passed on when present; otherwise listeners get the
            // generic ERROR broadcast.
            if ("com.example.announcermobilelegendsmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.hasEntry(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        final String errorMessage =
                            intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(fromUri, errorMessage);
                        else
                            broadcastError();

                        if (isCurrent || isQueued(fromUri))
                        {
                            forgetQueued(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver; a reply whose name is not the one being saved is
     * ignored. Each outcome clears savingFilename and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.announcermobilelegendsmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFilename))
                    return;
                // A successful save moves lastSaveTime to the time the save started, so changes
                // made while it ran still count for isChangedSinceSave.
                lastSaveTime = startSaveTime;
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.example.announcermobilelegendsmp3.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.example.announcermobilelegendsmp3.extra.FILENAME", cacheFilename);
                broadcastManager.sendBroadcast(savedIntent);
                // Cleared so the next startSaving for the same file is no longer refused.
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0)
                {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }

            // A cancelled save is announced with CANCELLED and the file name.
            if ("com.example.announcermobilelegendsmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFilename))
                    return;
                broadcastCancelled(cacheFilename);
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0)
                {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }

            // A failed save is announced only by the generic ERROR broadcast, without the file
            // name.
            if ("com.example.announcermobilelegendsmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFilename))
                    return;
                broadcastError();
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0)
                {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader for both kinds of load: loads of the open file started
     * by loadFile, and merge loads started by loadIfAbsent, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.announcermobilelegendsmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
                if (cacheFilename == null || cacheFilename.length() <= 0)
                    return;
                // Merge loads never set loadingFilename, so they are finished here without
                // touching it; only a successful merge stamps a change and sends LOADED.
                if (intent.getBooleanExtra("com.example.announcermobilelegendsmp3.extra.MERGE_AND_DELETE", false))
                {
                    if (mergeLoadedFile(cacheFilename))
                    {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFilename);
                    }
                    return;
                }
                // A load that finishes after another file was opened is dropped, so it cannot
                // replace the open map.
                if (!cacheFilename.equals(currentFilename))
                    return;
                // switchToFile now finds the loaded map in the registry and folds in the entries
                // gathered while loading, such as downloads queued meanwhile.
                switchToFile(cacheFilename, true);
                if (cacheFilename.equals(pendingFilename))
                    pendingFilename = "";
                // Stamping a change makes the next saveIfChanged write the merged map back to the
                // file.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(cacheFilename);
                loadingFilename = "";
            }

            if ("com.example.announcermobilelegendsmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(loadingFilename))
                    return;
                broadcastCancelled(cacheFilename);
                loadingFilename = "";
            }

            // A merge source that does not exist is recorded so loadIfAbsent never asks for it
            // again; a missing open file is reported only as an ERROR broadcast.
            if ("com.example.announcermobilelegendsmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.announcermobilelegendsmp3.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, cacheFilename);
                    return;
                }
                if (cacheFilename != null && cacheFilename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.example.announcermobilelegendsmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
                // A failed merge load is not marked as not found, so a later loadIfAbsent for the
                // same file tries again.
                if (intent.getBooleanExtra("com.example.announcermobilelegendsmp3.extra.MERGE_AND_DELETE", false))
                    return;
                if (cacheFilename != null && cacheFilename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Returns true only when the loaded map of cacheFilename is in the registry. Example: with "a"
     * open, loadIfAbsent("b") ends here; b's map, with a's entries folded in, becomes the open map
     * registered as "a", file b is deleted and marked not found, and its registry entry is
     * dropped.
     */
    private boolean mergeLoadedFile(String cacheFilename)
    {
        if (cacheFilename == null || cacheFilename.length() <= 0 || cacheFilename.equals(currentFilename))
            return false;
        AudioCacheMap fileCacheMap = AudioCacheService.getCacheMap(cacheFilename);
        if (fileCacheMap != null)
        {
            if (fileCacheMap != null)
            {
                fileCacheMap.deleteListener = deleteListener;
                fileCacheMap.statusListener = statusBroadcaster;
                // The open map's entries are merged into the loaded map, not the other way round,
                // and a map is never merged into itself.
                if (fileCacheMap != cacheMap && cacheMap != null)
                    fileCacheMap.merge(cacheMap);

                // make current memory cache the memory cache for that file
                cacheMap = fileCacheMap;
                // Registered under the open file's name, so the next save writes the merged
                // entries to the open file.
                AudioCacheService.putCacheMap(currentFilename, cacheMap);
            }
            // delete the merged cache file
            final File file = getFileStreamPath(cacheFilename);
            final String localPath = file.getAbsolutePath();
            if (file.exists())
            {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public void onComplete(boolean success)
                    {
                    }
                }).execute(localPath);
            }

            AudioCacheService.markNotFound(AudioCacheService.this, cacheFilename);

            // The merged file's map is dropped from the registry, as it now lives on under the
            // open file's name.
            if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null)
                cacheMaps.remove(cacheFilename);

            return true;
        }
        return false;
    }

    /**
     * Handles replies from AudioCacheUpdater. Because startUpdater copied the downloader's extras
     * into its request, AUTOPLAY and AUTOPLAY_INTENT are read from the reply here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.announcermobilelegendsmp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    final String toPath = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.PATH");

                    if (intent.getBooleanExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY", false))
                    {
                        PendingIntent onDownloadedIntent =
                            intent.getParcelableExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY_INTENT");
                        if (onDownloadedIntent != null)
                        {
                            try
                            { onDownloadedIntent.send(); }
                            catch(PendingIntent.CanceledException exCanceled)
                            { }
                        }
                    }

                    // A download still queued is counted off exactly once; one already counted is
                    // only announced.
                    if (isQueued(fromUri))
                    {
                        forgetQueued(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    }
                    else
                        broadcastDownloaded(fromUri, toPath);
                }
            }

            // A cancelled or failed update is counted off if still queued, with no broadcast to
            // listeners.
            if ("com.example.announcermobilelegendsmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isQueued(fromUri))
                    {
                        forgetQueued(fromUri);
                        finishDownload();
                    }
                }
            }

            if ("com.example.announcermobilelegendsmp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isQueued(fromUri))
                    {
                        forgetQueued(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Runs one of four actions from the start intent. SAVE_CACHE and LOAD_CACHE fall back to the
     * open file when no name is given; DOWNLOAD and DELETE go to the same methods bound clients
     * call. START_NOT_STICKY keeps the system from recreating the service after it is killed
     * unless a new start arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if ("com.example.announcermobilelegendsmp3.AudioCache.action.SAVE_CACHE".equals(action))
        {
            String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null
                && currentFilename.length() > 0)
            {
                cacheFilename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // successful save; without it the save always runs.
            if (!intent.getBooleanExtra("com.example.announcermobilelegendsmp3.extra.ONLY_IF_CHANGED", false)
                || isChangedSinceSave())
            {
                saveCache(cacheFilename);
            }
        }

        if ("com.example.announcermobilelegendsmp3.AudioCache.action.LOAD_CACHE".equals(action))
        {
            String cacheFilename = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null
                && currentFilename.length() > 0)
            {
                cacheFilename = currentFilename;
            }
            loadFile(cacheFilename);
        }

        if ("com.example.announcermobilelegendsmp3.AudioCache.action.DOWNLOAD".equals(action))
        {
            final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI");
            final boolean forceOverwrite =
                intent.getBooleanExtra("com.example.announcermobilelegendsmp3.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.announcermobilelegendsmp3.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra
                ("com.example.announcermobilelegendsmp3.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, forceOverwrite, autoplay, pendingIntent);
        }

        if ("com.example.announcermobilelegendsmp3.AudioCache.action.DELETE".equals(action))
        {
            String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later the "audio_cache" channel must exist before startForeground can
        // show the builder's notification; it is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache"
                , getString(R.string.audio_manager_notification_channel)
                , NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or EMPTY map is replaced by a fresh one so every interface method has a map to
        // work on, and its status changes are broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusBroadcaster;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.announcermobilelegendsmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.announcermobilelegendsmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.announcermobilelegendsmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.announcermobilelegendsmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.announcermobilelegendsmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.announcermobilelegendsmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.announcermobilelegendsmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.announcermobilelegendsmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load guards start empty, so the first save and load of any file are
                // allowed.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.announcermobilelegendsmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.announcermobilelegendsmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.announcermobilelegendsmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.announcermobilelegendsmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.announcermobilelegendsmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.announcermobilelegendsmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.announcermobilelegendsmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are removed before the final saveIfChanged, so the saver's reply to that save is
     * no longer handled here. Detaching the listeners stops a map left in the static registry from
     * calling back into this destroyed service; with cacheMap null, the interface methods do
     * nothing.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Nothing beyond the default happens here or in onLowMemory; the map is written back only
        // by saves, finishDownload and onDestroy.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
}
