package com.mivorio.dev341420.app706021;

/**
 * A file's tags; a tag the file doesn't have is empty.
 */
class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
