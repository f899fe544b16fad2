package app.loader.request;

import android.net.Uri;
import android.os.CancellationSignal;

import app.loader.callback.LoadCallback;

import java.util.Arrays;

/**
 * Request of MediaStore#query method.
 */
public class QueryRequest<T> {

    /** The URI to query */
    public Uri uri = Uri.EMPTY;

    /** A list of which columns to return. Null means returning all columns. */
    public String[] projection;

    /** A SQL WHERE clause. */
    public String selection;

    /** arguments for selection. */
    public String[] selectionArgs;

    /** Order string. */
    public String sortOrder;

    /** The signal to control cancellation. */
    public CancellationSignal cancellationSignal;

    /** Callback to notify loading progress. */
    public LoadCallback<T> listener;

    @Override
    public String toString() {
        // Dumps one field per line for logging. Arrays.toString prints a null projection or null
        // args as "null" rather than throwing, and uri prints as Uri.EMPTY until a provider sets
        // it.
        return "" +
                "- Uri = " + uri + '\n' +
                "- selection = " + selection + '\n' +
                "- project = " + Arrays.toString(projection) + '\n' +
                "- args = " + Arrays.toString(selectionArgs) + '\n' +
                "- order = " + sortOrder + ", cancel = " + cancellationSignal + '\n' +
                "- listener = " + listener;
    }
}
