/*
 * Carries a task failure: callers build it with a non-OK status for server errors or with the
 * thrown exception, leaving the other null.
 */
package app.cms.client;

import app.download.ApiManager.ResultCode;

public class TaskResult {

    public final ResultCode status;
    public final Exception mException;

    public TaskResult(ResultCode status, Exception exception) {
        this.status = status;
        mException = exception;
    }

    public Exception getException() {
        return mException;
    }

    @Override
    public String toString() {
        // The status wins: a non-OK status is reported even if an exception is also set, and an OK
        // status falls through to the exception.
        if (status != null && status != ResultCode.OK) {
            return "mStatus is not OK: " + status.toString();
        } else if (mException != null) {
            return mException.toString();
        } else {
            return "Both mStatus and mException are null";
        }
    }
}
