package com.mivorio.dev341420.app706021;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /** The stored playback mode; STREAM when none or an unknown one is stored. */
    public static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        try {
            return PlaybackMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlaybackMode.STREAM;
        }
    }
}
