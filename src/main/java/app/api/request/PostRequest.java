/*
 * Base for POST requests whose result is a single string. It sends no query parameters by default.
 * After the inherited completion handling, it hands the subclass's parseResult value to a callback
 * set with withCallback.
 */
package app.api.request;

import kotlin.jvm.internal.Intrinsics;

import d.e.a.function.Callback;

import java.util.HashMap;
import java.util.Map;

public abstract class PostRequest extends TokenFetcher {
    public String body;
    public Callback<String> callback;

    public PostRequest() {
        super();
        this.body = "";
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public Map<String,String> params() {
        return new HashMap();
    }

    public final PostRequest withCallback(Callback<String> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onPostExecute(String json) {
        super.onPostExecute(json);
        if (this.callback != null) {
            // parseResult is only called when a callback was set.
            Intrinsics.checkNotNull(this.callback);
            this.callback.onResult(this.parseResult());
        }
    }

    public abstract String parseResult();
}
