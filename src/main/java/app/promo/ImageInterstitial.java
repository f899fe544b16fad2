/*
 * Shows a fullscreen dialog with a banner picked at random from the flyer config, which is read
 * once when the object is built. Tapping the banner starts a purchase for the product paired with
 * that banner, and the close button dismisses the dialog. canShow needs the remote flag on, no
 * paused or on-hold subscription, a config and no purchased access. Dismissing the dialog also
 * clears ProduceActivity's interstitial-showing flag.
 */
package app.promo;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.page.produce.ProduceActivity;

import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.Glide;
import app.sydevel.SydeVelManager;
import app.core.PurchaseManager;
import app.dialog.AlertDialogs.CustomViewDialog;
import app.dialog.AlertDialogs.CustomViewDialog.ViewCallback;
import app.flyer.fetch.FlyerPrefs;
import app.flyer.fetch.FlyerResponse;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import analytics.FlurryAgentUtils;

import java.util.List;
import java.util.Random;

public class ImageInterstitial implements InterstitialTask
{
	public Activity activity;
	public FlyerResponse adConfig;

	public ImageInterstitial(Activity activity)
	{
		this.activity = activity;
		// Read only here, so changes saved later are not seen by this instance.
		adConfig = new FlyerPrefs().getResponse();
	}

	@Override
	public boolean canShow()
	{
		boolean enabled = RemoteConfig.getBoolean(RemoteConfigKey.LAUNCHER_INTERSTITIAL_ENABLE);

		// No interstitial while the subscription is paused or on account hold
		SydeVelManager sydeVelManager = SydeVelManager.INSTANCE;
		boolean isPause = sydeVelManager.isPaused();
		boolean isOnHold = sydeVelManager.isOnHold();

		if (enabled && !isPause && !isOnHold)
		{
			// Without a config show() has nothing to display, so the task is refused.
			if(adConfig == null) return false;
			return !PurchaseManager.hasAccess();
		}
		return false;
	}

	@Override
	public void show()
	{
		if(adConfig == null) return;

		// The banner set is chosen by whether the config is closer to 16:9; an empty set makes
		// show() return without a dialog.
		List<String> urlList = adConfig.getBannerUrls(adConfig.isCloserTo16to9());
		if(urlList.size() == 0) return;

		Random random = new Random();
		// The same index picks the product id, so banner and product stay paired; with three URLs
		// the index is 0, 1 or 2.
		int imageIndex = random.nextInt(urlList.size());

		final String bannerUrl = urlList.get(imageIndex);
		String sku = adConfig.getPidAt(imageIndex);
		// An empty per-banner product id falls back to the remote-config SKU.
		if (TextUtils.isEmpty(sku))
			sku = RemoteConfig.getString(RemoteConfigKey.LAUNCHER_INTERSTITIAL_SKU);

		// A final copy, so the local class and its lambdas can capture it.
		final String skuID = sku;

		class ImageInterstitialView implements ViewCallback
		{
			@Override
			public void onViewReady(View view, AlertDialog dialog)
			{
				bindView(view, dialog);
			}

			public final void bindView(View view, AlertDialog dialog)
			{
				final Runnable dismissDialog = () -> dismissDialog(dialog);

				view.findViewById(R.id.adImageClose).setOnClickListener(v -> dismissDialog.run());

				ImageView bannerView = view.findViewById(R.id.adImage);
				Glide
					.with(activity)
					.load(bannerUrl)
					.centerInside()
					.into(bannerView);

				bannerView.setOnClickListener(v -> launchPurchase(skuID, dismissDialog, v));
			}

			private void dismissDialog(AlertDialog dialog)
			{
				if (dialog != null)
					dialog.dismiss();
				if (activity instanceof ProduceActivity)
					((ProduceActivity)activity).setInterstitialShowing(false);
			}

			/**
			 * The dialog closes only if the purchase flow ends with a subscription, and otherwise
			 * stays open. Activities other than these two ignore the tap. Each activity logs its
			 * own trigger code before starting the flow.
			 */
			private void launchPurchase(String sku, Runnable dismissDialog, View v)
			{
				if (activity instanceof LauncherActivity)
				{
					FlurryAgentUtils.logIapDialogTrigger(11);
					((LauncherActivity)activity).verifyPurchaseThen(sku, () -> {
						if (PurchaseManager.hasSubscription())
							dismissDialog.run();
					});
				}
				else if (activity instanceof ProduceActivity)
				{
					FlurryAgentUtils.logIapDialogTrigger(26);
					((ProduceActivity)activity).purchaseThen(sku, () -> {
						if (PurchaseManager.hasSubscription())
							dismissDialog.run();
					});
				}
			}
		}

		CustomViewDialog customViewDialog = new CustomViewDialog(
			activity,
			R.layout.view_interstitial_image,
			R.style.NoTitleFullscreenDialog,
			new ImageInterstitialView());
		// Builds and shows the dialog on the UI thread, so show() may be called from another
		// thread.
		customViewDialog.showOnUiThread();
	}
}
