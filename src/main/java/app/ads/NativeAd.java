package app.ads;

import java.util.Queue;

/**
 * Native ad contract that adds showing, muting, loading state and queue-based loading.
 */
public interface NativeAd extends AdCallback {

    void setCallback(ResultCallback callback);

    /** Starts loading an ad; the result reaches the callback and listener set before. */
    void load();

    void show();

    void setMuted(boolean muted);
    
    void setLoading(boolean loading);

    int getCount();

    void loadAds(Queue<NativeAd> queue, int count);
}
