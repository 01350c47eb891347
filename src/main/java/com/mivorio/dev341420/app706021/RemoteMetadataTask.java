/*
 * Reads the artist, album and year tags of a file at a URL with MediaMetadataRetriever; lookUp
 * produces the TrackInfo and onLookedUp passes it to the Callback, while MetadataTask, given the
 * error runnable, decides when each runs.
 */
package com.mivorio.dev341420.app706021;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file by its URL.
 */
class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {

    private final Callback callback;

    RemoteMetadataTask(Callback callback, Runnable errorTask) {
        super(errorTask);
        this.callback = callback;
    }

    @Override
    TrackInfo lookUp(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passes an empty header map for the request.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }

    /**
     * Missing tags become empty strings, never null, so callers can test length.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // An empty year tag falls back to the date tag, which may itself be empty.
        if (trackInfo.year.length() == 0) {
            trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return trackInfo;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    void onLookedUp(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
