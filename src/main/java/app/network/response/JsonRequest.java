package app.network.response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.NetworkUtils;
import app.download.ApiManager;

/**
 * A form POST to the app server whose JSON answer becomes a T. Run it on a worker
 * ({@link NetworkUtils#executeSerial}); the callback hears onSuccess or onError on the worker
 * thread, or onComplete alone when the request was cancelled before its answer was handed on
 * (the colour-preset page closes then).
 *
 * @param <T> the parsed answer
 */
public abstract class JsonRequest<T extends ApiResponse> implements Runnable {

    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private ApiResponse.Callback<T> callback;

    /** The answer body as T; a body whose status is not "ok" gives a T that is not a success. */
    public abstract T parse(HttpEntity entity) throws JSONException;

    /** The full URL to post to. */
    public abstract String getPath();

    /** The product fields every request carries; subclasses add their own. */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        List<NameValuePair> common = new ArrayList<>();
        ApiManager.addCommonParams(common);
        for (NameValuePair pair : common) {
            params.put(pair.getName(), pair.getValue());
        }
        params.put("lang", Locale.getDefault().toString());
        return params;
    }

    public JsonRequest<T> setCallback(ApiResponse.Callback<T> callback) {
        this.callback = callback;
        return this;
    }

    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public void run() {
        ApiResponse.Callback<T> cb = callback;
        if (cb == null) {
            return;
        }
        T result = null;
        Exception error = null;
        if (!cancelled.get()) {
            try {
                HttpPost post = new HttpPost(getPath());
                List<NameValuePair> form = new ArrayList<>();
                for (Map.Entry<String, String> e : getParams().entrySet()) {
                    form.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                }
                post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                HttpResponse response = NetworkUtils.getHttpClient().execute(post);
                result = parse(response.getEntity());
            } catch (Exception e) {
                error = e;
            }
        }
        if (cancelled.get()) {
            cb.onComplete();
        } else if (error != null) {
            cb.onError(error);
        } else if (result.isSuccess()) {
            cb.onSuccess(result);
        } else {
            cb.onError(result.getError());
        }
    }
}
