/*
 * Loads native libraries through System.loadLibrary with a bounded retry loop, logging each
 * outcome through its own Logger2 methods, which forward to Logs with this loader. loadLibraries
 * handles the names one at a time in array order. A failure never reaches the caller: after the
 * last attempt the error is logged and the next name is tried. maxRetries and retryDelayMs are
 * public fields read on every attempt, so set them before loading starts.
 */
package app.image;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

public final class LibraryLoader implements Logger2 {

    /**
     * Counts the attempts made after the first one, so the default allows three in all. With a
     * negative value loadLibrary makes no attempt at all.
     */
    public int maxRetries = 2;
    /**
     * The pause before a retry, applied only after a SecurityException or an UnsatisfiedLinkError.
     */
    public long retryDelayMs = 200L;

    public final void loadLibraries(@NonNull String[] libNames) {
        Intrinsics.checkNotNullParameter(libNames, "libNames");
        int length = libNames.length;
        for (int i = 0; i < length; i++) {
            loadLibrary(libNames[i]);
        }
    }

    public final void loadLibrary(@NonNull String libName) {
        Intrinsics.checkNotNullParameter(libName, "libName");
        int retryIndex = 0;
        // Trace with maxRetries 2: attempts run at retryIndex 0, 1 and 2. Failures at 0 and 1 are
        // logged at info level and followed by a sleep; a failure at 2 is logged as an error and
        // the loop breaks.
        if (retryIndex <= maxRetries) {
            while (true) {
                try {
                    System.loadLibrary(libName);
                    LibraryLoader.this.logVerbose("lib loaded : " + libName);
                    break;
                } catch (Throwable th) {
                    // Any other Throwable is not logged and is retried at once without a delay;
                    // after the last attempt it is swallowed like the rest.
                    if ((th instanceof SecurityException) || (th instanceof UnsatisfiedLinkError)) {
                        if (retryIndex < maxRetries) {
                            LibraryLoader.this.logInfo("lib loaded fail (" + retryIndex + " try), load again after " + retryDelayMs + " ms : " + libName);
                            SystemClock.sleep(retryDelayMs);
                        } else {
                            LibraryLoader.this.logErrorThrowable("lib loaded fail (" + retryIndex + " try) : " + libName, th);
                        }
                    }
                    // The increment here and the break at maxRetries are the only things that end
                    // the while(true) loop after a failure.
                    if (retryIndex != maxRetries) {
                        retryIndex++;
                    } else {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String formatTime(String format, long time) {
        return Logs.formatTime(this, format, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logErrorFormat(String format, Object... args) {
        Logs.logErrorFormat(this, format, args);
    }

    @Override
    public void logError(String message) {
        Logs.logError(this, message);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void logVerbose(String message) {
        Logs.logVerbose(this, message);
    }

    @Override
    public void logWarnThrowable(String message, Throwable exception) {
        Logs.logWarnThrowable(this, message, exception);
    }

    @Override
    public void logInfoFormat(String format, Object... args) {
        Logs.logInfoFormat(this, format, args);
    }

    @Override
    public String formatMessage(String format, Object... args) {
        return Logs.formatMessage(this, format, args);
    }

    @Override
    public void logVerboseFormat(String format, Object... args) {
        Logs.logVerboseFormat(this, format, args);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnFormat(String format, Object... args) {
        Logs.logWarnFormat(this, format, args);
    }

    @Override
    public void logErrorThrowable(String message, Throwable exception) {
        Logs.logErrorThrowable(this, message, exception);
    }

    @Override
    public String formatDate(String format, Date date) {
        return Logs.formatDate(this, format, date);
    }
}
