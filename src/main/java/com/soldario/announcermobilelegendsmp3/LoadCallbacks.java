package com.soldario.announcermobilelegendsmp3;

/**
 * What a track-info lookup reports on the main thread.
 */
public interface LoadCallbacks<T> {

    /**
     * The item comes back with the result so the caller can tell which lookup answered.
     */
    void handleResult(AudioItem item, T result);

    /**
     * missingData: the track was read but holds no tags; otherwise it could not be read.
     */
    void handleError(AudioItem item, boolean missingData);
}
