package app.core;

import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * The default answers of a {@link PurchaseManager.SubscriptionCallback}: a single plan or a batch
 * of plans is handed on to onSkuInfos, and an error is logged.
 */
public final class SubscriptionNotifier {

    private static final String TAG = "SubscriptionNotifier";

    private SubscriptionNotifier() {
    }

    public static void notifySkuInfo(PurchaseManager.SubscriptionCallback callback, PurchaseManager.SkuInfo skuInfo) {
        callback.onSkuInfos(Collections.singletonList(skuInfo));
    }

    public static void notifyBatchResult(PurchaseManager.SubscriptionCallback callback,
                                         List<PurchaseManager.SkuInfo> skuInfos, int delayMs) {
        callback.onSkuInfos(skuInfos);
    }

    public static void notifyError(PurchaseManager.SubscriptionCallback callback, int errorCode) {
        Log.w(TAG, callback.getClass().getName() + ": plan query failed, code " + errorCode);
    }
}
