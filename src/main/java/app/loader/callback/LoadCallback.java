package app.loader.callback;

import android.database.Cursor;

import java.util.List;

/**
 * List loading callback. Every event has an empty default (the same as CallbackNotifier's), so a
 * listener overrides only the events it uses.
 */
public interface LoadCallback<T> {

    /** Raise when starting now. */
    default void onStart() {
    }

    /**
     * Raise for one item; this interface puts no range rule on total or index.
     */
    default void onUpdate(int total,int index, T item) {
    }

    /** Raise when cursor is ready. */
    default void onCursor(int token, Cursor cursor) {
    }

    /** Raise when success got items. */
    default void onResult(List<T> result) {
    }

    /** Raise when something went wrong. */
    default void onError(Exception cause) {
    }

}
