/*
 * Removes the activity's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev341420.app706021;

import android.widget.Toast;

final class Audio225940TrackInfoErrorTask implements Runnable {
	final Audio225940 outer;
	Audio225940TrackInfoErrorTask(Audio225940 audio) {
		outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
