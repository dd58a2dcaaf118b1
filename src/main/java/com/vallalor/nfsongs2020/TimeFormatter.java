/*
 * Negative input counts as zero, so -500 formats as "0:00".
 */
package com.vallalor.nfsongs2020;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter {
    static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        // Example: 3725000 ms is 3725 s, which gives 1 h, 62 % 60 = 2 min and 5 s, so "1:02:05";
        // 65000 ms gives "1:05".
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0
            ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
            : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
