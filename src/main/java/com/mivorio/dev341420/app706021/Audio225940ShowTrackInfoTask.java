/*
 * Closes dialog 3 and ends the lookup, then prepares the dialog before setting the fields, so
 * dialog 2 opens with only this item's text.
 */
package com.mivorio.dev341420.app706021;

/**
 * Shows dialog 2 using only the item's title and description; all other fields are empty.
 */
final class Audio225940ShowTrackInfoTask implements Runnable {
	final Audio225940 outer;
	final AudioItem item;
	Audio225940ShowTrackInfoTask(Audio225940 audio, AudioItem audioItem) {
		outer = audio; this.item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.onTrackInfoLookupFinished();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		// Runs after every field is set, so it sees the emptied artist, album, year and shoutcast
		// values.
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
