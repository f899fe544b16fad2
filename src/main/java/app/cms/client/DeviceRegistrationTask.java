/*
 * Registers the device and fetches its configuration: run posts a form of device details, parses
 * the reply as a ConfigResponse and reports it through the callback. On success it applies the
 * returned domains to ApiManager, and if ApiManager then reports a test server it repeats the
 * whole request once. A non-OK status and any exception from fetching or parsing both end in
 * callback.onError.
 */
package app.cms.client;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import app.audio.recorder.LocaleUtils;
import app.download.ApiManager;
import app.download.ApiManager.ResultCode;

import com.en.creative.video.editing.App;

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

public class DeviceRegistrationTask extends NetworkTask {

    public static final String TAG = DeviceRegistrationTask.class.getSimpleName();

    public final Context context;
    public final ApiManager service;
    public final DeviceRegistrationCallback callback;
    /**
     * Guards the single retry in run; it is set before the recursive call, so the second pass
     * cannot retry again.
     */
    public boolean hasRetried;

    public DeviceRegistrationTask(Context context, ApiManager service,
                                  DeviceRegistrationCallback callback) {
        this.context = context;
        this.service = service;
        this.callback = callback;
        this.hasRetried = false;
    }

    public interface DeviceRegistrationCallback extends
            ResultCallback<ConfigResponse, TaskResult, Void> {
    }

    @Override
    public void handleError(TaskResult error) {
        callback.onError(error);
    }

    /**
     * Builds a form-encoded POST to ApiManager's init URL and returns the body un-gzipped, wrapped
     * in a new entity of unknown length (-1) that keeps the original content type, encoding and
     * chunked flag.
     */
    public final HttpEntity fetchEntity() throws URISyntaxException, IOException {
        HttpPost post = new HttpPost();
        String uriStr = ApiManager.getInitUrl();
        post.setURI(new URI(uriStr));
        Log.i(TAG, "uri: " + uriStr);

        List<BasicNameValuePair> params = new ArrayList<>();
        String hwId = ApiManager.getDeviceId();
        // Common parameters go first; the FCM token, time zone, locale, model, vendor, resolution,
        // hardware id and fixed version fields are appended after them.
        ApiManager.addCommonParams(params);
        params.add(new BasicNameValuePair("phoneid", service.fetchFcmToken()));
        params.add(new BasicNameValuePair("timezone", ApiManager.getTimeZoneId()));
        params.add(new BasicNameValuePair("sr", "ADA220831-01"));
        String lang = LocaleUtils.getLocale();
        params.add(new BasicNameValuePair("lang", lang));
        params.add(new BasicNameValuePair("model", android.os.Build.MODEL));
        params.add(new BasicNameValuePair("vendor", android.os.Build.MANUFACTURER));
        params.add(new BasicNameValuePair("resolution", App.getContextSource().getResolution()));
        params.add(new BasicNameValuePair("hwid", hwId));
        params.add(new BasicNameValuePair("appversion", "6.19.1"));
        Log.i(TAG, "" + params);

        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

        // Asks for gzip; getUngzippedContent decodes the body only when the response declares gzip
        // encoding, so either way the caller gets plain bytes.
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);
        HttpResponse resp = service.getHttpClient().execute(post);
        HttpEntity entity = resp.getEntity();
        InputStream inputStream = AndroidHttpClient.getUngzippedContent(entity);

        InputStreamEntity ret = new InputStreamEntity(inputStream, -1);
        ret.setContentType(entity.getContentType());
        ret.setContentEncoding(entity.getContentEncoding());
        ret.setChunked(entity.isChunked());
        return ret;
    }

    @Override
    public void run() {
        Log.d(TAG, "run");

        try {
            HttpEntity entity = fetchEntity();
            ConfigResponse response = new ConfigResponse(entity);
            Log.i(TAG, "response: " + response);

            ResultCode rc = response.getStatus();
            if (rc != ResultCode.OK) {
                Log.e(TAG, "error");
                callback.onError(new TaskResult(rc, null));
            } else {
                // Applies the returned production and testbed domains before isTestServer is
                // checked, so that check reflects this response.
                ApiManager.setDomain(response.getProductionDomain(), response.getTestbedDomain());

                // At most one extra pass: the recursive run sends a new request and delivers its
                // own result, and the return keeps this pass from calling onResult as well.
                if (ApiManager.isTestServer() && !hasRetried) {
                    hasRetried = true;
                    run();
                    return;
                }
                Log.i(TAG, "call mCallback.complete()");
                callback.onResult(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "calling mCallback.error, Exception: ", e);
            // The status is null here, so TaskResult.toString reports the exception text.
            callback.onError(new TaskResult(null, e));
            Log.e(TAG, "called mCallback.error, Exception: ", e);
        } finally {
            Log.i(TAG, "finally");
        }
    }
}
