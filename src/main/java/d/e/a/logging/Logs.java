/*
 * Holds the static bodies behind Logger2, each taking the calling Logger2 as self. Logging methods
 * read the tag through self.getTag and write one line to android.util.Log at the level the method
 * encodes, while format methods return text. Text formatting always uses String.format in
 * Locale.US, and date patterns use a fresh SimpleDateFormat in Locale.US. Most methods call Log or
 * the formatter directly. logVerboseFormatted, logErrorFormatted, logInfoFormatted,
 * logWarnFormatted and the five long-time formatters instead call back into self, so they pick up
 * any Logger2 overrides.
 */
package d.e.a.logging;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Not final, so Logger2.DefaultImpls can extend it, and every static here is also reachable
 * through that nested name.
 */
public class Logs {

    public static String getTag(Logger2 self) {
        // getClass gives the runtime class, so a BaseLogger subclass logs under the subclass's own
        // name, not BaseLogger.
        final Class<?> cls = self.getClass();
        // getSimpleName is empty for anonymous classes, so they take the binary name instead, for
        // example pkg.Outer$1.
        String tag = cls.isAnonymousClass()
                ? cls.getName() : cls.getSimpleName();
        // anonymous classes have no simple name, so strip the package from the binary name
        if (cls.isAnonymousClass()) {
            // Keeps only the text after the last dot, so pkg.Outer$1 becomes Outer$1; with no dot,
            // lastIndexOf gives -1 and the name stays whole.
            final int extraIndex = tag.lastIndexOf(".");
            if (extraIndex > 0) {
                tag = tag.substring(extraIndex + 1);
            }
        }
        // Falls back to a fixed tag when the derived name is empty.
        return TextUtils.isEmpty(tag) ? "Loggable" : tag;
    }

    /**
     * Calls the static getTag, not self.getTag, so neither a getTag nor a getLogTag override
     * affects this result.
     */
    public static String getLogTag(Logger2 self) {
        return getTag(self);
    }

    public static String formatTime(Logger2 self, String format, long time) {
        // Wraps epoch milliseconds in a Date and defers to self.formatDate, so an override there
        // decides the text. An override of formatDate that called back into this method would
        // recurse without end.
        return self.formatDate(format, new Date(time));
    }

    public static String formatDate(Logger2 self, String format, Date date) {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        // Locale.US fixes month and day names, and the default time zone applies.
        final SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        return formatter.format(date);
    }

    public static String format3(Logger2 self, String format, Object... args) {
        // Locale.US keeps the decimal separator fixed: "%.1f" with 2.5 gives "2.5" even where the
        // device locale would write "2,5". Extra arguments are ignored, and too few throw.
        return String.format(Locale.US, format, args);
    }

    public static void logInfo(Logger2 self, String message ) {
        // Plain-message methods hand the text to Log unchanged, with the tag read from self again
        // on every call.
        Log.i(self.getTag(), message);
    }

    public static void logVerbose(Logger2 self, String message) {
        Log.v(self.getTag(), message);
    }

    public static void logVerboseFormatted(Logger2 self, String format, Object... args) {
        // Formats through self.format2, then logs through self.logVerbose, so overrides of either
        // on self take part.
        self.logVerbose(self.format2(format, args));
    }

    public static void logError(Logger2 self, String message) {
        Log.e(self.getTag(), message);
    }

    public static void logErrorThrowable(Logger2 self, String message, Throwable exception) {
        // The three-argument Log call appends the Throwable's stack trace after the message.
        Log.e(self.getTag(), message, exception);
    }

    public static void logErrorFormatted(Logger2 self, String format, Object... args) {
        // Same route as logVerboseFormatted, ending in self.logError(String).
        self.logError(self.format2(format, args));
    }


    public static void logInfoFormatted(Logger2 self, String format, Object... args) {
        self.logInfo(self.format2(format, args));
    }

    public static void logWarn(Logger2 self, String message) {
        Log.w(self.getTag(), message);
    }

    public static void logWarnThrowable(Logger2 self, String message, Throwable exception) {
        Log.w(self.getTag(), message, exception);
    }

    public static void logWarnFormatted(Logger2 self, String format, Object... args) {
        self.logWarn(self.format2(format, args));
    }

    public static void debug(Logger2 self, String message) {
        Log.d(self.getTag(), message);
    }

    public static void debug(Logger2 self, String format, Object... args) {
        // The string is formatted before Log.d is called, so the formatting cost is paid even when
        // debug output is filtered out.
        Log.d(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void debug(Logger2 self, String message, Throwable error) {
        Log.d(self.getTag(), message, error);
    }

    public static void debugError(Logger2 self, String message, Throwable error) {
        // Logs at debug level, writing the same line as debug with a Throwable.
        Log.d(self.getTag(), message, error);
    }

    public static void debugFormat(Logger2 self, String format, Object... args) {
        Log.d(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void debugFormatted(Logger2 self, String format, Object... args) {
        Log.d(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void debugf(Logger2 self, String format, Object... args) {
        Log.d(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void error(Logger2 self, String message) {
        Log.e(self.getTag(), message);
    }

    public static void error(Logger2 self, String format, Object... args) {
        // Formats eagerly in Locale.US; errorFormat, errorf and the varargs logError and
        // logErrorFormat produce the same line.
        Log.e(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void error(Logger2 self, String message, Throwable error) {
        Log.e(self.getTag(), message, error);
    }

    public static void errorFormat(Logger2 self, String format, Object... args) {
        Log.e(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void errorWithCause(Logger2 self, String message, Throwable error) {
        // Identical to error with a Throwable, as are logErrorCause, logErrorException,
        // logErrorWithCause, logErrorWithThrowable and logException.
        Log.e(self.getTag(), message, error);
    }

    public static void errorf(Logger2 self, String format, Object... args) {
        Log.e(self.getTag(), String.format(Locale.US, format, args));
    }

    public static String format(Logger2 self, String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static String format(Logger2 self, String format, Date date) {
        // Builds a formatter directly instead of calling self.formatDate, so an override of
        // formatDate is ignored here, as it is in formatWithDate and formatLogWithDate.
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static String format2(Logger2 self, String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static String format4(Logger2 self, String format, long time) {
        // Routes through self.formatDate like formatTime; formatTimestamp, formatWithTime and
        // formatLogWithTime do the same.
        return self.formatDate(format, new Date(time));
    }

    public static String formatDate2(Logger2 self, String format, Object... args) {
        // This is String.format, not a date pattern, so dates need %t conversions.
        return String.format(Locale.US, format, args);
    }

    public static String formatMessage(Logger2 self, String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    public static String formatTimestamp(Logger2 self, String format, long time) {
        return self.formatDate(format, new Date(time));
    }

    public static String formatWithDate(Logger2 self, String format, Date date) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static String formatWithTime(Logger2 self, String format, long time) {
        return self.formatDate(format, new Date(time));
    }

    public static void info(Logger2 self, String message) {
        Log.i(self.getTag(), message);
    }

    public static void info(Logger2 self, String format, Object... args) {
        Log.i(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void info(Logger2 self, String message, Throwable error) {
        // Info level with the stack trace; logInfo with a Throwable writes the same line.
        Log.i(self.getTag(), message, error);
    }

    public static void infoFormat(Logger2 self, String format, Object... args) {
        Log.i(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void infoFormatted(Logger2 self, String format, Object... args) {
        Log.i(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void infof(Logger2 self, String format, Object... args) {
        Log.i(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logDebug(Logger2 self, String message) {
        Log.d(self.getTag(), message);
    }

    public static void logDebug(Logger2 self, String format, Object... args) {
        // Writes the same Log.d line as debug with varargs, logDebugFormat and logDebugFormatted.
        Log.d(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logDebug(Logger2 self, String message, Throwable error) {
        Log.d(self.getTag(), message, error);
    }

    public static void logDebugFormat(Logger2 self, String format, Object... args) {
        Log.d(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logDebugFormatted(Logger2 self, String format, Object... args) {
        Log.d(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logError(Logger2 self, String format, Object... args) {
        Log.e(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logError(Logger2 self, String message, Throwable error) {
        Log.e(self.getTag(), message, error);
    }

    public static void logErrorCause(Logger2 self, String message, Throwable error) {
        Log.e(self.getTag(), message, error);
    }

    public static void logErrorException(Logger2 self, String message, Throwable error) {
        Log.e(self.getTag(), message, error);
    }

    public static void logErrorFormat(Logger2 self, String format, Object... args) {
        Log.e(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logErrorWithCause(Logger2 self, String message, Throwable error) {
        Log.e(self.getTag(), message, error);
    }

    public static void logErrorWithThrowable(Logger2 self, String message, Throwable error) {
        Log.e(self.getTag(), message, error);
    }

    public static void logException(Logger2 self, String message, Throwable error) {
        // Logs at error level, identical to logError with a Throwable.
        Log.e(self.getTag(), message, error);
    }

    public static void logInfo(Logger2 self, String format, Object... args) {
        Log.i(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logInfo(Logger2 self, String message, Throwable error) {
        Log.i(self.getTag(), message, error);
    }

    public static void logInfoFormat(Logger2 self, String format, Object... args) {
        Log.i(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logVerbose(Logger2 self, String format, Object... args) {
        // Verbose lines from varargs formatting skip self.logVerbose, unlike logVerboseFormatted.
        Log.v(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logVerbose(Logger2 self, String message, Throwable error) {
        Log.v(self.getTag(), message, error);
    }

    public static void logVerboseFormat(Logger2 self, String format, Object... args) {
        Log.v(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logWarn(Logger2 self, String format, Object... args) {
        // Writes at warn level via Log.w directly; unlike logWarnFormatted, it never calls
        // self.logWarn.
        Log.w(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logWarn(Logger2 self, String message, Throwable error) {
        Log.w(self.getTag(), message, error);
    }

    public static void logWarnException(Logger2 self, String message, Throwable error) {
        Log.w(self.getTag(), message, error);
    }

    public static void logWarnFormat(Logger2 self, String format, Object... args) {
        Log.w(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logWarnWithCause(Logger2 self, String message, Throwable error) {
        Log.w(self.getTag(), message, error);
    }

    public static void logWarnWithThrowable(Logger2 self, String message, Throwable error) {
        Log.w(self.getTag(), message, error);
    }

    public static void logWarning(Logger2 self, String message) {
        // The logWarning family writes the same warn-level lines as logWarn.
        Log.w(self.getTag(), message);
    }

    public static void logWarning(Logger2 self, String format, Object... args) {
        Log.w(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void logWarning(Logger2 self, String message, Throwable error) {
        Log.w(self.getTag(), message, error);
    }

    public static void logWarningCause(Logger2 self, String message, Throwable error) {
        Log.w(self.getTag(), message, error);
    }

    public static void logWarningFormat(Logger2 self, String format, Object... args) {
        Log.w(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void verbose(Logger2 self, String message) {
        // The verbose overloads match logVerbose and logVerboseFormat line for line.
        Log.v(self.getTag(), message);
    }

    public static void verbose(Logger2 self, String format, Object... args) {
        Log.v(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void verbose(Logger2 self, String message, Throwable error) {
        Log.v(self.getTag(), message, error);
    }

    public static void verboseFormatted(Logger2 self, String format, Object... args) {
        Log.v(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void warn(Logger2 self, String message) {
        Log.w(self.getTag(), message);
    }

    public static void warn(Logger2 self, String format, Object... args) {
        Log.w(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void warn(Logger2 self, String message, Throwable error) {
        Log.w(self.getTag(), message, error);
    }

    public static void warnError(Logger2 self, String message, Throwable error) {
        // Logs at warn level with the stack trace.
        Log.w(self.getTag(), message, error);
    }

    public static void warnFormat(Logger2 self, String format, Object... args) {
        Log.w(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void warnFormatted(Logger2 self, String format, Object... args) {
        Log.w(self.getTag(), String.format(Locale.US, format, args));
    }

    public static void warnWithCause(Logger2 self, String message, Throwable error) {
        Log.w(self.getTag(), message, error);
    }

    public static void warnf(Logger2 self, String format, Object... args) {
        Log.w(self.getTag(), String.format(Locale.US, format, args));
    }

    public static String formatLog(Logger2 self, String format, Object... args) {
        // Returns the same text as format, format3 and formatMessage.
        return String.format(Locale.US, format, args);
    }

    public static String formatLogWithDate(Logger2 self, String format, Date date) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static String formatLogWithTime(Logger2 self, String format, long time) {
        // Goes through self.formatDate, like every long-time formatter here.
        return self.formatDate(format, new Date(time));
    }

    public static void logDebugError(Logger2 self, String message, Throwable error) {
        // Logs at debug level with the stack trace.
        Log.d(self.getTag(), message, error);
    }

    public static void logWarnError(Logger2 self, String message, Throwable error) {
        // Logs at warn level with the stack trace, matching warn with a Throwable.
        Log.w(self.getTag(), message, error);
    }
}
