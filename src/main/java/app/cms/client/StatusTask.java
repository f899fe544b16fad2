/*
 * Fetches the server's notice status and caches it for the whole process. run first serves the
 * stored NoticeStatusResponse when it is under 300 seconds old and the network is connected;
 * otherwise it posts the common parameters and language to ApiManager's status URL and parses the
 * reply. Only OK replies are stored, stamped in seconds, so an error never replaces or clears an
 * earlier entry. The cache is static, so every StatusTask instance shares it whatever context or
 * service it was built with.
 */
package app.cms.client;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;
import android.util.Pair;

import app.audio.recorder.LocaleUtils;
import app.download.ApiManager;
import app.download.ApiManager.ResultCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;

public class StatusTask extends NetworkTask {
    public static final String TAG = StatusTask.class.getSimpleName();

    public final Context context;
    public final ApiManager service;
    public final StatusCallback callback;
    /**
     * Lifetime in seconds; with whole-second stamps, an entry stored at t=1000 is reused through
     * t=1299 and refetched from t=1300.
     */
    public final int cacheSeconds = 300; // 5 mins TTL
    /**
     * Pair of the store time in epoch seconds and the last OK response; null until the first OK
     * reply.
     */
    public static Pair<Long, NoticeStatusResponse> cachedStatus = null;
    /**
     * True whenever an entry exists, regardless of its age.
     */
    public static boolean hasCachedStatus() {
        return cachedStatus!=null && cachedStatus.second !=null;
    }

    public StatusTask(Context context, ApiManager service, StatusCallback callback) {
        this.context = context;
        this.service = service;
        this.callback = callback;
    }

    public interface StatusCallback extends
            ResultCallback<NoticeStatusResponse, TaskResult, Void> {
    }

    @Override
    public void handleError(TaskResult error) {
        callback.onError(error);
    }

    /**
     * Same request shape as the other form posts here, with gzip requested and decoded, and a new
     * entity of unknown length returned with the original headers.
     */
    public final HttpEntity fetchEntity() throws URISyntaxException, IOException {
        AndroidHttpClient client = service.getHttpClient();
        HttpPost post = new HttpPost();
        String uriStr = ApiManager.getStatusUrl();

        post.setURI(new URI(uriStr));

        List<BasicNameValuePair> params = new ArrayList<>();
        ApiManager.addCommonParams(params);

        String lang = LocaleUtils.getLocale();
        params.add(new BasicNameValuePair("lang", lang));

        post.setEntity(new UrlEncodedFormEntity(params));
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);
        HttpResponse response = client.execute(post);
        HttpEntity entity = response.getEntity();
        InputStream instream = AndroidHttpClient.getUngzippedContent(entity);
        InputStreamEntity inputStreamEntity = new InputStreamEntity(instream, -1);
        inputStreamEntity.setContentType(entity.getContentType());
        inputStreamEntity.setContentEncoding(entity.getContentEncoding());
        inputStreamEntity.setChunked(entity.isChunked());
        return inputStreamEntity;
    }

    @Override
    public void run() {
        Log.d(TAG, "run");

        // Seconds, to match the stored stamp. The cache is used only while connected; when offline
        // a fresh request is tried even if a recent entry exists.
        long currentTime = System.currentTimeMillis() / 1000;

        // Use the cached status while it is younger than the TTL
        if (cachedStatus != null && currentTime - cachedStatus.first < cacheSeconds
                && ApiManager.isNetworkConnected() && cachedStatus.second!=null) {
            final String tag = TAG;
            Log.d(tag, "Get status in one hour, hit cache");
            // A hit returns the stored response object itself, so every caller within the window
            // gets the same instance.
            callback.onResult(cachedStatus.second);
            return;
        }

        try {
            HttpEntity entity = fetchEntity();
            NoticeStatusResponse response = new NoticeStatusResponse(entity);

            ResultCode rc = response.getStatus();
            if (rc != ResultCode.OK) {
                final String tag = TAG;
                Log.e(tag, "call mCallback.error");
                callback.onError(new TaskResult(rc, null));
            } else {
                final String tag = TAG;
                Log.d(tag, "call mCallback.complete()");
                // Stamped with a fresh clock reading taken after the reply, not with currentTime
                // from the start of run.
                cachedStatus = new Pair<>(System.currentTimeMillis() / 1000, response);
                callback.onResult(response);
            }
        } catch (Exception e) {
            final String tag = TAG;
            Log.e(tag, "" + e);
            // Failures leave cachedStatus untouched, so a later run can still hit the older entry
            // while it is within its lifetime.
            callback.onError(new TaskResult(null, e));
        } finally {
            final String tag = TAG;
            Log.d(tag, "finally");
        }
    }
}
