/*
 * Closes outer's dialog 3, then fills its track-info fields from the item alone, with artist,
 * album, year and shoutcast blank, and shows dialog 2.
 */
package com.mivorio.dev341420.app706021;

final class Audio226231ShowTrackInfoTask implements Runnable {
    final Audio226231 outer;
    final AudioItem item;

    Audio226231ShowTrackInfoTask(Audio226231 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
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
        outer.showDialog(2);
    }
}
