/*
 * Runnable that closes outer's dialog 3 and shows the unable_to_get_track_info string as a long
 * toast, using outer as the Context.
 */
package com.mivorio.dev341420.app706021;

import android.widget.Toast;

final class Audio226231TrackInfoErrorTask implements Runnable {
    final Audio226231 outer;

    Audio226231TrackInfoErrorTask(Audio226231 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
