package com.soldario.announcermobilelegendsmp3;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's tags off the main thread and reports on it: the tags found, a track without
 * tags, or a track that can't be read. A cancelled read reports nothing.
 */
abstract class TagReadTask<P> extends LoadTask<P, TrackInfo> {

    private final LoadCallbacks<TrackInfo> callbacks;
    /**
     * Set on the worker thread and read in onPostExecute on the main thread.
     */
    private volatile boolean unreadable;

    TagReadTask(LoadCallbacks<TrackInfo> callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Points the retriever at the track.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, P track) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(P... tracks) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, tracks[0]);
            return TrackInfo.read(retriever);
        } catch (Exception e) {
            // Tells a track that could not be read apart from one that was read but had no tags.
            unreadable = true;
            return null;
        } finally {
            try {
                // A failing release is ignored so it cannot hide the result.
                retriever.release();
            } catch (Exception e) {
                // Nothing left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The second argument is true for a track without tags and false for one that could not be
        // read.
        if (info != null)
            callbacks.handleResult(null, info);
        else
            callbacks.handleError(null, !unreadable);
    }
}
