/*
 * Formats playback times as whole minutes and zero-padded seconds.
 */
package com.Brinerix.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a time in milliseconds as minutes and seconds, for example 65000 as "1:05".
     */
    public static String format(int ms) {
        // Negatives clamp to 0 and milliseconds truncate; minutes never roll into hours, so
        // 3600000 gives 60:00.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
