package app.image;

import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

/**
 * Times a piece of work for the log: start, then split or log at each step; each line shows the
 * milliseconds since start and since the last split.
 */
public class Stopwatch {

    private String tag = "Stopwatch";
    private long startMillis = SystemClock.elapsedRealtime();
    private long lastMillis = startMillis;

    /** A bare timer: start and elapsedMillis, nothing logged. */
    public class Timer {
        private long started;

        public void start() {
            started = SystemClock.elapsedRealtime();
        }

        public long elapsedMillis() {
            return SystemClock.elapsedRealtime() - started;
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void start() {
        startMillis = SystemClock.elapsedRealtime();
        lastMillis = startMillis;
    }

    public long elapsedMillis() {
        return SystemClock.elapsedRealtime() - startMillis;
    }

    /** Starts a new step; returns the milliseconds the last one took. */
    public long split() {
        long now = SystemClock.elapsedRealtime();
        long step = now - lastMillis;
        lastMillis = now;
        return step;
    }

    public long mark() {
        return split();
    }

    public void log(String format, Object... args) {
        long now = SystemClock.elapsedRealtime();
        String message = args.length == 0 ? format : String.format(Locale.US, format, args);
        Log.v(tag, String.format(Locale.US, "[%d ms, +%d ms] %s", now - startMillis, now - lastMillis, message));
    }

    public void logFormat(String format, Object... args) {
        log(format, args);
    }

    public void logElapsed(String format, Object... args) {
        log(format, args);
    }

    /** Logs, then starts a new step. */
    public void lap(String format, Object... args) {
        log(format, args);
        split();
    }
}
