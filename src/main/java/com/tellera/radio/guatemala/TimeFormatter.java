/*
 * Formats playback positions as minutes and two-digit seconds.
 */
package com.tellera.radio.guatemala;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds: 75000 gives "1:15".
     */
    public static String format(int millis) {
        // Negatives clamp to "0:00"; minutes never roll into hours, so 3600000 gives "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
