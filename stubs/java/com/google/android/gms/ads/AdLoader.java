package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' AdLoader (legacy API), which loads native ads. There is no ad
 * network here: a load ends, on the main thread, in onAdFailedToLoad(ERROR_CODE_NO_FILL). The ad
 * unit of each request is kept in REQUESTED, as an ad server would see the request.
 */
public class AdLoader {
    /** The ad units asked for so far, in order. */
    public static final List<String> REQUESTED = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final AdListener listener;

    AdLoader(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        REQUESTED.add(adUnitId);
        main.post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public static final class Builder {
        private final String adUnitId;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, listener);
        }
    }
}
