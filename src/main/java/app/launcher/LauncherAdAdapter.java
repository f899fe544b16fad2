/*
 * Feeds the launcher's tutorial list and reserves row 1 for a native ad tile once that ad is both
 * enabled and ready. The first loadAd call builds the ad layout and starts one ad query, and that
 * query's callbacks call loadAd again. Each pass refreshes the ad's readiness, collapses the slot
 * when loading fails, and hands a ready layout to the listener. getItemViewType and
 * onBindViewHolder use the same ready-and-enabled test, so the ad row and the shift of later items
 * stay in step.
 */
package app.launcher;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.LauncherNativeAdLayout;
import com.en.creative.video.editing.widget.NativeAdLayout;

import app.ads.NativeAdLoader;
import app.tutorial.TutorialAdapter;
import app.tutorial.TutorialItem;

import java.util.List;

public class LauncherAdAdapter extends TutorialAdapter {

    public interface AdLayoutListener {
        void onAdLayoutReady(LauncherNativeAdLayout adLayout);
    }

    public interface AdClickListener {
        void onAdClick(View view, String link);
    }

    private AdLayoutListener adListener;
    private boolean adEnabled = false;
    private int maxCount = 0;

    private LauncherNativeAdLayout adLayout;

    public LauncherAdAdapter(Context context, List<TutorialItem> list, int maxCount,
         AdClickListener clickListener, AdLayoutListener listener) {
        // The tutorial base class reports taps as (view, link), and this wrapper forwards them
        // unchanged to the caller's ad click listener.
        super(context, list, new OnItemClickListener() {
            @Override
            public void onItemClick(View v, String link) {
                clickListener.onAdClick(v, link);
            }
        });
        this.maxCount = maxCount;
        this.adListener = listener;
    }

    /**
     * Package-level static accessor that LauncherAdConfig.getAdLayout uses to reach the inflated
     * layout. It is null until the first loadAd call.
     */
    static LauncherNativeAdLayout getAdLayout(LauncherAdAdapter adapter) {
        return adapter.adLayout;
    }

    @Override
    public int getItemCount() {
        // Caps the rows at maxCount, so 10 tutorials with maxCount 4 give 4 rows. The ad row is
        // taken from within this cap rather than added to it.
        return Math.min(super.getItemCount(), maxCount);
    }

    @Override
    public int getItemViewType(int position) {
        // 1: ad slot, 0: regular item
        if (isAdReady() && adEnabled && position == 1) {
            return 1;
        }
        return 0;
    }

    private boolean isAdReady() {
        return adLayout != null && adLayout.hasAnyReady();
    }

    public boolean isAdPositionVisible() {
        return getItemViewType(1) == 1;
    }

    @Override
    public void onBindViewHolder(@NonNull TutorialViewHolder holder, int position) {
        // When the ad occupies row 1, that row gets no tutorial binding. Later rows read one index
        // lower, so position 3 binds items.get(2).
        if (isAdReady() && adEnabled) {
            if (position == 1) {
                return;
            }
            if (position > 1) {
                position--;
            }
        }
        holder.bind(items.get(position));
        holder.loadThumbnail();
    }

    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }

    public void loadAd(boolean isAdReady) {
        // The layout is inflated and queried only while it is null. The callbacks' recursive
        // loadAd calls therefore skip this block and never start a second query.
        if (adLayout == null) {
            adLayout = (LauncherNativeAdLayout) App.getLayoutInflater().inflate(R.layout.viewpager_laucnher_native_ad_item, null, false);
            // The tile asks for its ad once; the answer comes back here as isAdReady.
            LauncherAdConfig config = new LauncherAdConfig(this);
            adLayout.setAdHost(new NativeAdLoader(config.getAdOrder(), config.getAdMobUnitIdRes(), config::onAdError));
            adLayout.queryNativeAd(new NativeAdLayout.AdLoadCallback() {
                @Override
                public void onAdLoaded(Object nativeAd, boolean cached) {
                    adLayout.setAdReady(true);
                    // The layout is marked ready before re-entering, so the isAdReady() test below
                    // can pass on this second pass.
                    loadAd(true);
                }

                @Override
                public void onAdFailed(Error error) {
                    loadAd(false);
                }
            }, false);
        }
        // Runs on every pass, including the first call before any ad answer has arrived.
        adLayout.updateCrossPromoteReady();

        // On failure the ready flag is cleared and the list is redrawn, so row 1 returns to a
        // tutorial instead of an empty slot.
        if (!isAdReady) {
            adLayout.setAdReady(false);
            notifyDataSetChanged();
        }
        // The layout is handed over only when a listener was supplied and the layout reports
        // something ready.
        if (adListener != null && isAdReady()) {
            showAd(adLayout);
        }
    }

    /**
     * The showing flag is set before the callback and checked under the lock, so repeated loadAd
     * passes do not hand the same layout over a second time.
     */
    synchronized private void showAd(LauncherNativeAdLayout adLayout) {
        if (adLayout.isLayoutShowing()) return;
        adLayout.setLayoutShowing(true);
        adListener.onAdLayoutReady(adLayout);
    }

    /**
     * The new cap, like setAdEnabled, does not redraw the list itself; it takes effect after
     * reload().
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /** Redraws the tutorials already held, under the current cap and ad state. */
    public void reload() {
        notifyDataSetChanged();
    }
}
