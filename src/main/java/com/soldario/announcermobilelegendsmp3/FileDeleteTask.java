package com.soldario.announcermobilelegendsmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. File.delete returns false when nothing was deleted, which
        // includes a file that did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // Runs on the main thread, so the callback may touch views.
        callback.onComplete(deleted);
    }
}
