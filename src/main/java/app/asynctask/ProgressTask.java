package app.asynctask;

import android.os.AsyncTask;

import com.en.creative.video.editing.App;

/**
 * Base class for background tasks that report progress and completion.
 */
public abstract class ProgressTask extends AsyncTask<Void, Void, Void> {

    public CompletionListener callback = null;

    public ProgressListener progressListener = null;

    @Override
    public void onPostExecute(Void result) {
        // Subclasses that override this must call super, or the completion listener never fires.
        if (callback != null) callback.onComplete(this);
    }

    /**
     * Runs on the main thread after postProgress has checked for a listener.
     */
    private void reportProgress(int percentage) {
        progressListener.onProgress(percentage);
    }

    /**
     * May be called from the background thread. Delivery is posted to the main thread, and the
     * call does nothing without a listener.
     */
    public void postProgress(final int percentage) {
        if (progressListener == null) return;

        App.runOnUiThread(() -> reportProgress(percentage));
    }

    public void onPrepare() {}

    /**
     * The setters return this so they can be chained before execute.
     */
    public final ProgressTask setCallback(CompletionListener callback) {
        this.callback = callback;
        return this;
    }

    public final ProgressTask setProgressListener(ProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public interface CompletionListener {
        /**
         * Invoked on the main thread when the task is completed.
         * If the task is cancelled, this callback will not be invoked.
         */
        void onComplete(ProgressTask task);
    }

    public interface ProgressListener {
        void onProgress(int percentage);
    }
}
