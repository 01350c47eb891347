package com.mivorio.dev341420.app706021;

/**
 * Receives the tags that an AssetMetadataTask or RemoteMetadataTask read from a file.
 */
interface Callback {
    void onTrackInfo(TrackInfo trackInfo);
}
