/*
 * Renders a millisecond count as unbounded minutes and zero-padded seconds; there is no hour
 * field.
 */
package com.pelvitix.mclan.elyna.app;

/**
 * Formats play times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" for a time in milliseconds, e.g. 61000 gives "1:01" and 3600000 gives "60:00".
     * Negative times give "0:00".
     */
    public static String format(int millis) {
        // Integer division truncates, so 61999 gives 61 s and prints "1:01".
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
