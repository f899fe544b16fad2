package app.ads;

import java.util.Queue;

/**
 * Native ad contract that adds showing, muting, loading state and queue-based loading.
 */
public interface NativeAd extends AdCallback {

    void setCallback(ResultCallback callback);

    void show();

    void setMuted(boolean muted);
    
    void setLoading(boolean loading);

    int getCount();

    void loadAds(Queue<NativeAd> queue, int count);
}
