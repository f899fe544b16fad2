/*
 * Single-method callback that receives one result of type T.
 */
package d.e.a.function;

public interface Callback<T> {
    void onResult(T result);

}
