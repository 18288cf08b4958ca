/*
 * Runs each request on the IntentService worker thread. It opens the sound, writes it through the
 * media store into the public folder for its type, and sets the resulting uri as the system
 * default for that type. Every request ends with one local broadcast, whether it succeeds or
 * fails.
 */
package com.soldario.announcermobilelegendsmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE), on its
 * worker thread: the sound is copied into the shared media store and made the default. Reports
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra keys and the result actions, so senders and receivers must use this
     * exact string.
     */
    private static final String PREFIX = "com.example.announcermobilelegendsmp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result stays ERROR unless storing and setting the default both finish.
        String result = "ERROR";
        // try-with-resources closes the source stream once store has copied it.
        try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Receivers filter on the action PREFIX plus RINGTONE_SET or ERROR, in the default
        // category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The sound from the asset folder, else the cached copy, else the web.
     */
    private InputStream open(AudioItem item, String assetFolder) throws IOException {
        if (item.isAsset())
            return getAssets().open(assetFolder + "/" + item.uri);
        File cachedFile = AudioService.getCachedFile(item.uri);
        // A cached download is preferred over fetching the uri again.
        return cachedFile != null ? new FileInputStream(cachedFile) : new URL(item.uri).openStream();
    }

    /**
     * Adds the sound to the media store, in the folder for its type, and returns its uri.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones folder.
        String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // For a uri such as "sounds/victory.mp3", the name is "victory.mp3" and the extension
        // "mp3" is used to look up the MIME type.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // From Android Q on, the media store creates the row first and the bytes are written
        // through its uri. Older versions write the file directly and then register its path in
        // DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert skips the copy and is reported by the null check below.
            if (uri != null)
                copy(in, resolver.openOutputStream(uri));
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(folder), fileName);
            // The public folder may not exist yet.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
        }
        // Either branch can end without a uri; this turns that into the ERROR result.
        if (uri == null)
            throw new IOException("The media store did not take " + fileName);
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Only the output stream is closed here; the caller owns and closes the input.
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                target.write(buffer, 0, n);
        }
    }
}
