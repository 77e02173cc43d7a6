/*
 * Turns a millisecond count into a clock-style duration for the player's time labels.
 */
package com.mivorio.dev746621.app1058929;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    // "m:ss", or "h:mm:ss" from an hour on; "0:00" for none.
    static String format(int millis) {
        // Negative input counts as zero, and integer division drops the part-second: 2500 ms gives
        // "0:02", 3725000 ms gives "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
