package com.fenvetor.newjersey;

import java.util.Locale;

/**
 * Formats a playback position.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** m:ss, or h:mm:ss from one hour on. */
    static String format(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
