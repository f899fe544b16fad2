/*
 * Gives implementers a set of time-to-text conversions through default methods, each of which
 * passes this to the matching TimeFormatter static. TimeFormatter formats a negative value by
 * calling the method again on this with the magnitude. So an implementer that overrides formatHms,
 * formatMinSec, formatMinSecTenth or formatMillis also changes how negative values of that form
 * are printed.
 */
package app.core;

public interface TimeFormat {
    // every method has a default body, so an implementer overrides only the names it uses

    default String formatHms(long milliSeconds) {
        return TimeFormatter.formatHms(this, milliSeconds);
    }

    default String formatMinSec(long milliSeconds) {
        return TimeFormatter.formatMinSec(this, milliSeconds);
    }

    default String formatMinSecTenth(long milliSeconds) {
        return TimeFormatter.formatMinSecTenth(this, milliSeconds);
    }

    default String formatMillis(long milliSeconds) {
        return TimeFormatter.formatMillis(this, milliSeconds);
    }

    default int toSeconds(long milliSeconds) {
        return TimeFormatter.toSeconds(this, milliSeconds);
    }

    /*
     * The same five forms under the names the implementers give them.
     */
    default String formatClock(long milliSeconds) {
        // formatClock, formatLongTime and formatTimeFull print as formatHms, and the next five
        // print as formatMinSec. For non-negative values an override of formatHms does not change
        // them, since TimeFormatter's aliases call its own statics directly.
        return TimeFormatter.formatClock(this, milliSeconds);
    }

    default String formatLongTime(long milliSeconds) {
        return TimeFormatter.formatLongTime(this, milliSeconds);
    }

    default String formatTimeFull(long milliSeconds) {
        return TimeFormatter.formatTimeFull(this, milliSeconds);
    }

    default String formatDurationShort(long milliSeconds) {
        return TimeFormatter.formatDurationShort(this, milliSeconds);
    }

    default String formatShortTime(long milliSeconds) {
        return TimeFormatter.formatShortTime(this, milliSeconds);
    }

    default String formatTime(long milliSeconds) {
        return TimeFormatter.formatTime(this, milliSeconds);
    }

    default String formatTimeShort(long milliSeconds) {
        return TimeFormatter.formatTimeShort(this, milliSeconds);
    }

    default String formatDuration(long milliSeconds) {
        return TimeFormatter.formatDuration(this, milliSeconds);
    }

    /**
     * formatDurationLong and formatTimeCompact print as formatMinSecTenth, the next two print as
     * formatMillis, and timeFormatLength returns toSeconds.
     */
    default String formatDurationLong(long milliSeconds) {
        return TimeFormatter.formatDurationLong(this, milliSeconds);
    }

    default String formatTimeCompact(long milliSeconds) {
        return TimeFormatter.formatTimeCompact(this, milliSeconds);
    }

    default String formatPreciseTime(long milliSeconds) {
        return TimeFormatter.formatPreciseTime(this, milliSeconds);
    }

    default String formatTimecode(long milliSeconds) {
        return TimeFormatter.formatTimecode(this, milliSeconds);
    }

    default int timeFormatLength(long milliSeconds) {
        return TimeFormatter.timeFormatLength(this, milliSeconds);
    }
}
