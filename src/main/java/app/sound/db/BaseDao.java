package app.sound.db;

import android.database.sqlite.SQLiteDatabase;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;

/**
 * Every Logger method delegates to Logs, passing this DAO as the source.
 */
public class BaseDao implements Logger2 {

    /**
     * The null where clause deletes every row of the table. The returned true never depends on how
     * many rows were removed.
     */
    public boolean clearTable(SQLiteDatabase db, String tableName) {
        db.delete(tableName, null, null);
        return true;
    }

    /**
     * Returns true at the first value below zero; an empty argument list gives false. Used on
     * Cursor.getColumnIndex results, which are -1 for a column the cursor lacks.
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
    public String formatTime(String message, long time) {
        return Logs.formatTime(this, message, time);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logErrorFormatted(String message, Object... args) {
        Logs.logErrorFormatted(this, message, args);
    }

    @Override
    public void logError(String message) {
        Logs.logError(this, message);
    }

    @Override
    public String getTag() {
        return Logs.getTag(this);
    }

    @Override
    public void logVerbose(String message) {
        Logs.logVerbose(this, message);
    }

    @Override
    public void logWarnThrowable(String message, Throwable throwable) {
        Logs.logWarnThrowable(this, message, throwable);
    }

    @Override
    public void logInfoFormatted(String message, Object... args) {
        Logs.logInfoFormatted(this, message, args);
    }

    @Override
    public String format2(String message, Object... args) {
        return Logs.format3(this, message, args);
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
    public void logErrorThrowable(String message, Throwable throwable) {
        Logs.logErrorThrowable(this, message, throwable);
    }

    @Override
    public String formatDate(String message, Date date) {
        return Logs.formatDate(this, message, date);
    }
}
