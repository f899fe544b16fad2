package com.google.ads.mediation.admob;

/** Stand-in for Google Mobile Ads' AdMob adapter: only its class names a request's network extras. */
public final class AdMobAdapter {
}
