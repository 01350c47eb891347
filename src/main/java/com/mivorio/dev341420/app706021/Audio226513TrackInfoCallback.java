/*
 * Callback that closes outer's DIALOG_PROGRESS when a track lookup answers. It copies artist,
 * album and year from the TrackInfo into outer's fields, takes title and description from the
 * item, and shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev341420.app706021;

final class Audio226513TrackInfoCallback implements Callback {
    final Audio226513 outer;
    final AudioItem item;

    Audio226513TrackInfoCallback(Audio226513 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Audio226513.DIALOG_PROGRESS);
        outer.onTrackInfoLookupFinished();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank.
        if (trackInfo == null) {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        } else {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio226513.DIALOG_TRACK_INFO);
    }
}
