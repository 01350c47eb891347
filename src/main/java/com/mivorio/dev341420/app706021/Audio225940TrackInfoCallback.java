/*
 * Handles a finished track-info lookup: it closes dialog 3, fills the activity's track-info fields
 * from the item and the result, refreshes them and shows dialog 2.
 */
package com.mivorio.dev341420.app706021;

final class Audio225940TrackInfoCallback implements Callback {
	final Audio225940 outer;
	final AudioItem item;
	Audio225940TrackInfoCallback(Audio225940 audio, AudioItem audioItem) {
		outer = audio; this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.onTrackInfoLookupFinished();
		outer.trackInfoTitle = this.item.title;
		// A null result clears artist, album and year to empty strings, so values from an earlier
		// lookup never remain.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
