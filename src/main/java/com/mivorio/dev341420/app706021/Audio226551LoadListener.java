/*
 * Passes TrackInfoLoader results to the owning Audio226551: a load shows the info for the captured
 * item, and only error codes -3 and -1 store the returned HTML as lastBadHtml.
 */
package com.mivorio.dev341420.app706021;

final class Audio226551LoadListener implements TrackInfoLoader.Listener {
    final Audio226551 owner;
    final AudioItem item;

    Audio226551LoadListener(Audio226551 parent, AudioItem source) {
        owner = parent;
        item = source;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code returns here and leaves lastBadHtml unchanged.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        owner.lastBadHtml = html;
    }
}
