package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' AdRequest (legacy API). */
public class AdRequest {
    /** The answer of the stand-in to every request: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
