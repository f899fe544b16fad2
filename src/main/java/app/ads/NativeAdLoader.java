package app.ads;

import android.content.Context;

import com.en.creative.video.editing.App;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

/**
 * Loads the native ad of one ad slot: tries the providers of the slot's ad order in turn, tells
 * the slot's error listener of each one that brought no ad with the number still to try, and
 * tells the load listener once none is left.
 */
public class NativeAdLoader implements NativeAd {

    /** A slot's ad settings take this as their onAdError. */
    public interface ErrorListener {
        void onAdError(Error error, NativeAd source, int remainCount);
    }

    private final List<String> adOrder;
    private final int adMobUnitIdRes;
    private final ErrorListener errorListener;
    private final Queue<String> providers = new ArrayDeque<>();
    private LoadListener listener;
    private ResultCallback callback;
    private boolean muted = true;
    private boolean loading;

    public NativeAdLoader(List<String> adOrder, int adMobUnitIdRes, ErrorListener errorListener) {
        this.adOrder = adOrder;
        this.adMobUnitIdRes = adMobUnitIdRes;
        this.errorListener = errorListener;
    }

    @Override
    public void load() {
        providers.clear();
        providers.addAll(adOrder);
        loading = true;
        loadNext();
    }

    private void loadNext() {
        String provider = providers.poll();
        if (provider == null) {
            loading = false;
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        // AdMob is the one provider with a native ad SDK in this build; another counts as no fill.
        if (!"admob".equals(provider)) {
            onNoFill(new Error("no native ad loader for " + provider));
            return;
        }
        Context context = App.getAppContext();
        String unitId = new AdUnitManager().getUnitId(context, context.getString(adMobUnitIdRes));
        new AdLoader.Builder(context, unitId)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        onNoFill(new Error("AdMob native ad not loaded, error " + errorCode));
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    private void onNoFill(Error error) {
        if (errorListener != null) {
            errorListener.onAdError(error, this, providers.size());
        }
        loadNext();
    }

    @Override
    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /** A filled ad would go to this callback; it is kept for the slot that asked. */
    @Override
    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /** No ad is held after a load that found none, so showing asks the providers again. */
    @Override
    public void show() {
        load();
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** The providers not tried yet. */
    @Override
    public int getCount() {
        return providers.size();
    }

    /** This loader works through its own ad order, so no other ads are queued behind it. */
    @Override
    public void loadAds(Queue<NativeAd> queue, int count) {
    }

    @Override
    public void reset() {
        providers.clear();
        loading = false;
    }
}
