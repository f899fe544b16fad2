/*
 * Stores the flyer request, present and engage times and the last response JSON as named
 * preferences, with a time-window check and a parse of the saved JSON.
 */
package app.flyer.fetch;

import app.audio.recorder.AppPreferences;
import app.prefs.PrefStore;

public class FlyerPrefs extends AppPreferences {

	public PrefStore.LongPref requestTime = new PrefStore.LongPref("InterstitialFlyerRequestTime");
	public PrefStore.LongPref presentTime = new PrefStore.LongPref("InterstitialFlyerPresentTime");
	public PrefStore.StringPref responseJson = new PrefStore.StringPref("InterstitialFlyerResponseJson");
	public PrefStore.LongPref engageTime = new PrefStore.LongPref("InterstitialFlyerEngageTime");

	/**
	 * True when now is less than length milliseconds from time on either side; with a one-day
	 * length, a time 25 hours ago gives false.
	 */
	public static boolean isWithin(long time, long length) {
		return java.lang.Math.abs(System.currentTimeMillis() - time) < length;
	}

	/**
	 * A malformed saved body yields null through parseResponse.
	 */
	public FlyerResponse getResponse() {
		String json = responseJson.getValue();
		return FlyerRequest.parseResponse(json);
	}

	public void logState() {
		logVerbose("----- Flyer pref-----");
		logVerboseFormatted("REQ = %s = %s", requestTime.key, formatTime("yyyyMMdd_HHmmss.SSS", requestTime.getValue()));
		logVerboseFormatted("PST = %s = %s", presentTime.key, formatTime("yyyyMMdd_HHmmss.SSS", presentTime.getValue()));
		logVerboseFormatted("JSON = %s", responseJson.getValue());

		logVerbose("----- Flyer pref-----");
	}

}
