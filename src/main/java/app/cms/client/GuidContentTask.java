/*
 * Fetches content items by identifier: run posts a form to ApiManager's items-by-guid URL, parses
 * the reply as an ItemListResponse and reports a result, a cancel or an error through the
 * callback. The cancelled flag is read only after the request and parsing finish, so cancelling
 * does not stop the network call; it only turns a parsed reply into onCancel.
 */
package app.cms.client;

import android.util.Log;

import app.audio.recorder.LocaleUtils;
import app.core.NetworkUtils;
import app.download.ApiManager;
import app.download.ApiManager.ResultCode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class GuidContentTask extends NetworkTask {

    public final String guid;
    public final List<String> guidList;
    public String TAG = GuidContentTask.class.getName();

    public GuidContentTask(String guid, GuidContentCallback callback) {
        this.callback = callback;
        this.guid = guid;
        this.guidList = null;
    }

    public interface GuidContentCallback extends
            ResultCallback<ItemListResponse, TaskResult, Void> {
    }

    /**
     * Atomic so another thread can set it while run is executing; it is read once, after the reply
     * is parsed.
     */
    public AtomicBoolean cancelled = new AtomicBoolean(false);
    public final GuidContentCallback callback;

    @Override
    public void handleError(TaskResult error) {
        callback.onError(error);
    }

    public final HttpEntity fetchEntity() throws URISyntaxException, IOException {

        HttpPost post = new HttpPost();
        String uriStr = ApiManager.getMakeupItemsByGuidsUrl();

        post.setURI(new URI(uriStr));

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        ApiManager.addCommonParams(params);

        String lang = LocaleUtils.getLocale();
        params.add(new BasicNameValuePair("lang", lang));

        params.add(new BasicNameValuePair("contentVer", "7.0"));

        // A single guid is sent as one "guids" field; a list is sent as indexed keys, so three
        // entries give guids[0], guids[1] and guids[2]. When both are null no guids field is sent.
        if (guid != null) {
            params.add(new BasicNameValuePair("guids", guid));
        } else if (guidList != null) {

            int guidLen = guidList.size();
            for (int i = 0; i < guidLen; ++i) {
                String key = "guids[" + i + "]";
                params.add(new BasicNameValuePair(key, guidList.get(i)));
            }
        }

        // Uses the default form charset and the shared client from NetworkUtils rather than the
        // ApiManager client, and returns the entity as received, without gzip handling.
        post.setEntity(new UrlEncodedFormEntity(params));
        HttpClient client = NetworkUtils.getHttpClient();
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();

        return entity;
    }

    @Override
    public void run() {
        try {
            HttpEntity entity = fetchEntity();
            ItemListResponse response = new ItemListResponse(entity);
            ResultCode rc = response.getStatus();
            // Checked before the status, so a cancelled task reports onCancel even when the server
            // returned an error code.
            if (cancelled.get()) {
                callback.onCancel(null);
            } else if (rc != ResultCode.OK) {
                final String tag = TAG;
                Log.e(tag, "call mCallback.error");
                callback.onError(new TaskResult(rc, null));
            } else {
                final String tag = TAG;
                Log.d(tag, "call mCallback.complete()");
                callback.onResult(response);
            }
        } catch (Exception e) {
            // Exceptions from the request or from parsing reach onError even if cancelled was set.
            callback.onError(new TaskResult(null, e));
        }
    }
}
