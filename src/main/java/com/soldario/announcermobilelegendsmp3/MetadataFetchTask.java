package com.soldario.announcermobilelegendsmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a web address.
 */
public class MetadataFetchTask extends TagReadTask<String> {

    public MetadataFetchTask(LoadCallbacks<TrackInfo> callbacks) {
        super(callbacks);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // Passes no extra request headers. This overload takes the string as a web address.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
