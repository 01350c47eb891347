/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, with the
 * owner as the toast's Context.
 */
package com.mivorio.dev341420.app706021;

import android.widget.Toast;

final class Audio226551TrackInfoErrorRunnable implements Runnable {
    final Audio226551 owner;

    Audio226551TrackInfoErrorRunnable(Audio226551 parent) {
        owner = parent;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
