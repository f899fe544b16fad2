package app.cms.client;

/**
 * A three-way outcome callback. The tasks here deliver one of these methods per finished run.
 */
public interface ResultCallback<T_Result, T_Error, T_Cancel> {

    void onResult(T_Result result);

    void onError(T_Error error);

    /** A cancelled run; most callers have nothing to do then. */
    default void onCancel(T_Cancel cancel) {
    }

}
