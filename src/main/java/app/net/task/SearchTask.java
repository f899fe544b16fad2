/*
 * Runs a paged search. getParams sends the query, the page, a page size of 100 and view=full.
 * parseResponse turns the reply into a PagedResponse kept in result, and onPostExecute hands that
 * result to the callback on the main thread. Setters return the task, so calls can be chained
 * before execute.
 */
package app.net.task;

import app.api.common.PagedResponse;

import d.e.a.function.Callback;

import java.util.HashMap;
import java.util.Map;

public class SearchTask extends ApiRequestTask {

    public PagedResponse result;
    public Callback<PagedResponse> callback;
    public String query = "";

    @Override
    public void parseResponse(String json) {
        this.result = gson.fromJson(json, PagedResponse.class);
        logErrorFormatted("d = \n%s", gson.toJson(this.result));
    }

    @Override
    public Map<String, String> getParams() {
        Map<String,String> params = new HashMap<>();
        params.put("query", this.query);
        params.put("page", "" + page);
        params.put("per_page", "100");
        params.put("view", "full");
        return params;
    }


    public SearchTask setCallback(Callback<PagedResponse> callback) {
        this.callback = callback;
        return this;
    }

    public Callback<PagedResponse> getCallback() {
        return this.callback;
    }

    @Override
    public void onPostExecute(String json) {
        super.onPostExecute(json);
        // After a failed request parseResponse never ran, so the callback receives null.
        if(this.callback != null) {
            this.callback.onResult(this.result);
        }
    }

    public SearchTask setPage(int page) {
        // Clamps the page to at least 1. For example, setPage(0) or setPage(-3) sends page=1.
        this.page = Math.max(1, page);
        return this;
    }

    public SearchTask setQuery(String query) {
        this.query = query == null ? "" : query;
        return this;
    }


}
