/*
 * TrackInfoLoader listener bound to one AudioItem: a successful load is handed with that item to
 * outer.showTrackInfo, and errors only record their message.
 */
package com.mivorio.dev341420.app706021;

final class Audio226513TrackInfoListener implements TrackInfoLoader.Listener {
    final Audio226513 outer;
    final AudioItem item;

    Audio226513TrackInfoListener(Audio226513 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = message;
                break;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        outer.showTrackInfo(item, loadResult);
    }
}
