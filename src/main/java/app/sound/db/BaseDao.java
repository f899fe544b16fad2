/*
 * Gives database access objects two helpers, a table wipe and a negative-index check, and
 * implements Logger2 by forwarding every logging and formatting call to the matching static Logs
 * method, passing this instance as the first argument.
 */
package app.sound.db;

import android.database.sqlite.SQLiteDatabase;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;

public class BaseDao implements Logger2 {

    /**
     * Passing null for both the where clause and its arguments makes SQLiteDatabase.delete remove
     * every row; the result is true even when the table was already empty, so it does not report
     * how many rows were removed.
     */
    public boolean clearTable(SQLiteDatabase db, String tableName) {
        db.delete(tableName, null, null);
        return true;
    }

    /**
     * Returns true as soon as one value is below zero; for example (3, -1, 5) stops at -1, and an
     * empty argument list returns false. readItem uses it to detect column lookups that came back
     * as -1.
     */
    public boolean anyNegative(int... ints) {
        for (int i : ints) {
            if (i < 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String formatWithTime(String message, long time) {
        return Logs.formatWithTime(this, message, time);
    }

    @Override
    public void logDebug(String message) {
        Logs.logDebug(this, message);
    }

    @Override
    public void logDebugFormatted(String message, Object... args) {
        Logs.logDebugFormatted(this, message, args);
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
    public void logWarnWithCause(String message, Throwable throwable) {
        Logs.logWarnWithCause(this, message, throwable);
    }

    @Override
    public void logInfoFormatted(String message, Object... args) {
        Logs.logInfoFormatted(this, message, args);
    }

    @Override
    public String formatMessage(String message, Object... args) {
        return Logs.formatMessage(this, message, args);
    }

    @Override
    public void logVerboseFormatted(String message, Object... args) {
        Logs.logVerboseFormatted(this, message, args);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logWarnFormatted(String message, Object... args) {
        Logs.logWarnFormatted(this, message, args);
    }

    @Override
    public void logErrorWithCause(String message, Throwable throwable) {
        Logs.logErrorWithCause(this, message, throwable);
    }

    @Override
    public String formatWithDate(String message, Date date) {
        return Logs.formatWithDate(this, message, date);
    }
}
