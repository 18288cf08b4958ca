/*
 * Reads the tags of an app asset by handing its file descriptor, start offset and length to a
 * MediaMetadataRetriever; the callbacks go to TagReadTask.
 */
package com.soldario.announcermobilelegendsmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track among the app's assets.
 */
public class AssetInfoTask extends TagReadTask<AssetFileDescriptor> {

    public AssetInfoTask(LoadCallbacks<TrackInfo> callbacks) {
        super(callbacks);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws Exception {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // Closed in finally, so the descriptor is released even when setDataSource throws.
            asset.close();
        }
    }
}
