package com.mivorio.dev341420.app706021;

/**
 * A stream server's statistics, as its status page gives them. empty() stands for none.
 */
class LoadResult {

    private static final LoadResult EMPTY = new LoadResult();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Reads a SHOUTcast v1 status line: current listeners, stream status, peak listeners, max
     * listeners, unique listeners, bitrate and song title, separated by commas.
     */
    static LoadResult parse(String statusLine) throws NumberFormatException {
        String[] fields = statusLine.split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException(statusLine);
        }
        LoadResult result = new LoadResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.status = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields[6].trim();
        return result;
    }

    String getSongTitle() {
        return songTitle;
    }
}
