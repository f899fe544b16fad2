/*
 * Posts one item id to ApiManager's download-count URL, wraps the reply in a BaseResponse and
 * passes the result or error to the callback. The callback may be null: the request is still sent,
 * and each callback call is guarded, so every outcome is then dropped.
 */
package app.cms.client;

import android.net.http.AndroidHttpClient;
import android.util.Log;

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

public class ItemIdsTask extends NetworkTask {

    public final ApiManager service;
    public final ItemIdsCallback callback;
    public String TAG = ItemIdsTask.class.getSimpleName();
    /**
     * Sent as decimal text, so 12345 becomes "12345".
     */
    public long itemId = 0;

    public ItemIdsTask(ApiManager service, long itemIds, ItemIdsCallback callback) {
        this.service = service;
        this.callback = callback;
        this.itemId = itemIds;
    }

    public interface ItemIdsCallback extends ResultCallback<BaseResponse, TaskResult, Void> {
    }

    public AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public void handleError(TaskResult error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    public final HttpEntity fetchEntity() throws URISyntaxException, IOException {

        AndroidHttpClient client = service.getHttpClient();
        HttpPost post = new HttpPost();
        String uriStr = ApiManager.getMakeupItemDownloadCountUrl();
        post.setURI(new URI(uriStr));

        // No common parameters or language are added; mkIds is the only form field.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("mkIds", itemId + ""));

        // The request does not ask for gzip, so the entity is returned as received.
        post.setEntity(new UrlEncodedFormEntity(params));
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();

        return entity;
    }

    @Override
    public void run() {
        Log.d(TAG, "run");
        try {
            HttpEntity entity = fetchEntity();
            // Only the base status is parsed, and the BaseResponse itself is what onResult
            // receives.
            BaseResponse response = new BaseResponse(entity);
            ResultCode rc = response.getStatus();

            if (rc != ResultCode.OK) {
                Log.e(TAG, "call mCallback.error");
                if (callback != null) {
                    callback.onError(new TaskResult(rc, null));
                }
            } else {
                if (callback != null) {
                    callback.onResult(response);
                }
            }
        } catch (Exception e) {
            // Any failure in fetching or parsing is logged and, when a callback exists, delivered
            // with a null status.
            Log.e(TAG, "run e = ", e);
            if (callback != null) {
                callback.onError(new TaskResult(null, e));
            }
        } finally {
            Log.d(TAG, "finally");
        }
    }
}
