/*
 * Gives load callbacks a do-nothing base that can also log. The start, result, cursor and update
 * hooks have empty bodies, and onError writes the exception at error level. Each Logger2 method
 * overridden here hands this object to the matching static Logs method, which takes the tag from
 * the runtime subclass.
 */
package d.e.a.base;

import android.database.Cursor;

import app.loader.callback.LoadCallback;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;
import java.util.List;

public class BaseLogger<T> implements LoadCallback<T>, Logger2 {

    @Override
    public void onStart() {

    }

    @Override
    public void onResult(List<T> listing) {
    }

    @Override
    public void onCursor(int count, Cursor cursor) {
    }

    @Override
    public void onUpdate(int index, int count, T entity) {

    }

    @Override
    public void onError(Exception error) {
        // The exception goes in as the Throwable argument, so Log.e prints its stack trace under
        // this object's tag.
        logErrorThrowable("X_X failed %s", error);
    }


    @Override
    public String getTag() {
        // Calls Logs.getTag directly instead of getLogTag, so in subclasses only an override of
        // getTag changes the tag.
        return Logs.getTag(this);
    }

    @Override
    public String formatTime(String format, long time) {
        // Logs.formatTime wraps the milliseconds in a Date and calls back into this object's
        // formatDate, so a subclass override of formatDate also shapes this result.
        return Logs.formatTime(this, format, time);
    }

    @Override
    public String formatDate(String format, Date date) {
        return Logs.formatDate(this, format, date);
    }

    @Override
    public String format2(String format, Object... args) {
        return Logs.format3(this, format, args);
    }

    @Override
    public void logVerbose(String message) {
        Logs.logVerbose(this, message);
    }

    @Override
    public void logVerboseFormatted(String format, Object... args) {
        // Formats first, then logs through this object's logVerbose, so a subclass override of
        // logVerbose receives the finished text.
        Logs.logVerboseFormatted(this, format, args);
    }

    @Override
    public void logError(String message) {
        Logs.logError(this, message);
    }

    @Override
    public void logErrorThrowable(String message, Throwable exception) {
        Logs.logErrorThrowable(this, message, exception);
    }

    @Override
    public void logErrorFormatted(String format, Object... args) {
        Logs.logErrorFormatted(this, format, args);
    }


    @Override
    public void logInfoFormatted(String format, Object... args) {
        Logs.logInfoFormatted(this, format, args);
    }


    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }


    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnThrowable(String message, Throwable exception) {
        Logs.logWarnThrowable(this, message, exception);
    }

    @Override
    public void logWarnFormatted(String format, Object... args) {
        Logs.logWarnFormatted(this, format, args);
    }

}
