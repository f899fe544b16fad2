/*
 * Fetches the interstitial flyer response and pre-caches its banner images. run checks the remote
 * switch and skips the request when the saved request time is under a day old, otherwise
 * delegating to FlyerRequest's HTTP call. handleBody saves a parsable body and its time to
 * FlyerPrefs, then downloads each matching banner through Glide on the shared cached executor.
 */
package app.flyer.fetch;

import android.graphics.drawable.Drawable;

import com.en.creative.video.editing.App;

import app.image.ThreadUtils;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FlyerFetchTask extends FlyerRequest {

	public FlyerPrefs prefs;

	public FlyerFetchTask() {
		prefs = new FlyerPrefs();
	}

	@Override
	public void handleBody(String jstr) {
		FlyerResponse response = parseResponse(jstr);
		if (response != null) {
			// The time is stored only when the body parses, so a malformed response leaves the
			// one-day gate open and the next run tries again.
			prefs.requestTime.setValue(System.currentTimeMillis());
			prefs.responseJson.setValue(jstr);
			prefs.logState();
			// only queue images

			queueImages(response);
		}
	}

	/**
	 * The aspect is chosen once per response from the display shape, then one download job is
	 * submitted per URL; an empty list queues nothing.
	 */
	public final void queueImages(FlyerResponse response) {
		boolean closeTo16to9 = response.isCloserTo16to9();
		final List<String> urls = response.getBannerUrls(closeTo16to9);
		for (final String url : urls) {
			ThreadUtils.cachedExecutor.submit(() -> {
				cacheFlyerImage(url);
			});
		}
	}

	private void cacheFlyerImage(final String url) {
		downloadImage(url);
	}

	public final void downloadImage(final String url) {
		com.bumptech.glide.Glide
				.with(App.getAppContext())
				.downloadOnly()
				.load(url)
				.into(new com.bumptech.glide.request.target.CustomTarget<File>() {
					@Override
					public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> transition) {
						// completed
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {
					}

				});
	}



	/**
	 * isWithin uses an absolute difference, so a stored time up to a day in the future also counts
	 * as recent.
	 */
	public final boolean isFetchedRecently() {
		long then = prefs.requestTime.getValue();
		return FlyerPrefs.isWithin(then, TimeUnit.DAYS.toMillis(1));
	}

	public final boolean isQueryDisabled() {
		return !RemoteConfig.getBoolean(RemoteConfigKey.LAUNCHER_INTERSTITIAL_QUERY_SERVER);
	}

	@Override
	public void run() {
		prefs.logState();
		if (isQueryDisabled()) {
			return;
		}
		if (isFetchedRecently()) {
			return;
		}
		super.run();
	}

}
