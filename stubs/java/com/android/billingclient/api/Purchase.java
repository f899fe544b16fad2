package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's Purchase: the products bought, when, and the token that names the
 * purchase. Only tests create one (see BillingClient): the app itself owns nothing.
 */
public final class Purchase {
    private final ArrayList<String> skus;
    private final long purchaseTime;
    private final String purchaseToken;
    private final boolean autoRenewing;

    public Purchase(List<String> skus, long purchaseTime, String purchaseToken, boolean autoRenewing) {
        this.skus = new ArrayList<>(skus);
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.autoRenewing = autoRenewing;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
