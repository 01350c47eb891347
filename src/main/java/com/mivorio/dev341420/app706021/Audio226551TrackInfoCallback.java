/*
 * Completes a track info lookup by closing dialog 3, marking the lookup finished and filling the
 * owner's trackInfo fields from the item and the returned info, all blank when info is null. The
 * fields are filled before prepareTrackInfoDialog and showDialog(2), so the dialog reads the new
 * values.
 */
package com.mivorio.dev341420.app706021;

final class Audio226551TrackInfoCallback implements Callback {
    final Audio226551 owner;
    final AudioItem item;

    Audio226551TrackInfoCallback(Audio226551 parent, AudioItem source) {
        owner = parent;
        item = source;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.onTrackInfoLookupFinished();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
            // The shoutcast field is cleared in both branches.
            owner.trackInfoShoutcast = "";
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
        }
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
