/*
 * Set by show() on a ready ad: closing it or failing reports onDismissed and clears the owner's
 * ad, so the next loadAd starts fresh.
 */
package app.promo;

public class DismissAdListener extends AdMobInterstitial.AdListenerAdapter
{
	private final AdMobInterstitial owner;

	public DismissAdListener(AdMobInterstitial owner)
	{
		// Binds the inner superclass to the owner, so the inherited callback logging goes through
		// the owner's logger.
		owner.super();
		this.owner = owner;
	}

	@Override
	public void onAdClosed()
	{
		super.onAdClosed();
		if (owner.listener != null)
			owner.listener.onDismissed();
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
}
