/*
 * Supplies the cross-promotion app set on a GeneralProgressDialog and the layout that shows it as
 * an in-house ad.
 */
package app.dialog;

import androidx.annotation.LayoutRes;

import com.en.creative.video.editing.R;

import app.promo.CrossPromoApp;

public class GeneralAppAdConfig {

	public final GeneralProgressDialog host;

	public GeneralAppAdConfig(GeneralProgressDialog host) {
		this.host = host;
	}

	public CrossPromoApp getPromoApp() {
		return GeneralProgressDialog.getPromoApp(host);
	}

	@LayoutRes
	public int getLayoutId() {
		return R.layout.produce_dialog_app_ad_item;
	}
}
