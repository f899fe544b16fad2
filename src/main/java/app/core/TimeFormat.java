package app.core;

/**
 * TimeFormatter's static helpers take an instance of this interface so they can recurse on
 * negative values.
 */
public interface TimeFormat {
    String formatHms(long milliSeconds);

    String formatMinSec(long milliSeconds);

    String formatMinSecTenth(long milliSeconds);

    String formatMillis(long milliSeconds);

    int toSeconds(long milliSeconds);
}
