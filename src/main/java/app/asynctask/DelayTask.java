package app.asynctask;

import android.os.SystemClock;

/**
 * Task whose background step only sleeps for delayMillis, then completes through the base class
 * callback.
 */
public class DelayTask extends ProgressTask {

    public final long delayMillis;

    public DelayTask(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    public Void doInBackground(Void... params) {
        SystemClock.sleep(delayMillis);
        return null;
    }
}
