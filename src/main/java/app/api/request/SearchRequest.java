/*
 * Base of the search requests. It collects a phrase and a page and sends them as query parameters,
 * along with fixed page size and content filters. It parses the JSON reply into a SearchResult
 * with Gson and hands that to an optional callback. Subclasses supply only the endpoint, through
 * getTokenUrl.
 */
package app.api.request;

import com.google.gson.Gson;

import app.api.model.SearchResult;

import kotlin.jvm.internal.Intrinsics;

import d.e.a.function.Callback;

import java.util.HashMap;
import java.util.Map;

public class SearchRequest extends TokenFetcher {

    public Callback<SearchResult> callback;
    public SearchResult result;
    public String phrase = "";

    public final SearchRequest withCallback(Callback<SearchResult> callback) {
        this.callback = callback;
        return this;
    }

    public final Callback<SearchResult> getCallback() {
        return callback;
    }

    public final SearchRequest withPage(int page) {
        // The page is stored in the inherited retryCount and clamped to at least 1, so withPage(0)
        // and withPage(-3) both send page 1.
        retryCount = Math.max(1, page);
        return this;
    }

    public final SearchRequest withPhrase(String phrase) {
        this.setPhrase(phrase == null ? "" : phrase);
        return this;
    }

    @Override
    public void parseResponse(String json) {
        Gson gson = new Gson();
        this.result = gson.fromJson(json, SearchResult.class);
    }

    @Override
    public Map<String,String> params() {
        Map map = new HashMap();
        map.put("page", "" + this.retryCount);
        map.put("page_size", "100");
        map.put("phrase", "" + this.getPhrase());
        map.put("download_product", "easyaccess");
        // A single comma-separated value that asks for the detail and download size fields.
        map.put("fields", "detail_set, download_sizes");
        map.put("safe_search", "true");
        map.put("exclude_nudity", "true");
        map.put("exclude_editorial_use_only", "true");
        return map;
    }

    public String getPhrase() {
        return this.phrase;
    }

    public void setPhrase(String phrase) {
        Intrinsics.checkNotNullParameter(phrase, "<set-?>");
        this.phrase = phrase;
    }

    @Override
    public void onPostExecute(String json) {
        super.onPostExecute(json);
        // result stays null until parseResponse has run, and the callback receives it as it
        // stands.
        if (this.callback != null) {
            Callback<SearchResult> callback = this.callback;
            callback.onResult(this.result);
        }
    }

}
