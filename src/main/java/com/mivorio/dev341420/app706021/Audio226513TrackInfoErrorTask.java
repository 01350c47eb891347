/*
 * Runnable that closes outer's DIALOG_PROGRESS and shows the unable_to_get_track_info string as a
 * long toast, using outer as the Context.
 */
package com.mivorio.dev341420.app706021;

import android.widget.Toast;

final class Audio226513TrackInfoErrorTask implements Runnable {
    final Audio226513 outer;

    Audio226513TrackInfoErrorTask(Audio226513 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio226513.DIALOG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
