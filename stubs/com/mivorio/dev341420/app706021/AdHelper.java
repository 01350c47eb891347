package com.mivorio.dev341420.app706021;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ads and leaves the
 * ad layout empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
