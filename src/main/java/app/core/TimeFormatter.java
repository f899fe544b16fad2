package app.core;

import java.util.Locale;

/**
 * Static bodies behind TimeFormat's default methods; each receives the calling TimeFormat as self.
 */
public final class TimeFormatter {

    public static String formatHms(TimeFormat self, long milliSeconds) {
        if (milliSeconds < 0) {
            // Negatives recurse on the magnitude: -1500 becomes a minus sign plus the text for
            // 1500, giving "-00:00:02".
            return "-" + self.formatHms(-milliSeconds);
        }
        // Adding 500 rounds to the nearest second: 3,599,600 becomes 3,600,100, giving 1 hour, 0
        // minutes and 0 seconds, "01:00:00". Hours are not wrapped at 24.
        milliSeconds += 500;

        long hours = milliSeconds / 3600000;
        milliSeconds = milliSeconds % 3600000;
        long minutes = milliSeconds / 60000;
        long seconds = milliSeconds % 60000 / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static String formatMinSec(TimeFormat self, long milliSeconds) {
        if (milliSeconds < 0) {
            return "-" + self.formatMinSec(-milliSeconds);
        }
        // The value is divided by 1000, rounded to the nearest 1000 and divided again, so one
        // second of output needs a million input units: 90,500,000 gives 90,500, then 91,000, then
        // 91, printed "01:31". Minutes are not wrapped at 60.
        milliSeconds /= 1000;
        milliSeconds += 500;
        milliSeconds /= 1000;

        long minutes = milliSeconds / 60;
        milliSeconds = milliSeconds % 60;
        long seconds = milliSeconds;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static String formatMinSecTenth(TimeFormat self, long milliSeconds) {
        if (milliSeconds < 0) {
            return "-" + self.formatMinSecTenth(-milliSeconds);
        }
        // Same scaling as formatMinSec, but adding 50 rounds to the nearest tenth: 61,260,000
        // gives 61,260, then 61,310, so 1 minute, 1 second and 310 / 100 = 3 tenths, "01:01.3".
        milliSeconds /= 1000;
        milliSeconds += 50;

        long minutes = milliSeconds / 1000 / 60;
        long seconds = milliSeconds / 1000 % 60;
        milliSeconds %= 1000;
        milliSeconds /= 100;
        long tenth = milliSeconds;
        return String.format(Locale.US, "%02d:%02d.%01d", minutes, seconds, tenth);
    }

    public static String formatMillis(TimeFormat self, long milliSeconds) {
        if (milliSeconds < 0) {
            return "-" + self.formatMillis(-milliSeconds);
        }

        // Here the division truncates with no rounding: 61,234,999 gives 61,234, printed
        // "01:01.234".
        milliSeconds /= 1000;

        long minutes = milliSeconds / 1000 / 60;
        long seconds = milliSeconds / 1000 % 60;
        milliSeconds %= 1000;
        long millies = milliSeconds;
        return String.format(Locale.US, "%02d:%02d.%03d", minutes, seconds, millies);
    }

    public static int toSeconds(TimeFormat self, long milliSeconds) {
        // Integer division truncates toward zero, so -1500 gives -1 and 1999 gives 1.
        return (int) (milliSeconds / 1000);
    }

    /*
     * The five forms under the names the implementers call them by.
     */
    public static String formatClock(TimeFormat self, long milliSeconds) {
        // The aliases call the static forms directly, not through self.
        return formatHms(self, milliSeconds);
    }

    public static String formatLongTime(TimeFormat self, long milliSeconds) {
        return formatHms(self, milliSeconds);
    }

    public static String formatTimeFull(TimeFormat self, long milliSeconds) {
        return formatHms(self, milliSeconds);
    }

    public static String formatDurationShort(TimeFormat self, long milliSeconds) {
        return formatMinSec(self, milliSeconds);
    }

    public static String formatShortTime(TimeFormat self, long milliSeconds) {
        return formatMinSec(self, milliSeconds);
    }

    public static String formatTime(TimeFormat self, long milliSeconds) {
        return formatMinSec(self, milliSeconds);
    }

    public static String formatTimeShort(TimeFormat self, long milliSeconds) {
        return formatMinSec(self, milliSeconds);
    }

    public static String formatDuration(TimeFormat self, long milliSeconds) {
        return formatMinSec(self, milliSeconds);
    }

    public static String formatDurationLong(TimeFormat self, long milliSeconds) {
        return formatMinSecTenth(self, milliSeconds);
    }

    public static String formatTimeCompact(TimeFormat self, long milliSeconds) {
        return formatMinSecTenth(self, milliSeconds);
    }

    public static String formatPreciseTime(TimeFormat self, long milliSeconds) {
        return formatMillis(self, milliSeconds);
    }

    public static String formatTimecode(TimeFormat self, long milliSeconds) {
        return formatMillis(self, milliSeconds);
    }

    public static int timeFormatLength(TimeFormat self, long milliSeconds) {
        return toSeconds(self, milliSeconds);
    }
}
