package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's SkuDetails: a product's price and its trial period. The stand-in
 * client has no store to ask, so it never hands one out.
 */
public final class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String freeTrialPeriod;

    public SkuDetails(String sku, String price, long priceAmountMicros, String freeTrialPeriod) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /** ISO 8601 period such as "P7D", or "" when the product has no trial. */
    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
