/*
 * Timer task that clears a TapCounterListener's tap count when it fires, ending the current tap
 * window.
 */
package com.torletro.clgdpr;

import android.util.Log;

import java.util.TimerTask;

public class ResetTapCountTask extends TimerTask {
    public final TapCounterListener listener;

    public ResetTapCountTask(TapCounterListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.d("[GDPRConfirmActivity]", "reset at times: " + listener.tapCount);
        listener.tapCount = 0;
    }
}
