/*
 * Fetches one page of content items: run posts the start index, a fixed page size of 20, the type
 * and the sort order to ApiManager's item-list URL, parses the reply as an ItemListResponse and
 * reports through the callback. The cancelled flag is read after parsing, so a cancelled task
 * still makes the request but ends in onCancel instead of onResult or a status error.
 */
package app.cms.client;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import app.audio.recorder.LocaleUtils;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ListPageTask extends NetworkTask {

    public final ApiManager service;
    public final ListPageCallback callback;
    public final String type;
    public final String order;
    public String TAG = ListPageTask.class.getName();
    /**
     * Sent as decimal text in the sindex field, paired with the fixed count of 20.
     */
    public final int startIndex;

    public ListPageTask(ApiManager service, int startIndex, String order, String type, ListPageCallback callback) {
        this.service = service;
        this.callback = callback;
        this.startIndex = startIndex;
        this.order = order;
        this.type = type;
    }

    public interface ListPageCallback extends
            ResultCallback<ItemListResponse, TaskResult, Void> {
    }

    public AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public void handleError(TaskResult error) {
        callback.onError(error);
    }

    public final HttpEntity fetchEntity() throws URISyntaxException, IOException {

        AndroidHttpClient client = service.getHttpClient();
        HttpPost post = new HttpPost();
        String uriStr = ApiManager.getMakeupItemListUrl();
        post.setURI(new URI(uriStr));

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Common parameters first, then language, content version and the paging fields.
        ApiManager.addCommonParams(params);

        String lang = LocaleUtils.getLocale();
        params.add(new BasicNameValuePair("lang", lang));

        params.add(new BasicNameValuePair("contentVer", "7.0"));

        params.add(new BasicNameValuePair("sindex", startIndex + ""));

        // The page size is fixed here; callers cannot ask for a different count.
        params.add(new BasicNameValuePair("count", "20"));

        params.add(new BasicNameValuePair("type", type));

        params.add(new BasicNameValuePair("order", order));

        // Default form charset and no gzip request, so the entity is returned as received.
        post.setEntity(new UrlEncodedFormEntity(params));
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();

        return entity;
    }

    @Override
    public void run() {
        Log.i(TAG, "run");
        try {
            HttpEntity entity = fetchEntity();
            ItemListResponse response = new ItemListResponse(entity);
            ResultCode rc = response.getStatus();
            // Cancellation is checked before the status, but exceptions from fetching or parsing
            // still go to onError.
            if (cancelled.get()) {
                callback.onCancel(null);
            } else if (rc != ResultCode.OK) {
                Log.e(TAG, "call mCallback.error");
                callback.onError(new TaskResult(rc, null));
            } else {
                Log.i(TAG, "call mCallback.complete()");
                callback.onResult(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "run e = ", e);
            // The status is null, so TaskResult.toString shows the exception text.
            callback.onError(new TaskResult(null, e));
        } finally {
            Log.i(TAG, "finally");
        }
    }
}
