package com.mivorio.dev341420.app706021;

import java.util.Locale;

/**
 * Formats a playback time for the player controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats millis as "m:ss", or "h:mm:ss" from an hour on; a negative time is 0:00. */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
