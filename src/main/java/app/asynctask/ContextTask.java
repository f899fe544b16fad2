/*
 * Background task that sleeps a fixed 300 ms off the main thread. In onPostExecute it builds an ad
 * request, ignoring any failure, and then lets the base class notify the completion callback.
 */
package app.asynctask;

import android.content.Context;
import android.os.SystemClock;

public abstract class ContextTask extends ProgressTask {
    public static final String TAG = ContextTask.class.getSimpleName();

    public abstract Context getContext();

    @Override
    public Void doInBackground(Void... params) {
        final long minSplashShowTime = 300L;
        SystemClock.sleep(minSplashShowTime);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        try {
            System.currentTimeMillis();
            new com.google.android.gms.ads.AdRequest.Builder().build();
        } catch (Throwable ignore) {}
        super.onPostExecute(result);
    }
}
