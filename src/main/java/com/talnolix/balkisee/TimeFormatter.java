/*
 * A single static formatter that truncates to whole seconds and splits them into hours, minutes
 * and seconds.
 */
package com.talnolix.balkisee;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss", or as "h:mm:ss" from one hour on. A negative
 * time gives "0:00".
 */
final class TimeFormatter {
    static String format(int ms) {
        // Example: 3725000 ms gives 3725 s, hours 1, minutes 62 % 60 = 2, so "1:02:05"; 59999 ms
        // gives "0:59". Locale.US keeps ASCII digits.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
