package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time, and reports
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, -1 when the server does not say),
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). A reply other than 200, or one whose type is in
 * UNACCEPTABLE_MIME_TYPES, is an error. Every broadcast carries the request's extras, so FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back with it.
 * <p>
 * CANCEL (FROM_URI, TIMESTAMP) is taken on the main thread as it arrives, so it reaches the download
 * that is running: every download of that URI requested at or before TIMESTAMP stops and its partial
 * file is removed.
 */
public class FileDownloader extends IntentService
{
    /**
     * URI to the TIMESTAMP of its latest cancel. It is concurrent because the main thread writes
     * it while the worker thread reads it during a download.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService queues intents and handles them one at a time on its worker thread, so a
        // cancel left to onHandleIntent would wait until the download it targets had ended.
        // Recording it here, as it arrives, lets the running read loop see it.
        if ("com.example.announcermobilelegendsmp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI"),
                intent.getLongExtra("com.example.announcermobilelegendsmp3.extra.TIMESTAMP", 0));
        // The cancel is still queued, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp)
    {
        final Long cancelTime = cancelTimes.get(fromUri);
        // A request stamped at or before the cancel stops, and a later one for the same URI runs.
        // Example: a cancel at 1000 stops a request stamped 1000 but not one stamped 1001.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(String event, Intent request)
    {
        // The action is the broadcast prefix plus the event, such as ...broadcast.PROGRESS.
        // LocalBroadcastManager delivers it only inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.announcermobilelegendsmp3.FileDownloader.broadcast."
            + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // a cancel has done its work in onStartCommand
        if ("com.example.announcermobilelegendsmp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.TO_PATH");
        // 0 when absent, so an unstamped request is stopped by any cancel of its URI whose
        // timestamp is 0 or more.
        final long timestamp = intent.getLongExtra("com.example.announcermobilelegendsmp3.extra.TIMESTAMP", 0);
        // written beside the target and moved there when complete, so a failed download leaves
        // no partial file and no earlier copy is lost
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.announcermobilelegendsmp3.extra.ACCEPT_HEADER"));
            // Only 200 is accepted; any other code, 206 included, becomes an error whose message
            // reads like "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            // String.valueOf turns a missing type into "null" so split has a string to work on.
            // Parameters are dropped, so "audio/mpeg; charset=x" compares as "audio/mpeg".
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            final ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.example.announcermobilelegendsmp3.extra.UNACCEPTABLE_MIME_TYPES");
            // Without the list, no type is rejected.
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException("Unacceptable MIME type " + type);

            // Sent only once the reply is accepted, so a rejected reply goes straight to ERROR.
            broadcast("DOWNLOADING", intent);
            // -1 when the server sends no length. Every percent is then 0, so only the first chunk
            // is reported.
            final long total = connection.getContentLength();
            long done = 0;
            long reportedPercent = -1;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try
            {
                final byte[] buffer = new byte[16384];
                int count;
                // The cancel is checked before each read, so it takes effect at the next buffer of
                // up to 16384 bytes.
                while (!isCancelled(fromUri, timestamp) && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    done += count;
                    // at most one report a percent, so a large file does not flood the main thread
                    final long percent = total > 0 ? 100 * done / total : 0;
                    if (percent != reportedPercent)
                    {
                        reportedPercent = percent;
                        // A copy, so the progress extras do not stay on the request that later
                        // broadcasts carry.
                        broadcast("PROGRESS", new Intent(intent)
                            .putExtra("com.example.announcermobilelegendsmp3.extra.PROGRESS_BYTES", done)
                            .putExtra("com.example.announcermobilelegendsmp3.extra.TOTAL_BYTES", total));
                    }
                }
            }
            finally
            {
                // Closed even when the loop throws, and before the file is renamed or deleted.
                out.close();
            }
            // Checked again because the loop also ends on a cancel, and a cancel that arrives
            // after the last byte still discards the file.
            if (isCancelled(fromUri, timestamp))
            {
                part.delete();
                broadcast("CANCELLED", intent);
            }
            else if (part.renameTo(new File(toPath)))
                broadcast("DOWNLOADED", intent);
            else
                throw new IOException("Unable to write " + toPath);
        }
        catch (IOException e)
        {
            // The part file may not exist yet, in which case delete returns false and that is
            // ignored.
            part.delete();
            broadcast("ERROR", new Intent(intent).putExtra("com.example.announcermobilelegendsmp3.extra.ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            // Runs after success, cancel and error alike.
            if (connection != null)
                connection.disconnect();
        }
    }
}
