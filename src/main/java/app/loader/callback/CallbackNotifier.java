/*
 * Static notify methods, one per LoadCallback event, whose bodies are all empty. None of them
 * forwards anything to the callback, so a call has no effect whatever arguments it gets, null
 * included.
 */
package app.loader.callback;

import android.database.Cursor;

import java.util.List;

/**
 * No-op handlers for {@link LoadCallback} events.
 */
public final class CallbackNotifier {

    public static void notifyStart(LoadCallback callback) {
    }

    public static void notifyCursor(LoadCallback callback, final int token, final Cursor cursor) {
    }

    public static void notifyUpdate(LoadCallback callback, int total, int index, Object item) {
    }

    public static void notifyResult(LoadCallback callback, List result) {
    }

    public static void notifyError(LoadCallback callback, Exception cause) {
    }
}
