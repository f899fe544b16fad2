/*
 * Progress dialog with its own layout for a title, message, percentage, progress bar, cancel
 * button and ad slot. Title and message are kept in fields and reapplied in show(), because the
 * views exist only after onCreate, which runs during the first show. When ads are enabled and the
 * user lacks purchase access, onCreate starts a native ad load whose failures GeneralAdCallback
 * handles.
 */
package app.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.creative.video.editing.R;

import analytics.FlurryAgentUtils;

import app.ads.NativeAdLoader;
import app.core.PurchaseManager;
import app.promo.CrossPromoApp;

public class GeneralProgressDialog extends ProgressDialog {

	public static final String TAG = GeneralProgressDialog.class.getSimpleName();

	public TextView titleView;

	public TextView messageView;

	public TextView percentageView;

	public ProgressBar progressBar;

	public TextView cancelButton;

	public RelativeLayout adContainer;

	public View.OnClickListener cancelListener;

	public CrossPromoApp promoApp;

	/**
	 * Defaults to false and has no setter here, so ads load only if a caller sets the field before
	 * onCreate.
	 */
	public boolean showAds = false;

	public String title;

	public String message;

	public GeneralProgressDialog(Context context) {
		super(context);

	}

	/**
	 * The static accessors below let GeneralAdCallback reach the dialog's state.
	 */
	public static View.OnClickListener getCancelListener(GeneralProgressDialog dialog) {
		return dialog.cancelListener;
	}

	public static CrossPromoApp getPromoApp(GeneralProgressDialog dialog) {
		return dialog.promoApp;
	}

	public static void logArray(String msg, Object[] args) {
		logFormatted(msg, args);
	}

	public static void notifyListenerOf(GeneralProgressDialog dialog) {
		dialog.notifyListener();
	}

	public final boolean shouldShowAd() {
		// True only when ads are enabled and PurchaseManager reports no access.
		return !PurchaseManager.hasAccess() && showAds;
	}

	public void setCancelListener(View.OnClickListener listener) {
		cancelListener = listener;
	}

	public final void setTitleText(String title) {
		if (titleView != null) {
			titleView.setText(title);
			// A null title hides the view.
			titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Kept so show() can apply it while the view does not exist yet.
		this.title = title.toString();
		setTitleText(this.title);
	}

	@Override
	public void show() {
		// The first show() runs onCreate, so the views are found before the stored text is
		// applied.
		super.show();

		setTitleText(title);
		if (messageView != null) {
			messageView.setText(message);
			messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog_general);

		titleView = findViewById(R.id.produce_progress_title);
		messageView = findViewById(R.id.produce_progress_message);
		percentageView = findViewById(R.id.produce_progress_percentage);
		progressBar = findViewById(R.id.produce_progress_bar);
		cancelButton = findViewById(R.id.produce_cancel_button);
		adContainer = findViewById(R.id.produce_progress_ad_container);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is read at click time, so setCancelListener works before or after
				// onCreate.
				if (cancelListener != null) cancelListener.onClick(view);
			}
		});

		if (shouldShowAd()) {
			// Asks for the dialog's ad; onAdError hears of each provider that has none.
			GeneralAdCallback adSettings = new GeneralAdCallback(this);
			// Only the AdMob unit id goes to the loader; onAdError hears of each failure with the
			// number of providers left.
			new NativeAdLoader(adSettings.getAdOrder(), adSettings.getAdMobUnitId(), adSettings::onAdError).load();
		}
	}

	public final void notifyListener() {
		// Logs a single cross-promotion impression when a promo app is set; otherwise nothing
		// happens.
		if (promoApp != null) {
			FlurryAgentUtils.logCrossPromotionImpression(promoApp, 1);
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		this.message = message.toString();
		// Shows the message view whenever it exists, without the null check that show() makes.
		if (messageView != null) {
			messageView.setText(this.message);
			messageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setProgress(int valueInPercent) {
		super.setProgress(valueInPercent);
		// Mirrors the value into the custom bar and text; e.g. 42 shows "42%".
		if (progressBar != null) progressBar.setProgress(valueInPercent);
		if (percentageView != null) {
			percentageView.setText(valueInPercent + "%");
			percentageView.setContentDescription("[AID]" + valueInPercent);
		}
	}

	public static void logInfo(String msg) {
		Log.i(TAG, msg);
	}

	public static void logFormatted(String msg, Object... args) {
		// msg is a String.format pattern filled from args and logged at info level.
		logInfo(String.format(msg, args));
	}

}
