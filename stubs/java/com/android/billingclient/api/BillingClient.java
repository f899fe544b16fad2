package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Billing's BillingClient (4.x). There is no Play Store here, so the client
 * answers as for a user who has bought nothing: it connects, finds no purchases, knows no prices
 * and cannot sell (BILLING_UNAVAILABLE). Answers arrive on the main thread, as the real ones do.
 *
 * <p>{@link #OWNED_SUBS}, {@link #OWNED_INAPP} and {@link #CATALOG} start empty; only code among the tests fills them, to
 * stand for a user who has paid.
 */
public abstract class BillingClient {

    /** Subscriptions the user holds (tests only). */
    public static final List<Purchase> OWNED_SUBS = Collections.synchronizedList(new ArrayList<>());
    /** One-time products the user holds (tests only). */
    public static final List<Purchase> OWNED_INAPP = Collections.synchronizedList(new ArrayList<>());
    /** Products the store would offer (tests only). */
    public static final List<SkuDetails> CATALOG = Collections.synchronizedList(new ArrayList<>());

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public static final class Builder {
        /** No purchase ever completes here, so the listener is never called. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new LocalClient();
        }
    }

    /** The client that answers from the lists above. */
    static final class LocalClient extends BillingClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private boolean ready;

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            main.post(() -> {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            });
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            main.post(() -> {
                if (!ready) {
                    listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>());
                    return;
                }
                List<Purchase> owned = SkuType.SUBS.equals(skuType) ? OWNED_SUBS : OWNED_INAPP;
                List<Purchase> found;
                synchronized (owned) {
                    found = new ArrayList<>(owned);
                }
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            });
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            main.post(() -> {
                if (!ready) {
                    listener.onSkuDetailsResponse(disconnected(), null);
                    return;
                }
                List<SkuDetails> found = new ArrayList<>();
                synchronized (CATALOG) {
                    for (SkuDetails d : CATALOG) {
                        if (params.skus.contains(d.getSku())) {
                            found.add(d);
                        }
                    }
                }
                if (found.isEmpty()) {
                    listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                            "no store on this device"), null);
                } else {
                    listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
                }
            });
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Nothing can be bought without the store: the flow never opens.
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "no store on this device");
        }

        private static BillingResult disconnected() {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
    }
}
