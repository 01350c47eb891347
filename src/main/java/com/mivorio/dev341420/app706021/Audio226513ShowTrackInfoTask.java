/*
 * Closes outer's DIALOG_PROGRESS, then fills its track-info fields from the item alone, with
 * artist, album, year and shoutcast blank, and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev341420.app706021;

final class Audio226513ShowTrackInfoTask implements Runnable {
    final Audio226513 outer;
    final AudioItem item;

    Audio226513ShowTrackInfoTask(Audio226513 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio226513.DIALOG_PROGRESS);
        outer.onTrackInfoLookupFinished();
        // prepareTrackInfoDialog runs here before the fields are set, whereas the callback variant
        // calls it after updateTrackInfo.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio226513.DIALOG_TRACK_INFO);
    }
}
