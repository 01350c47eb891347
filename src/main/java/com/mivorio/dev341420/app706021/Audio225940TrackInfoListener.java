/*
 * Forwards a loaded result, together with the item captured at construction, to the activity's
 * showTrackInfo.
 */
package com.mivorio.dev341420.app706021;

final class Audio225940TrackInfoListener implements TrackInfoLoader.Listener {
	final Audio225940 outer;
	final AudioItem item;
	Audio225940TrackInfoListener(Audio225940 audio, AudioItem audioItem) {
		outer = audio; this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int httpStatusCode) {
		// Only codes -1 and -3 record the message in lastBadHtml; any other code is ignored.
		if(httpStatusCode != -1 && httpStatusCode != -3)
			return;
		outer.lastBadHtml = message;
	}
}
