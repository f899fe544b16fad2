/*
 * Pairs a computed value with an exception; AsyncCallbackTask treats any non-null error as
 * failure.
 */
package app.database;

public class AsyncResult<T> {
    public T value;
    public Exception error;

    public AsyncResult(T value, Exception error) {
        this.value = value;
        this.error = error;
    }
}
