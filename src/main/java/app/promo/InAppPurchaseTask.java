/*
 * Opens the purchase flow as an interstitial step when the user lacks access. On a
 * PurchaseActivity, show() logs the trigger with requestCode and asks the activity to request a
 * purchase with the stored callback. On any other activity it does nothing.
 */
package app.promo;

import android.app.Activity;

import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import app.core.PurchaseManager;
import app.ui.base.PurchaseActivity;
import analytics.FlurryAgentUtils;

public class InAppPurchaseTask implements InterstitialTask
{
	public Activity         activity;
	public InAppPurchaseDialog.PurchaseCallback purchaseListener;
	/**
	 * Used only as the analytics trigger code; the purchase request itself is passed 0.
	 */
	public int              requestCode;

	public InAppPurchaseTask(Activity activity, InAppPurchaseDialog.PurchaseCallback purchaseListener, int requestCode)
	{
		this.activity = activity;
		this.purchaseListener = purchaseListener;
		this.requestCode = requestCode;
	}

	@Override
	public boolean canShow()
	{
		return !PurchaseManager.hasAccess();
	}

	@Override
	public void show()
	{
		if (activity instanceof PurchaseActivity)
		{
			PurchaseActivity pa = (PurchaseActivity)activity;
			FlurryAgentUtils.logIapDialogTrigger(requestCode);
			pa.requestPurchase(0, purchaseListener);
		}
	}
}
