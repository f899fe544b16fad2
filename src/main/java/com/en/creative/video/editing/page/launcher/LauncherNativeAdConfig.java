/*
 * Supplies the launcher's native ad tile settings: the ad source order read from remote config,
 * the string resources holding the two ad unit IDs, and the item layout. Ad errors are dropped
 * without any handling.
 */
package com.en.creative.video.editing.page.launcher;

import com.en.creative.video.editing.R;

import app.ads.NativeAd;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

import java.util.List;

public class LauncherNativeAdConfig {

    public final LauncherActivity activity;

    public LauncherNativeAdConfig(LauncherActivity activity) {
        this.activity = activity;
    }

    public List<String> getAdOrder() {
        return RemoteConfig.getStringList(RemoteConfigKey.AD_ORDER_LAUNCHER_TILE);
    }

    public void onAdError(Error error, NativeAd ad, int position) {}

    public int getFbUnitIdRes() {
        return R.string.KEY_FB_AD_UNIT_ID_LAUNCHER_NATIVE;
    }

    public int getAdMobUnitIdRes() {
        return R.string.KEY_AD_MOB_UNIT_ID_LAUNCHER_NATIVE;
    }

    public int getItemLayoutRes() {
        return R.layout.viewpager_laucnher_native_ad_item;
    }
}
