/*
 * Lets any class log under its own tag by implementing one interface. Most default methods pass
 * this object to the same-named static method in Logs, which writes through android.util.Log or
 * returns formatted text. Five levels are reachable (verbose, debug, info, warn, error), each
 * under several overloaded names. The tag flows from getTag to getLogTag to Logs.getTag, so an
 * implementer that keeps the default getTag can rename every line by overriding getLogTag. Besides
 * getTag, only the four *Formatted methods that BaseLogger also overrides and the long-time
 * formatters call back into this object.
 */
package d.e.a.logging;

import java.util.Date;

/**
 * Logging contract; BaseLogger implements every method by passing itself to the matching Logs
 * method. Every method has a default body, so an implementer overrides only what it changes; the
 * tree reaches the same four levels under several names (logDebug, debug, logErrorWithCause...),
 * and each such name is a default here that logs through Logs.
 */
public interface Logger2 {

    /**
     * The tag the log lines carry: the class name, unless getTag or getLogTag is overridden.
     */
    default String getLogTag() {
        return Logs.getTag(this);
    }

    default String getTag() {
        // Logs reads the tag only through getTag, so an override of getTag wins over any override
        // of getLogTag.
        return getLogTag();
    }

    /**
     * Logs wraps the milliseconds in a Date and calls this object's formatDate. format4,
     * formatTimestamp, formatWithTime and formatLogWithTime take the same route, so overriding
     * formatDate changes all five.
     */
    default String formatTime(String format, long time) {
        return Logs.formatTime(this, format, time);
    }


    default String formatDate(String format, Date date) {
        // Logs builds a fresh SimpleDateFormat in Locale.US with the default time zone on each
        // call; an unknown pattern letter throws IllegalArgumentException.
        return Logs.formatDate(this, format, date);
    }

    default String format2(String format, Object... args) {
        // Gives the same text as format3, format, formatMessage, formatDate2 and formatLog:
        // String.format in Locale.US, so ("%,d", 1234567) yields "1,234,567" whatever the device
        // locale.
        return Logs.format3(this, format, args);
    }

    default void logVerbose(String message) {
        Logs.logVerbose(this, message);
    }

    default void logVerboseFormatted(String format, Object... args) {
        // Formats via this object's format2, then logs via its logVerbose(String), so overrides of
        // either apply; logVerboseFormat and verboseFormatted call Log.v directly and skip both.
        Logs.logVerboseFormatted(this, format, args);
    }

    default void logError(String message) {
        // A call with only a String binds here, and no formatting runs, so a literal percent sign
        // in the message is kept as is.
        Logs.logError(this, message);
    }

    default void logErrorThrowable(String message, Throwable exception) {
        // The Throwable becomes the third Log.e argument, so its stack trace follows the message
        // in the log.
        Logs.logErrorThrowable(this, message, exception);
    }

    default void logErrorFormatted(String format, Object... args) {
        // Same round trip as logVerboseFormatted, through format2 and then logError(String).
        Logs.logErrorFormatted(this, format, args);
    }


    default void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    default void logInfoFormatted(String format, Object... args) {
        Logs.logInfoFormatted(this, format, args);
    }

    default void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    default void logWarnThrowable(String message, Throwable exception) {
        Logs.logWarnThrowable(this, message, exception);
    }

    default void logWarnFormatted(String format, Object... args) {
        Logs.logWarnFormatted(this, format, args);
    }

    default void debug(String message) {
        Logs.debug(this, message);
    }

    /**
     * A call with exactly a String and a Throwable binds to debug(String, Throwable), because Java
     * tries fixed-arity overloads before varargs. Any other argument list is formatted, and a
     * placeholder with no matching argument throws MissingFormatArgumentException.
     */
    default void debug(String format, Object... args) {
        Logs.debug(this, format, args);
    }

    default void debug(String message, Throwable error) {
        Logs.debug(this, message, error);
    }

    /**
     * Logs at debug level, writing the same line as debug(String, Throwable).
     */
    default void debugError(String message, Throwable error) {
        Logs.debugError(this, message, error);
    }

    default void debugFormat(String format, Object... args) {
        Logs.debugFormat(this, format, args);
    }

    /**
     * debugFormat, debugFormatted, debugf and debug(String, Object...) all produce the same
     * eagerly formatted Log.d line.
     */
    default void debugFormatted(String format, Object... args) {
        Logs.debugFormatted(this, format, args);
    }

    default void debugf(String format, Object... args) {
        Logs.debugf(this, format, args);
    }

    default void error(String message) {
        Logs.error(this, message);
    }

    default void error(String format, Object... args) {
        Logs.error(this, format, args);
    }

    default void error(String message, Throwable error) {
        Logs.error(this, message, error);
    }

    /**
     * errorFormat, errorf and error(String, Object...) write the same Log.e line directly, without
     * going through format2 or logError.
     */
    default void errorFormat(String format, Object... args) {
        Logs.errorFormat(this, format, args);
    }

    /**
     * Matches error(String, Throwable), logErrorCause, logErrorException, logErrorWithCause,
     * logErrorWithThrowable and logException: one Log.e line followed by the stack trace.
     */
    default void errorWithCause(String message, Throwable error) {
        Logs.errorWithCause(this, message, error);
    }

    default void errorf(String format, Object... args) {
        Logs.errorf(this, format, args);
    }

    default String format(String format, Object... args) {
        return Logs.format(this, format, args);
    }

    /**
     * Passing a Date picks this overload over the varargs format. The pattern is a
     * SimpleDateFormat one, built fresh in Locale.US without calling formatDate.
     */
    default String format(String format, Date date) {
        return Logs.format(this, format, date);
    }

    default String format3(String format, Object... args) {
        return Logs.format3(this, format, args);
    }

    default String format4(String format, long time) {
        return Logs.format4(this, format, time);
    }

    /**
     * Formats with String.format, not a date pattern, so a Date argument needs a %t conversion
     * such as "%tY".
     */
    default String formatDate2(String format, Object... args) {
        return Logs.formatDate2(this, format, args);
    }

    default String formatMessage(String format, Object... args) {
        return Logs.formatMessage(this, format, args);
    }

    default String formatTimestamp(String format, long time) {
        return Logs.formatTimestamp(this, format, time);
    }

    /**
     * Builds its own SimpleDateFormat, so unlike formatTimestamp it ignores an override of
     * formatDate; format(String, Date) and formatLogWithDate behave the same way.
     */
    default String formatWithDate(String format, Date date) {
        return Logs.formatWithDate(this, format, date);
    }

    default String formatWithTime(String format, long time) {
        return Logs.formatWithTime(this, format, time);
    }

    default void info(String message) {
        Logs.info(this, message);
    }

    default void info(String format, Object... args) {
        Logs.info(this, format, args);
    }

    /**
     * Info level with the stack trace appended; logInfo(String, Throwable) writes the same line.
     */
    default void info(String message, Throwable error) {
        Logs.info(this, message, error);
    }

    default void infoFormat(String format, Object... args) {
        Logs.infoFormat(this, format, args);
    }

    default void infoFormatted(String format, Object... args) {
        Logs.infoFormatted(this, format, args);
    }

    default void infof(String format, Object... args) {
        Logs.infof(this, format, args);
    }

    default void logDebug(String message) {
        Logs.logDebug(this, message);
    }

    default void logDebug(String format, Object... args) {
        Logs.logDebug(this, format, args);
    }

    default void logDebug(String message, Throwable error) {
        Logs.logDebug(this, message, error);
    }

    default void logDebugFormat(String format, Object... args) {
        Logs.logDebugFormat(this, format, args);
    }

    default void logDebugFormatted(String format, Object... args) {
        Logs.logDebugFormatted(this, format, args);
    }

    /**
     * logError("x") binds to logError(String) and logError("x", e) to the Throwable overload; only
     * other argument lists reach this formatting form.
     */
    default void logError(String format, Object... args) {
        Logs.logError(this, format, args);
    }

    default void logError(String message, Throwable error) {
        Logs.logError(this, message, error);
    }

    default void logErrorCause(String message, Throwable error) {
        Logs.logErrorCause(this, message, error);
    }

    default void logErrorException(String message, Throwable error) {
        Logs.logErrorException(this, message, error);
    }

    default void logErrorFormat(String format, Object... args) {
        Logs.logErrorFormat(this, format, args);
    }

    default void logErrorWithCause(String message, Throwable error) {
        Logs.logErrorWithCause(this, message, error);
    }

    default void logErrorWithThrowable(String message, Throwable error) {
        Logs.logErrorWithThrowable(this, message, error);
    }

    default void logException(String message, Throwable error) {
        Logs.logException(this, message, error);
    }

    default void logInfo(String format, Object... args) {
        Logs.logInfo(this, format, args);
    }

    default void logInfo(String message, Throwable error) {
        Logs.logInfo(this, message, error);
    }

    default void logInfoFormat(String format, Object... args) {
        Logs.logInfoFormat(this, format, args);
    }

    default void logVerbose(String format, Object... args) {
        Logs.logVerbose(this, format, args);
    }

    default void logVerbose(String message, Throwable error) {
        Logs.logVerbose(this, message, error);
    }

    default void logVerboseFormat(String format, Object... args) {
        Logs.logVerboseFormat(this, format, args);
    }

    default void logWarn(String format, Object... args) {
        Logs.logWarn(this, format, args);
    }

    default void logWarn(String message, Throwable error) {
        Logs.logWarn(this, message, error);
    }

    default void logWarnException(String message, Throwable error) {
        Logs.logWarnException(this, message, error);
    }

    default void logWarnFormat(String format, Object... args) {
        Logs.logWarnFormat(this, format, args);
    }

    default void logWarnWithCause(String message, Throwable error) {
        Logs.logWarnWithCause(this, message, error);
    }

    default void logWarnWithThrowable(String message, Throwable error) {
        Logs.logWarnWithThrowable(this, message, error);
    }

    /**
     * The logWarning overloads write the same warn-level lines as the matching logWarn overloads.
     */
    default void logWarning(String message) {
        Logs.logWarning(this, message);
    }

    default void logWarning(String format, Object... args) {
        Logs.logWarning(this, format, args);
    }

    default void logWarning(String message, Throwable error) {
        Logs.logWarning(this, message, error);
    }

    default void logWarningCause(String message, Throwable error) {
        Logs.logWarningCause(this, message, error);
    }

    default void logWarningFormat(String format, Object... args) {
        Logs.logWarningFormat(this, format, args);
    }

    default void verbose(String message) {
        Logs.verbose(this, message);
    }

    default void verbose(String format, Object... args) {
        Logs.verbose(this, format, args);
    }

    default void verbose(String message, Throwable error) {
        Logs.verbose(this, message, error);
    }

    default void verboseFormatted(String format, Object... args) {
        Logs.verboseFormatted(this, format, args);
    }

    default void warn(String message) {
        Logs.warn(this, message);
    }

    default void warn(String format, Object... args) {
        Logs.warn(this, format, args);
    }

    default void warn(String message, Throwable error) {
        Logs.warn(this, message, error);
    }

    /**
     * Logs at warn level, identical to warn(String, Throwable).
     */
    default void warnError(String message, Throwable error) {
        Logs.warnError(this, message, error);
    }

    default void warnFormat(String format, Object... args) {
        Logs.warnFormat(this, format, args);
    }

    default void warnFormatted(String format, Object... args) {
        Logs.warnFormatted(this, format, args);
    }

    default void warnWithCause(String message, Throwable error) {
        Logs.warnWithCause(this, message, error);
    }

    default void warnf(String format, Object... args) {
        Logs.warnf(this, format, args);
    }

    /**
     * Goes through getTag, so it follows whichever tag override the implementer chose.
     */
    default String logTag() {
        return getTag();
    }

    default String formatLog(String format, Object... args) {
        return Logs.formatLog(this, format, args);
    }

    default String formatLogWithDate(String format, Date date) {
        return Logs.formatLogWithDate(this, format, date);
    }

    default String formatLogWithTime(String format, long time) {
        return Logs.formatLogWithTime(this, format, time);
    }

    /**
     * Logs at debug level with the stack trace, like debug(String, Throwable).
     */
    default void logDebugError(String message, Throwable error) {
        Logs.logDebugError(this, message, error);
    }

    /**
     * Logs at warn level with the stack trace, like warn(String, Throwable) and logWarnException.
     */
    default void logWarnError(String message, Throwable error) {
        Logs.logWarnError(this, message, error);
    }

    /**
     * Static bodies under the name that Kotlin gives an interface's default methods.
     */
    class DefaultImpls extends Logs {
    }
}
