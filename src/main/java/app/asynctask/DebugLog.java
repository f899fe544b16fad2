/*
 * Debug logger with two modes. By default it writes to the Android log under its tag. When built
 * with file logging, it writes through java.util.logging to a file in the base storage directory
 * and adds the milliseconds spent in each logger call to a running total. Nothing is written until
 * enableLog is set to true.
 */
package app.asynctask;

import android.util.Log;

import app.res.drawable.StorageDirs;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class DebugLog {
    public boolean enableLog;

    public final String tag;

    public final boolean logToFile;

    public Logger logger;

    public long totalTime;

    public DebugLog(String name, boolean logToFile) {
        tag = name;
        this.logToFile = logToFile;
        if (logToFile) {
            logger = Logger.getLogger(name);
            try {
                // The file name is the logger name plus "-debug.text". An IOException from opening
                // the handler leaves the constructor unchecked.
                File logFile = new File(StorageDirs.getBaseDir(), name + "-debug.text");
                FileHandler handler = new FileHandler(logFile.getAbsolutePath());
                handler.setFormatter(new SimpleFormatter());
                logger.addHandler(handler);
            } catch (IOException e) {
                throw rethrow(e);
            }
        }
    }

    public final void log(String msg) {
        if (!enableLog) return;

        if (logToFile) {
            // The wall time of this call is added to totalTime, which getTotalTime returns. The
            // Android-log path never changes the total.
            long prevTotalTime = totalTime;
            long prevMillis = System.currentTimeMillis();
            logger.info(msg);
            totalTime = prevTotalTime + (System.currentTimeMillis() - prevMillis);
        } else {
            Log.e(tag, msg);
        }
    }

    public final long getTotalTime() {
        return totalTime;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
