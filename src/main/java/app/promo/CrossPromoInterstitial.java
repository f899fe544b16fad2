/*
 * Extends the image interstitial with a cross-promotion fragment for ProduceActivity. When the
 * activity is a ProduceActivity and a host is set, canShow decides whether the host's promo should
 * appear and stores that in shouldShowPromo. show() reads the stored flag, so canShow must run
 * first. In every other case both methods behave like the image interstitial.
 */
package app.promo;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.en.creative.video.editing.page.produce.ProduceActivity;

import app.promotion.rule.AppCrossPromoteRule;
import app.remoteconfig.RemoteConfigKey;

/**
 * An interstitial which displays a cross promotion panel on the produce page,
 * falling back to the image interstitial otherwise.
 */
public class CrossPromoInterstitial extends ImageInterstitial
{
	/**
	 * Written only by canShow and read by show(); it stays false until canShow has run on a
	 * ProduceActivity.
	 */
	public boolean        shouldShowPromo;
	public CrossPromoHost host;

	public CrossPromoInterstitial(Activity activity, CrossPromoHost host)
	{
		super(activity);
		this.host = host;
	}

	@Override
	public boolean canShow()
	{
		if (activity instanceof ProduceActivity &&
		    host != null)
		{
			CrossPromoApp app = host.getPromoApp();
			boolean shouldShow = AppCrossPromoteRule.canShowApp(
				app,
				RemoteConfigKey.PRODUCE_CROSS_PROMOTE_SHOW_APP);
			// The promo needs both the rule and the app not being installed. If the rule allows it
			// but the app is installed, this is false and the result rests on super.canShow().
			shouldShowPromo = shouldShow && !app.isInstalled();

			return shouldShowPromo || super.canShow();
		}
		return super.canShow();
	}

	/**
	 * Clears the activity's interstitial-showing flag when the promo closes, as the image dialog
	 * does on dismissal.
	 */
	private void onPromoDismissed(DialogInterface dialogInterface)
	{
		((ProduceActivity)activity).setInterstitialShowing(false);
	}

	@Override
	public void show()
	{
		if (activity instanceof ProduceActivity &&
		    shouldShowPromo &&
		    host != null)
		{
			// The dismiss listener is attached before the fragment is added, so a close is
			// reported however soon it happens.
			host.setDismissListener(this::onPromoDismissed);
			FragmentTransaction transaction = ((ProduceActivity)activity).getSupportFragmentManager().beginTransaction();

			// The host's simple class name serves as the fragment tag.
			transaction.add(host.getPromoFragment(), host.getClass().getSimpleName());
			transaction.commit();
		}
		else
			super.show();
	}

	public interface CrossPromoHost
	{
		void setDismissListener(DialogInterface.OnDismissListener listener);

		void launchIn(Activity activity);

		CrossPromoApp getPromoApp();

		Fragment getPromoFragment();
	}
}
