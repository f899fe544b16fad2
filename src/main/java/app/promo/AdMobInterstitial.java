/*
 * Wraps an AdMob interstitial as an InterstitialTask, and the constructor starts loading it at
 * once. Three listeners share the interstitialAd field and take turns on it. TimedAdListener is
 * set by each loadAd, and show() swaps in DismissAdListener for a ready ad or LoadedAdListener for
 * one still loading. Those listeners set the field to null on close or failure, so the next loadAd
 * builds a new ad. The logging methods forward to Logs with this instance as the source.
 */
package app.promo;

import com.en.creative.video.editing.App;

import app.core.PurchaseManager;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

public class AdMobInterstitial implements InterstitialTask, Logger2
{
	/**
	 * String resource id, resolved to the ad unit id on every loadAd call.
	 */
	public int                  adUnitResId;
	public AdLoadListener       listener;
	/**
	 * Public so the listener classes can clear it; null makes show() report onDismissed at once
	 * and makes loadAd build a new ad.
	 */
	public InterstitialAd interstitialAd;

	public AdMobInterstitial(int adUnitResId, AdLoadListener listener)
	{
		interstitialAd = null;
		this.adUnitResId = adUnitResId;
		this.listener = listener;
		// Runs last so that adUnitResId and listener are set before loading starts and before any
		// listener can read them.
		loadAd();
	}

	@Override
	public boolean canShow()
	{
		return !PurchaseManager.hasAccess();
	}

	public final void loadAd()
	{
		// Shared with TimedAdListener: slot 0 holds the request time and slot 1 the load time, so
		// their difference is the load duration.
		final long[] timestamps = new long[2];
		timestamps[0] = System.currentTimeMillis();

		// Only a cleared ad is recreated; otherwise the same InterstitialAd is reused for the new request.
		if (interstitialAd == null)
			interstitialAd = new InterstitialAd(App.getAppContext());

		interstitialAd.setAdUnitId(App.getAppContext().getString(adUnitResId));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

		// This replaces whatever listener was set before, including one that show() installed.
		interstitialAd.setAdListener(new TimedAdListener(this, timestamps));
	}

	@Override
	public void show()
	{
		// The ad was cleared by a close or failure callback, so the caller is told it is over and
		// its flow can go on.
		if (interstitialAd == null)
		{
			if (listener != null)
				listener.onDismissed();
			return;
		}

		// DismissAdListener takes over before show() is called. It reports onDismissed on close or on
		// load failure.
		if (interstitialAd.isLoaded())
		{
			interstitialAd.setAdListener(new DismissAdListener(this));
			interstitialAd.show();
		}
		else if (interstitialAd.isLoading())
		{
			// Only this branch reports onShowStart, because only here does the caller have to wait
			// for the ad.
			if (listener != null)
				listener.onShowStart();
			// Still loading: show as soon as the ad has been loaded.
			interstitialAd.setAdListener(new LoadedAdListener(this));
		}
		else
		{
			// Neither isLoaded() nor isLoading(): the caller gets onDismissed at once. The ad is dropped, so the
			// next loadAd builds a fresh InterstitialAd.
			if (listener != null)
				listener.onDismissed();
			interstitialAd = null;
		}
	}

	/**
	 * Each Logger2 method below forwards to the matching Logs helper, with this instance as the
	 * source.
	 */
	@Override
	public String formatWithTime(String message, long time)
	{
		return Logs.formatWithTime(this, message, time);
	}

	@Override
	public void logInfo(String message)
	{
		Logs.logInfo(this, message);
	}

	@Override
	public void logErrorFormatted(String format, Object... args)
	{
		Logs.logErrorFormatted(this, format, args);
	}

	@Override
	public void logError(String message)
	{
		Logs.logError(this, message);
	}

	@Override
	public String getLogTag()
	{
		return Logs.getLogTag(this);
	}

	@Override
	public void logVerbose(String message)
	{
		Logs.logVerbose(this, message);
	}

	@Override
	public void logWarnWithCause(String message, Throwable cause)
	{
		Logs.logWarnWithCause(this, message, cause);
	}

	@Override
	public void logInfoFormatted(String format, Object... args)
	{
		Logs.logInfoFormatted(this, format, args);
	}

	@Override
	public String formatMessage(String format, Object... args)
	{
		return Logs.formatMessage(this, format, args);
	}

	@Override
	public void logVerboseFormatted(String format, Object... args)
	{
		Logs.logVerboseFormatted(this, format, args);
	}

	@Override
	public void logWarn(String message)
	{
		Logs.logWarn(this, message);
	}

	@Override
	public void logWarnFormatted(String format, Object... args)
	{
		Logs.logWarnFormatted(this, format, args);
	}

	@Override
	public void logErrorWithCause(String message, Throwable cause)
	{
		Logs.logErrorWithCause(this, message, cause);
	}

	@Override
	public String formatWithDate(String message, Date date)
	{
		return Logs.formatWithDate(this, message, date);
	}

	/**
	 * onLoaded fires when loading completes, onDismissed when the ad closes, fails or is
	 * unavailable, and onShowStart when show() waits on a loading ad.
	 */
	public interface AdLoadListener
	{
		void onLoaded();
		void onDismissed();
		void onShowStart();
	}

	/**
	 * A non-static inner class, so subclasses must be built with an outer instance, and its
	 * logging goes through that instance's logger.
	 */
	public class AdListenerAdapter extends AdListener
	{
		/**
		 * Indexed directly by the error code passed to onAdFailedToLoad, so codes 0 to 3 map to
		 * these names in this order.
		 */
		public final String[] errorCodeNames = {"ERROR_CODE_INTERNAL_ERROR", "ERROR_CODE_INVALID_REQUEST", "ERROR_CODE_NETWORK_ERROR", "ERROR_CODE_NO_FILL"};

		@Override
		public void onAdClicked()
		{
			super.onAdClicked();
			logVerbose("onAdClicked");
		}

		@Override
		public void onAdClosed()
		{
			super.onAdClosed();
			logVerbose("onAdClosed");
		}

		@Override
		public void onAdFailedToLoad(int errorCode)
		{
			super.onAdFailedToLoad(errorCode);
			logVerboseFormatted("onAdFailedToLoad : %s, code = %s", errorCodeNames[errorCode], errorCode);
		}

		@Override
		public void onAdImpression()
		{
			super.onAdImpression();
			logVerbose("onAdImpression");
		}

		@Override
		public void onAdLeftApplication()
		{
			super.onAdLeftApplication();
			logVerbose("onAdLeftApplication");
		}

		@Override
		public void onAdLoaded()
		{
			super.onAdLoaded();
			logVerbose("onAdLoaded");
		}

		@Override
		public void onAdOpened()
		{
			super.onAdOpened();
			logVerbose("onAdOpened");
		}
	}
}
