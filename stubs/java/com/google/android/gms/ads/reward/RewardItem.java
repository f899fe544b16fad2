package com.google.android.gms.ads.reward;

/** Stand-in for Google Mobile Ads' RewardItem: what a watched video gives. */
public interface RewardItem {
    String getType();

    int getAmount();
}
