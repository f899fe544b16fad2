/*
 * Builds the flyer HTTP call: a form POST to the ad unit content URL carrying the device locale
 * and a fixed ad unit ID, plus a static Gson parser for the response.
 */
package app.flyer.fetch;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.audio.recorder.LocaleUtils;
import app.download.ApiManager;
import app.network.http.HttpCallTask;

import okhttp3.FormBody;
import okhttp3.Request;

public class FlyerRequest extends HttpCallTask {

	/**
	 * Malformed JSON is printed and yields null, so callers must null-check the result.
	 */
	public static FlyerResponse parseResponse(String json) {
		FlyerResponse response = null;
		try {
			response = new Gson().fromJson(json, FlyerResponse.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public String getUrl() {
		return ApiManager.getAdUnitContentUrl();
	}

	@Override
	public Request buildRequest() {
		FormBody.Builder formBodyBuilder = new FormBody.Builder();
		formBodyBuilder.add("lang", LocaleUtils.getLocale());
		formBodyBuilder.add("adUnitIDs", "ACDA_Subscription_Interstitial");
		return new Request.Builder().url(getUrl()).post(formBodyBuilder.build()).build();
	}

}
