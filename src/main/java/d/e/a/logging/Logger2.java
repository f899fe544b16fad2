package d.e.a.logging;

import java.util.Date;

/**
 * Logging contract; BaseLogger implements every method by passing itself to the matching Logs
 * method.
 */
public interface Logger2 {
    String getTag();

    /**
     * time is in milliseconds since the epoch.
     */
    String formatTime(String format, long time);


    String formatDate(String format, Date date);

    String format2(String format, Object... args);

    void logVerbose(String message);

    void logVerboseFormatted(String format, Object... args);

    void logError(String message);

    void logErrorThrowable(String message, Throwable exception);

    void logErrorFormatted(String format, Object... args);


    void logInfo(String message);

    void logInfoFormatted(String format, Object... args);

    void logWarn(String message);

    void logWarnThrowable(String message, Throwable exception);

    void logWarnFormatted(String format, Object... args);
}
