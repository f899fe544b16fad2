/*
 * Ad settings and failure handling for ProduceProgressDialog's native ad: the provider order from
 * remote config, the unit and layout ids, and the error handler the loader calls.
 */
package app.dialog;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import com.en.creative.video.editing.R;

import app.ads.NativeAd;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

import java.util.List;

public class ProduceAdCallback {

	public final ProduceProgressDialog host;

	public ProduceAdCallback(ProduceProgressDialog host) {
		this.host = host;
	}

	/**
	 * Logs each failed provider; when remainCount reaches 0 and the host has a promo app, the host
	 * logs an impression and moves its hint container above the ad slot.
	 */
	public void onAdError(Error error, NativeAd source, int remainCount) {
		ProduceProgressDialog.logArray("App = %s, Error = %s", new Object[]{ProduceProgressDialog.getPromoApp(host), error});
		ProduceProgressDialog.logArray("remain = %s, host = %s", new Object[]{remainCount, source});
		if (remainCount == 0) {
			ProduceProgressDialog.notifyProduceDoneFor(host);
		}
	}

	public List<String> getAdOrder() {
		return RemoteConfig.getStringList(RemoteConfigKey.AD_ORDER_PRODUCE_DIALOG);
	}

	@StringRes
	public int getFacebookUnitId() {
		return R.string.KEY_FB_AD_UNIT_ID_PRODUCE_DIALOG_NATIVE;
	}

	@StringRes
	public int getAdMobUnitId() {
		// This AdMob id differs from GeneralAdCallback's, while the provider-order key is shared.
		return R.string.KEY_AD_MOB_UNIT_ID_PRODUCING_DIALOG_NATIVE;
	}

	@LayoutRes
	public int getLayoutId() {
		return R.layout.producing_dialog_native_ad_item;
	}

}
