/*
 * Runs a Callable on AsyncTask's background thread and hands its AsyncResult to a callback on the
 * main thread. doInBackground calls the callable and logs before and after it; any exception
 * thrown is turned into an AsyncResult that carries only the error. onPostExecute sends a result
 * with a non-null error to onError, and every other result, including a null one, to onResult. A
 * cancelled task reaches onCancel instead. The remaining methods implement the logging interface
 * by forwarding each call to Logs with this task as the logger.
 */
package app.database;

import android.os.AsyncTask;

import app.cms.client.ResultCallback;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * <p>Android AsyncTask wrapper which takes a callable and a callback
 * and calls the callback onResult, onCancel or onError according to the
 * callable task result.
 */
public class AsyncCallbackTask<T> extends android.os.AsyncTask<Void, Void, AsyncResult<T>> implements Logger2 {
    /**
     * The error type is fixed to Exception and the cancel argument to Void, which is why
     * onCancelled passes null.
     */
    public interface Callback<T> extends ResultCallback<T, Exception, Void> {
    }

    /**
     * The work to run; it returns its own AsyncResult, so it can report an error without throwing.
     */
    public final Callable<AsyncResult<T>> callable;
    public final Callback<T> callback;

    /**
     * A null callback is allowed: each dispatch checks for it and then does nothing.
     */
    public AsyncCallbackTask(Callable<AsyncResult<T>> callable, Callback<T> callback) {
        this.callable = callable;
        this.callback = callback;
    }

    @Override
    public AsyncResult<T> doInBackground(Void... params) {
        try {
            logInfoFormatted("runs task: %s", callable);
            // Anything thrown here, including a NullPointerException from a null callable, lands
            // in the catch below.
            AsyncResult<T> result = callable.call();
            logInfoFormatted("task done: %s", callable);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // The thrown exception becomes an error result, so onPostExecute reports it through
            // onError instead of the task failing on the worker thread.
            return new AsyncResult<>(null, e);
        }
    }

    @Override
    public void onPostExecute(AsyncResult<T> asyncResult) {
        // The error wins: a result that holds both a value and an error is reported only through
        // onError.
        if (asyncResult != null && asyncResult.error != null) {
            if (callback != null) callback.onError(asyncResult.error);
            return;
        }

        // A null result reaches onResult as a null value, not as an error.
        if (callback != null)
            callback.onResult(asyncResult == null ? null : asyncResult.value);
    }

    @Override
    public void onCancelled() {
        if (callback != null) callback.onCancel(null);
    }

    /**
     * This method and each one below delegate to the matching static Logs method, passing this
     * task as the logger.
     */
    @Override
    public String formatTimestamp(String format, long time) {
        return Logs.formatTimestamp(this, format, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logErrorFormatted(String format, Object... args) {
        Logs.logErrorFormatted(this, format, args);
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
    public void logDebug(String message) {
        Logs.logDebug(this, message);
    }

    @Override
    public void logWarnThrowable(String message, Throwable throwable) {
        Logs.logWarnThrowable(this, message, throwable);
    }

    @Override
    public void logInfoFormatted(String format, Object... args) {
        Logs.logInfoFormatted(this, format, args);
    }

    @Override
    public String formatMessage(String format, Object... args) {
        return Logs.formatMessage(this, format, args);
    }

    @Override
    public void logDebugFormatted(String format, Object... args) {
        Logs.logDebugFormatted(this, format, args);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnFormatted(String format, Object... args) {
        Logs.logWarnFormatted(this, format, args);
    }

    @Override
    public void logErrorThrowable(String message, Throwable throwable) {
        Logs.logErrorThrowable(this, message, throwable);
    }

    @Override
    public String formatDate(String format, Date date) {
        return Logs.formatDate(this, format, date);
    }
}
