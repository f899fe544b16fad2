/*
 * Routes Callback's complete and error to the abstract onResult and onFailure. Any Exception they
 * throw is caught and logged instead of reaching the caller.
 */
package app.project;

import android.os.Handler;
import android.util.Log;

import app.analytics2.Analytics;
import app.audio.recorder.Callback;

public abstract class ProjectResultCallback<C, E> extends Callback<C, E> {

    public ProjectResultCallback(Handler handler) {
        super(handler);
    }

    public ProjectResultCallback() {
        super();
    }

    public abstract void onResult(C result);

    public abstract void onFailure(E error);

    @Override
    public void complete(C result) {
        try {
            onResult(result);
        } catch (Exception e) {
            // Only a NullPointerException is reported to Analytics, rewrapped with the generic
            // superclass, the handler and the result in its message. Every caught exception is
            // also written to Logcat under "PjResultCallback".
            if (e instanceof NullPointerException) {
                String sb = getClass().getGenericSuperclass() + "\n" +
                        "handler = " + handler + "\n" +
                        "result = " + result;
                Analytics.logException(new NullPointerException(sb));
            }
            Log.e("PjResultCallback", "complete throws : ", e);
        }
    }

    @Override
    public void error(E error) {
        try {
            // The handling matches complete, with the error value in place of the result.
            onFailure(error);
        } catch (Exception e) {
            if (e instanceof NullPointerException) {
                String sb = getClass().getGenericSuperclass() + "\n" +
                        "handler = " + handler + "\n" +
                        "error = " + error;
                Analytics.logException(new NullPointerException(sb));
            }
            Log.e("PjResultCallback", "error throws : ", e);
        }
    }
}
