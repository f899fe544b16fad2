/*
 * Hosts a native ad and brokers one query at a time against adHost. queryNativeAd registers this
 * layout as adHost's callback and listener, stores the caller's AdLoadCallback, and then either
 * loads or shows. Results return through onResult, which stamps lastFillTime and forwards the ad,
 * or through onFailed. lastFillTime and reloadLimitTime throttle repeat queries.
 * onDetachedFromWindow unhooks from adHost and any pending text-shrink listener; the other methods
 * are null-tolerant view helpers.
 */
package com.en.creative.video.editing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.facebook.ads.AdOptionsView;

import app.ads.AdCallback;
import app.ads.NativeAd;
import com.bumptech.glide.Glide;

public class NativeAdLayout extends RelativeLayout
        implements AdCallback.LoadListener, AdCallback.ResultCallback {

    public static final String LOG_TAG = NativeAdLayout.class.getSimpleName();
    @Deprecated
    public boolean isProduce;
    /**
     * Wall-clock ms of the last onResult; 0 means nothing has filled yet, which skips the throttle
     * and loads.
     */
    public long lastFillTime;
    /**
     * Minimum ms that must pass after a fill before a new query is allowed.
     */
    public long reloadLimitTime;
    public NativeAd adHost;
    public AdOptionsView adChoicesView;

    public TextView shrinkTextView;
    public ViewTreeObserver.OnPreDrawListener shrinkPreDrawListener;
    /**
     * Set by queryNativeAd, replacing any earlier callback, and read by onFailed and onResult.
     */
    public AdLoadCallback queryCallback;

    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * String.format runs only when arguments are given, so a lone message containing '%' is logged
     * as it is.
     */
    public static void logInfo(String format, Object ... args) {
        String writeOut = format;
        if (args != null && args.length > 0) {
            writeOut = String.format(format, args);
        }
        Log.i(LOG_TAG, writeOut);
    }

    public interface AdLoadCallback {
        /**
         * The cached flag is passed as false by onResult.
         */
        void onAdLoaded(Object nativeAd, boolean cached);
        void onAdFailed(Error error);
    }

    public RelativeLayout.LayoutParams getAdChoicesLayoutParams() {
        if (adChoicesView != null) {
            return (RelativeLayout.LayoutParams) adChoicesView.getLayoutParams();
        }
        return null;
    }

    public final void findImageViews() {
        ImageView icon = findViewById(R.id.native_ad_icon);
        ImageView cover = findViewById(R.id.native_ad_cover_image);
    }

    /**
     * Prefers a drawable the image already carries; otherwise Glide loads the URI with the
     * application context, so the request follows the application lifecycle rather than an
     * activity's. It does nothing if neither is present.
     */
    public final void setImageFrom(com.google.android.gms.ads.formats.NativeAd.Image coverFrame, ImageView view) {
        if (coverFrame == null || view == null) {
            return;
        }
        if (coverFrame.getDrawable() != null) {
            view.setImageDrawable(coverFrame.getDrawable());
        } else if (coverFrame.getUri() != null) {
            Glide.with(view.getContext().getApplicationContext())
                    .load(coverFrame.getUri())
                    .into(view);
        }
    }

    // A filled ad reaches onResult; onLoaded only marks the end of the load.
    @Override
    public void onLoaded() {

    }

    /**
     * The failure is dropped when no query has stored a callback.
     */
    @Override
    public void onFailed() {
        if (queryCallback != null) {
            queryCallback.onAdFailed(new Error("load NativeAd failed"));
        }
    }

    public long getLastFillTime() {
        return lastFillTime;
    }

    public long getReloadLimitTime() {
        return reloadLimitTime;
    }

    public void queryNativeAd(
            AdLoadCallback queryNativeAdCallBack,
            boolean isPureAd) {

        // For example, with reloadLimitTime 30000, a fill 10000 ms ago fails at once with the
        // interval error, while a fill 40000 ms ago calls show(); no fill at all calls load().
        boolean isTimeAvailable = false;
        if (queryNativeAdCallBack != null && adHost != null) {
            if (lastFillTime != 0) {
                long lastFillInterval = System.currentTimeMillis() - lastFillTime;
                if (lastFillInterval > reloadLimitTime) { // in millisecond
                    isTimeAvailable = true;
                } else {
                    queryNativeAdCallBack.onAdFailed(
                            new Error("The interval of lastFillTime is less then " + reloadLimitTime + " ms"));
                    return;
                }
            }

            // Registered before load or show, so a result delivered right away still reaches this
            // layout.
            adHost.setCallback(this);

            adHost.setListener(NativeAdLayout.this);

            // Only non-pure ads are unmuted; pure ads keep adHost's current mute setting.
            if (!isPureAd) {
                adHost.setMuted(false);
            }

            queryCallback = queryNativeAdCallBack;

            if (isTimeAvailable) {
                adHost.show();
            } else {
                adHost.load();
            }
        } else {
            if (queryNativeAdCallBack != null) {
                queryNativeAdCallBack.onAdFailed(new Error("adHost and queryNativeAdCallBack can not be null"));
            } else {
                Log.e(LOG_TAG,"adHost and queryNativeAdCallBack can not be null");
            }
        }
    }

    public void setAdChoicesLayoutParams(RelativeLayout.LayoutParams adChoicesrlp) {
    }

    public final void removeAdChoicesView() {
        if (adChoicesView != null) {
            ((ViewGroup) adChoicesView.getParent()).removeView(adChoicesView);
            adChoicesView = null;
        }
    }

    public final void setTextSafely(TextView textView, CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public final void setMediaVisible(boolean visible) {
        setViewVisible(findViewById(R.id.admob_native_ad_media), visible);
    }

    public final void setViewVisible(View v, boolean visible) {
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unregisters the pending shrink listener and clears adHost's callback and listener, so late
     * results do not reach a detached layout.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (shrinkTextView != null && shrinkPreDrawListener != null) {
            shrinkTextView.getViewTreeObserver().removeOnPreDrawListener(shrinkPreDrawListener);
        }
        findImageViews();
        if (adHost != null) {
            adHost.setCallback(null);
            adHost.setListener(null);
            NativeAd detachedHost = adHost;
        }
    }

    // Shrinks the text by 10% on each pre-draw pass until it fits within the given number of lines.
    public final void shrinkText(final TextView textView, final int numLines) {
        if (shrinkTextView != null && shrinkPreDrawListener != null) {
            shrinkTextView.getViewTreeObserver().removeOnPreDrawListener(shrinkPreDrawListener);
        }
        shrinkTextView = textView;
        shrinkPreDrawListener =
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // For example, with numLines 2, 30 px text spanning three lines becomes 27
                        // px, then 24.3 px, until it fits.
                        if (textView.getWidth() > 0 && textView.getLineCount() > numLines) {
                            float newSize = (float) (textView.getTextSize() * 0.9);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                        } else if (textView.getWidth() == 0
                                && textView.getTextSize() > 0
                                && textView.getText().length() > 0) {
                            return true;
                        } else {
                            textView.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Clears the fields only if they still refer to this listener, so a
                            // newer one stays tracked.
                            if (shrinkPreDrawListener == this &&
                                    shrinkTextView == textView) {
                                shrinkPreDrawListener = null;
                                shrinkTextView = null;
                            }
                        }
                        return true;
                    }
                };
        textView.getViewTreeObserver().addOnPreDrawListener(shrinkPreDrawListener);
    }

    public void setAdHost(NativeAd adHost) {
        this.adHost = adHost;
    }

    @Deprecated
    public void setIsProduce(boolean isProduce) {
        this.isProduce = isProduce;
    }

    public void setLastFillTime(long lastFillTime) {
        this.lastFillTime = lastFillTime;
    }

    public void setReloadLimitTime(long reloadLimitTime) {
        this.reloadLimitTime = reloadLimitTime;
    }

    @Override
    public void onResult(Object result) {
        // Stamped before forwarding, so the queryNativeAd throttle counts from this fill.
        lastFillTime = System.currentTimeMillis();
        AdLoadCallback callback = queryCallback;
        if (callback != null) {
            callback.onAdLoaded(result, false);
        }
    }
}
