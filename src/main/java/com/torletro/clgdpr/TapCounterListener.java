/*
 * Counts finger-up touches on a view and opens the owning activity's debug-mode dialog after ten,
 * with ResetTapCountTask clearing the count two seconds after the first tap.
 */
package com.torletro.clgdpr;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;

public class TapCounterListener implements View.OnTouchListener {
    public final GDPRConfirmActivity activity;
    public int tapCount = 0;
    public Timer timer = null;

    public TapCounterListener(GDPRConfirmActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ++tapCount;
            Log.d("[GDPRConfirmActivity]", "touch up: " + tapCount);
            // Ten taps before the reset timer fires open the debug mode switch
            if (1 == tapCount) {
                // A new window starts on the first tap: any earlier timer is cancelled and a
                // daemon timer clears the count after 2000 ms.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer(true);
                timer.schedule(new ResetTapCountTask(this), 2000);
            } else if (10 <= tapCount) {
                // Stops the pending reset, since the count is cleared here.
                timer.cancel();
                tapCount = 0;
                Log.d("[GDPRConfirmActivity]", "switch server");
                GDPRConfirmActivity.openDebugModeDialog(activity);
            }
        }
        // Consuming every event means the title gets no other touch handling.
        return true;
    }
}
