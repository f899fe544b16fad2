/*
 * Receives either a parsed result with its cache flag or an error.
 */
package app.network.request;

import app.cms.client.TaskResult;

public interface ResponseCallback<T> {
    void onError(TaskResult result);

    void onSuccess(T result, boolean fromCache);

}
