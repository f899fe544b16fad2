/*
 * Reports progress through onProgress, posted to the inherited handler when one is set, otherwise
 * called directly on the caller's thread.
 */
package app.audio.recorder;

import android.os.Handler;
import android.util.Log;

public abstract class ProgressTask<C, E, P> extends Callback<C, E> {
    public static final String TAG;

    static {
        TAG = "n";
    }

    /**
     * Exceptions from a direct call or from posting are logged, not rethrown. Once posted,
     * onProgress runs outside this try block.
     */
    public final void publishProgress(final P progress) {
        try {
            Handler handler = this.handler;
            if (handler == null) {
                onProgress(progress);
            } else {
                handler.post(new Runnable() {
                    public void run() {
                        ProgressTask.this.onProgress(progress);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "invoke onProgress failed", e);
        }
    }

    public abstract void onProgress(P progress);
}
