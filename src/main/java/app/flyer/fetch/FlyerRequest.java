package app.flyer.fetch;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.audio.recorder.LocaleUtils;
import app.download.ApiManager;
import app.network.http.HttpCallTask;

import l.g0;
import l.w;

public class FlyerRequest extends HttpCallTask {

	/**
	 * Returns null on malformed JSON instead of throwing, so callers must check for null.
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

	/**
	 * Form body carries the current locale and a fixed ad unit id.
	 */
	@Override
	public g0 buildRequest() {
		w.a formBodyBuilder = new w.a();
		formBodyBuilder.a("lang", LocaleUtils.getLocale());
		formBodyBuilder.a("adUnitIDs", "ACDA_Subscription_Interstitial");
		return new g0.a().j(getUrl()).h(formBodyBuilder.b()).b();
	}

}
