/*
 * Supplies the launcher tile's native ad settings to the ad loader built in
 * LauncherAdAdapter.loadAd: the provider order read from remote config, the layout and ad-unit
 * string resource ids, and access to the adapter's inflated ad layout.
 */
package app.launcher;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.NativeAdLayout;

import app.ads.NativeAd;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

import java.util.List;

public class LauncherAdConfig{
    /**
     * The adapter is held only so getAdLayout can reach its layout, which stays null until the
     * adapter's first loadAd call.
     */
    private final LauncherAdAdapter adapter ;
    public LauncherAdConfig(LauncherAdAdapter adapter){
        this.adapter = adapter;
    }

    public List<String> getAdOrder() {
        // priority of ad
        return RemoteConfig.getStringList(RemoteConfigKey.AD_ORDER_LAUNCHER_TILE);
    }

    public NativeAdLayout getAdLayout(){
        return LauncherAdAdapter.getAdLayout(adapter);
    }

    /**
     * Passed to NativeAdLoader as a method reference, so its parameters must match the loader's
     * error callback.
     */
    public  void onAdError(Error error, NativeAd source, int remainCount){

    }

    public int getLayoutRes() {
        return R.layout.viewpager_laucnher_native_ad_item;
    }

    public int getFbUnitIdRes() {
        return R.string.KEY_FB_AD_UNIT_ID_LAUNCHER_NATIVE;
    }

    public int getAdMobUnitIdRes(){
        return R.string.KEY_AD_MOB_UNIT_ID_LAUNCHER_NATIVE;
    }
}
