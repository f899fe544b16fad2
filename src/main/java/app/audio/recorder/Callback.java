package app.audio.recorder;

import android.os.Handler;

/**
 * The result of an asynchronous job: a value of type C or an error of type E. The job calls
 * onSuccess / onError (or complete / error); with a handler the result is delivered on the
 * handler's thread, without one on the job's own thread. A subclass overrides the hooks it
 * needs: onSuccess, onFailure or onError directly, complete / error (the delivered result), or
 * handleSuccess / handleError at the end of the chain. Every hook does nothing by default.
 */
public abstract class Callback<C, E> {

    public final Handler handler;

    public Callback() {
        this(null);
    }

    public Callback(Handler handler) {
        this.handler = handler;
    }

    private void deliver(Runnable runnable) {
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public void onSuccess(final C result) {
        deliver(() -> complete(result));
    }

    public void onError(final E error) {
        deliver(() -> error(error));
    }

    /** The delivered result; ends in handleSuccess. */
    public void complete(C result) {
        handleSuccess(result);
    }

    /** The delivered error; ends in onFailure. */
    public void error(E error) {
        onFailure(error);
    }

    public void onFailure(E error) {
        handleError(error);
    }

    public void handleSuccess(C result) {
    }

    public void handleError(E error) {
    }

    /** Same as onSuccess, for jobs that say they completed. */
    public void onComplete(C result) {
        onSuccess(result);
    }

    /** A job that was cancelled ends as a failure. */
    public void onCancel(E error) {
        onError(error);
    }

    /** Failure with no error value. */
    public void onFailure() {
        onFailure(null);
    }

    /** Success with no value (for Callback&lt;Void, ?&gt;). */
    public void finish() {
        onSuccess(null);
    }

    public void cancel() {
        onCancel(null);
    }
}
