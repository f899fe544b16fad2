/*
 * Ad settings and failure handling for GeneralProgressDialog's native ad: it supplies the provider
 * order from remote config, the unit and layout resource ids, and the error handler the loader
 * calls.
 */
package app.dialog;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import com.en.creative.video.editing.R;

import app.ads.NativeAd;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

import java.util.List;

public class GeneralAdCallback {

	public final GeneralProgressDialog host;

	public GeneralAdCallback(GeneralProgressDialog host) {
		this.host = host;
	}

	/**
	 * Logs each failed provider; once remainCount reaches 0 no provider is left, and the host logs
	 * a cross-promotion impression if it has a promo app.
	 */
	public void onAdError(Error error, NativeAd source, int remainCount) {
		GeneralProgressDialog.logArray("App = %s, Error = %s", new Object[]{GeneralProgressDialog.getPromoApp(host), error});
		GeneralProgressDialog.logArray("remain = %s, host = %s", new Object[]{remainCount, source});
		if (remainCount == 0) {
			GeneralProgressDialog.notifyListenerOf(host);
		}
	}

	public List<String> getAdOrder() {
		// The provider order comes from the same remote-config key that ProduceAdCallback uses.
		return RemoteConfig.getStringList(RemoteConfigKey.AD_ORDER_PRODUCE_DIALOG);
	}

	@StringRes
	public int getFacebookUnitId() {
		return R.string.KEY_FB_AD_UNIT_ID_PRODUCE_DIALOG_NATIVE;
	}

	@StringRes
	public int getAdMobUnitId() {
		return R.string.KEY_AD_MOB_UNIT_ID_PROGRESS_DIALOG_NATIVE;
	}

	@LayoutRes
	public int getLayoutId() {
		return R.layout.progress_dialog_native_ad_item;
	}

}
