/*
 * Each logging method takes the listener to report to as an argument, unlike LogHub's broadcast.
 * Every body is empty, so neither that listener nor LogHub receives anything.
 */
package app.drive;

/**
 * Logging hooks; all of them are no-ops.
 */
public final class LogUtil {

    public static void logProgress(LogHub.LogListener listener, String msg, int value) {
    }

    public static void logError(LogHub.LogListener listener, String msg, Exception ex) {
    }

    public static void logInfo(LogHub.LogListener listener, String info) {
    }

    public static void logDebug(LogHub.LogListener debugListener, String dbgMsg) {
    }
}
