/*
 * Set by show() while the ad is still loading. Once loaded it reports onLoaded and displays the
 * ad. A close or failure reports onDismissed and clears the owner's ad.
 */
package app.promo;

public class LoadedAdListener extends AdMobInterstitial.AdListenerAdapter
{
	private final AdMobInterstitial owner;

	public LoadedAdListener(AdMobInterstitial owner)
	{
		owner.super();
		this.owner = owner;
	}

	@Override
	public void onAdClosed()
	{
		super.onAdClosed();
		if (owner.listener != null)
			owner.listener.onDismissed();
		// Clearing the ad makes a later show() report onDismissed at once and makes the next
		// loadAd build a new ad.
		owner.interstitialAd = null;
	}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		super.onAdFailedToLoad(errorCode);
		if (owner.listener != null)
			owner.listener.onDismissed();
		owner.interstitialAd = null;
	}

	@Override
	public void onAdLoaded()
	{
		super.onAdLoaded();
		if (owner.listener != null)
			owner.listener.onLoaded();
		// show() runs only while isLoaded() holds. Otherwise no further callback reaches the listener from
		// here.
		if (owner.interstitialAd.isLoaded())
			owner.interstitialAd.show();
	}
}
