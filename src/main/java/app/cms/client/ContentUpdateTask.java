/*
 * Fetches one page of a content listing from the server with a form-encoded POST and reports the
 * outcome through an UpdateCallback. run() first checks for the local cache list file, then calls
 * postRequest(), which returns null when the server answers 304 Not Modified. In that case the
 * cached file is handed back instead of a parsed page. A non-null entity is parsed into a
 * ContentPageResponse and delivered as a result unless cancel() was called in the meantime, and
 * any exception on the way ends in callback.onError.
 */
package app.cms.client;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.LocaleUtils;
import app.download.ApiManager;
import app.download.ApiManager.ResultCode;
import app.res.drawable.StorageDirs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;

public class ContentUpdateTask extends NetworkTask {

    /**
     * Adds a fourth outcome to the usual result, error and cancel calls: onCachedFile, used when
     * the server reports no change and a local list file exists.
     */
    public interface UpdateCallback extends ResultCallback<ContentPageResponse, TaskResult, Void> {
        void onCachedFile(File cacheFile);
    }

    public String tag = ContentUpdateTask.class.getName();
    public final ApiManager api;
    public final int pageSize;
    public final int page;
    public final UpdateCallback callback;
    /**
     * Atomic so a cancel() from another thread is seen by run(). It is only read after the
     * response has been parsed, so cancelling never interrupts the network call itself.
     */
    public AtomicBoolean cancelled = new AtomicBoolean(false);

    public ContentUpdateTask(ApiManager apiManager, int pageSize, int page, UpdateCallback callback) {
        this.api = apiManager;
        this.pageSize = pageSize;
        this.page = page;
        this.callback = callback;
    }

    @Override
    public void handleError(TaskResult error) {
        callback.onError(error);
    }

    public void cancel() {
        Log.d(tag, "cancel task");
        cancelled.set(true);
    }

    /**
     * Sends the query and returns a streaming entity whose content is already ungzipped, or null
     * on 304. When an ETag header is present, it is stored in preferences before the body is
     * touched. The returned entity wraps the live response stream, so the caller must read it once
     * and fully. Its length of -1 marks the size as unknown, and its type, encoding and chunked
     * flags are copied from the original entity.
     */
    public final HttpEntity postRequest() throws IOException, URISyntaxException {
        AndroidHttpClient client = api.getHttpClient();
        HttpPost post = new HttpPost();
        post.setURI(new URI(ApiManager.getMusicQueryUrl()));

        String locale = LocaleUtils.getLegacyLanguageCode();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("AP", "Creative Video Editing Mobile for Android"));
        params.add(new BasicNameValuePair("Version", "1.0"));
        params.add(new BasicNameValuePair("versionType", "Deluxe"));
        // Upper-cased, so the server always receives the language code in capitals.
        params.add(new BasicNameValuePair("lang", locale.toUpperCase()));
        params.add(new BasicNameValuePair("type", String.valueOf(5)));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));

        UrlEncodedFormEntity postHttpEntity;
        postHttpEntity = new UrlEncodedFormEntity(params);
        post.setEntity(postHttpEntity);

        // Adds the gzip Accept-Encoding header; getUngzippedContent below undoes the compression
        // when the server used it.
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);

        HttpResponse response = client.execute(post);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
            return null;
        }

        final Header etagHeader = response.getFirstHeader("ETag");
        if (etagHeader != null) {
            AppPreferences.putNewFontStyleETag(etagHeader.getValue());
        }

        final HttpEntity entity = response.getEntity();

        InputStream content = AndroidHttpClient.getUngzippedContent(entity);
        InputStreamEntity inputStreamEntity = new InputStreamEntity(content, -1);
        inputStreamEntity.setContentType(entity.getContentType());
        inputStreamEntity.setContentEncoding(entity.getContentEncoding());
        inputStreamEntity.setChunked(entity.isChunked());
        return inputStreamEntity;
    }

    @Override
    public void run() {
        try {
            // The presence of this file decides both whether the stored ETag is reset and whether
            // a 304 answer can be served from disk.
            File cacheFile = new File(StorageDirs.getFontsDir() + File.separator + "cache.list");
            boolean cacheExists = cacheFile.exists();
            // Without a cache file, the stored ETag is reset to an empty value before the request
            // is sent.
            if (!cacheExists) {
                AppPreferences.putNewFontStyleETag("");
            }
            ApiManager.isTestServer();
            HttpEntity entity = postRequest();
            if (entity != null) {
                ContentPageResponse res = new ContentPageResponse(entity);
                ResultCode code = res.getStatus();
                // A cancelled task still reports onCancel, and also reports onError when the
                // parsed status is not OK; onResult is skipped in both cases.
                if (cancelled.get()) {
                    callback.onCancel(null);
                    if (code != ResultCode.OK) {
                        Log.d(tag, "call mCallback.error");
                        callback.onError(new TaskResult(code, null));
                    }
                } else {
                    Log.d(tag, "call mCallback.complete()");
                    callback.onResult(res);
                }
            } else {
                // Reached on a 304 answer. When no cache file existed, no callback is made at all
                // on this path.
                Log.d(tag, "no new update!");
                if (cacheExists) {
                    callback.onCachedFile(cacheFile);
                }
            }
        } catch (Exception e) {
            // Any failure during the request or parsing, including URI and I/O errors, reaches the
            // callback as a TaskResult with a null code and the exception.
            Log.e(tag, "run Exception = ", e);
            callback.onError(new TaskResult(null, e));
        } finally {
            Log.d(tag, "Finally");
        }
    }
}
