package app.loader.callback;

import android.database.Cursor;

import java.util.List;

/**
 * List loading callback.
 */
public interface LoadCallback<T> {

    /** Raise when starting now. */
    void onStart();

    /**
     * Raise for one item; this interface puts no range rule on total or index.
     */
    void onUpdate(int total,int index, T item);

    /** Raise when cursor is ready. */
    void onCursor(int token, Cursor cursor);

    /** Raise when success got items. */
    void onResult(List<T> result);

    /** Raise when something went wrong. */
    void onError(Exception cause);

}
