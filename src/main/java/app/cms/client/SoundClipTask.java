/*
 * Queries one page of sound clips of a given type: fetchEntity posts fixed client fields, the
 * legacy language code in upper case, an optional type code and the page number to ApiManager's
 * music query URL and returns the un-gzipped body. run parses that body as a
 * LocalizedContentResponse built with the same clip type and reports a result, cancel or error
 * through the callback. The cancelled flag is read only after the reply is parsed.
 */
package app.cms.client;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import app.audio.clip.SoundLibrary;
import app.audio.recorder.LocaleUtils;
import app.download.ApiManager;
import app.download.ApiManager.ResultCode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;

public class SoundClipTask extends NetworkTask {

    public final ApiManager service;
    public final SoundClipCallback callback;
    public final SoundLibrary.SoundType clipType;
    public final int page;
    public String TAG = SoundClipTask.class.getSimpleName();

    public SoundClipTask(ApiManager service, SoundLibrary.SoundType clipType, int page,
                         SoundClipCallback callback) {
        this.service = service;
        this.callback = callback;
        this.page = page;
        this.clipType = clipType;
    }

    public AtomicBoolean cancelled = new AtomicBoolean(false);

    public interface SoundClipCallback extends
            ResultCallback<LocalizedContentResponse, TaskResult, Void> {
    }

    @Override
    public void handleError(TaskResult error) {
        callback.onError(error);
    }

    public final HttpEntity fetchEntity() throws URISyntaxException, IOException {
        AndroidHttpClient client = service.getHttpClient();
        HttpPost post = new HttpPost();
        String uriStr = null;

        uriStr = ApiManager.getMusicQueryUrl();

        post.setURI(new URI(uriStr));

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // These three values are the same for every request from this task, and no common
        // parameters are added.
        params.add(new BasicNameValuePair("AP", "Creative Video Editing Mobile for Android"));
        params.add(new BasicNameValuePair("Version", "1.0"));
        params.add(new BasicNameValuePair("versionType", "Deluxe"));
        String lang = LocaleUtils.getLegacyLanguageCode();
        // Upper-cased, so a code such as "en" is sent as "EN"; a null code throws here, and run
        // turns that into onError.
        params.add(new BasicNameValuePair("lang", lang.toUpperCase()));
        // Only the DZ type adds a type field carrying its numeric code; for any other type the
        // field is left out.
        if (SoundLibrary.SoundType.DZ == clipType) {
            int type = clipType.getCode();
            params.add(new BasicNameValuePair("type", String.valueOf(type)));
        }
        params.add(new BasicNameValuePair("page", String.valueOf(page)));

        post.setEntity(new UrlEncodedFormEntity(params));
        // Requests gzip and then decodes it, wrapping the stream in an entity of unknown length
        // (-1) that keeps the original content type, encoding and chunked flag.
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
        try {
            HttpEntity entity = fetchEntity();
            // The parser receives the same clip type that chose the request fields.
            LocalizedContentResponse response = new LocalizedContentResponse(clipType, entity);
            ResultCode rc = response.getStatus();
            // Checked before the status, so a cancelled task reports onCancel even on a server
            // error.
            if (cancelled.get()) {
                callback.onCancel(null);
            } else if (rc != ResultCode.OK) {
                // labelOf only feeds the log message.
                final String tag = SoundLibrary.SoundType.labelOf(clipType);
                Log.e(TAG, "call " + tag + "SoundClip mCallback.error");
                callback.onError(new TaskResult(rc, null));
            } else {
                final String tag = SoundLibrary.SoundType.labelOf(clipType);
                Log.d(TAG, "call " + tag + "SoundClip mCallback.complete()");
                callback.onResult(response);
            }
        } catch (Exception e) {
            // Any exception, from the request or the parser, becomes onError with a null status.
            e.printStackTrace();
            callback.onError(new TaskResult(null, e));
        }
    }
}
