package app.core;

import android.util.Log;

/**
 * Purchase events a {@link PurchaseManager.PurchaseListener} reports by default: each one is
 * written to the log with the listener that heard it.
 */
public final class PurchaseEvents {

    private static final String TAG = "PurchaseEvents";

    private PurchaseEvents() {
    }

    public static void logPurchaseEvent(PurchaseManager.PurchaseListener listener, String event) {
        Log.i(TAG, listener.getClass().getName() + ": " + event);
    }
}
