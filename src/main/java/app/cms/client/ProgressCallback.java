/*
 * Callback with four outcomes, adding progress reports to result, error and cancel, and every one
 * must be implemented.
 */
package app.cms.client;

public interface ProgressCallback<T_Result, T_Error, T_Cancel, T_Progress> {

    void onResult(T_Result result);

    void onError(T_Error error);

    void onCancel(T_Cancel cancel);

    void onProgress(T_Progress progress);

}
