/*
 * Set by every loadAd: times the load through the shared timestamps, logs it and reports onLoaded,
 * and clears the owner's ad on close.
 */
package app.promo;

public class TimedAdListener extends AdMobInterstitial.AdListenerAdapter
{
	private final AdMobInterstitial owner;
	private final long[] timestamps;

	public TimedAdListener(AdMobInterstitial owner, long[] timestamps)
	{
		owner.super();
		this.owner = owner;
		this.timestamps = timestamps;
	}

	@Override
	public void onAdClosed()
	{
		super.onAdClosed();
		owner.interstitialAd = null;
	}

	@Override
	public void onAdLoaded()
	{
		timestamps[1] = System.currentTimeMillis();
		super.onAdLoaded();
		// With a request time of 1000 and a load time of 1750, this logs "[750] : Ad loaded".
		owner.logVerboseFormatted("[%s] : Ad loaded", timestamps[1] - timestamps[0]);
		if (owner.listener != null)
			owner.listener.onLoaded();
	}
}
