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
        retryCount = Math.max(1, page);
        return this;
    }

    public final SearchRequest withPhrase(String string) {
        this.setPhrase(string == null ? "" : string);
        return this;
    }

    @Override
    public void parseResponse(String s) {
        Gson gson = new Gson();
        this.result = gson.fromJson(s, SearchResult.class);
    }

    @Override
    public Map<String,String> params() {
        Map map = new HashMap();
        map.put("page", "" + this.retryCount);
        map.put("page_size", "100");
        map.put("phrase", "" + this.getPhrase());
        map.put("download_product", "easyaccess");
        map.put("fields", "detail_set, download_sizes");
        map.put("safe_search", "true");
        map.put("exclude_nudity", "true");
        map.put("exclude_editorial_use_only", "true");
        return map;
    }

    public String getPhrase() {
        return this.phrase;
    }

    public void setPhrase(String string) {
        Intrinsics.checkNotNullParameter(string, "<set-?>");
        this.phrase = string;
    }

    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        if (this.callback != null) {
            Callback<SearchResult> callback = this.callback;
            callback.onResult(this.result);
        }
    }

}
