/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3 and marking the
 * lookup finished; artist, album, year and shoutcast are blanked. prepareTrackInfoDialog runs here
 * before the fields are filled.
 */
package com.mivorio.dev341420.app706021;

final class Audio226551TrackInfoRunnable implements Runnable {
    final Audio226551 owner;
    final AudioItem item;

    Audio226551TrackInfoRunnable(Audio226551 parent, AudioItem source) {
        owner = parent;
        item = source;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.onTrackInfoLookupFinished();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
