/*
 * Looks up a TrackInfo for an asset's descriptor by reading its tags with MediaMetadataRetriever
 * and passes the result to the callback; the error task is handed to MetadataTask.
 */
package com.mivorio.dev341420.app706021;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final Callback callback;

    AssetMetadataTask(Callback callback, Runnable errorTask) {
        super(errorTask);
        this.callback = callback;
    }

    @Override
    TrackInfo lookUp(AssetFileDescriptor file) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteMetadataTask.readTags(retriever);
        } finally {
            retriever.release();
            file.close();
        }
    }

    @Override
    void onLookedUp(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
