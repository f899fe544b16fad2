/*
 * Fetches a window of notices that begins at startIndex and is count long, filling it first from
 * the local notice cache and then from the server. run() reads consecutive cached notices until
 * one is missing. If the window is then full, or the last known notice has been reached, it
 * answers from the cache alone. Otherwise requestEntity() asks the server only for the remaining
 * part, NoticeListResponse merges saved and fetched notices in order, and the newly fetched
 * notices are written back to the cache under their indexes. Results and errors go to the
 * NoticeCallback on the thread that runs the task.
 */
package app.cms.client;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import app.audio.recorder.LocaleUtils;
import app.database.DatabaseProvider;
import app.download.ApiManager;
import app.download.ApiManager.ResultCode;
import app.notice.list.Notice;
import app.sound.db.NoticeCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Task that will Request the Notice List from Server, and Parse the Result on the other Thread
 */
public class NoticeListTask extends NetworkTask {

    /**
     * The Callback for the Complete Notice List Request when the NoticeListTask is Complete
     */
    public static interface NoticeCallback extends ResultCallback<NoticeListResponse, TaskResult, Void> {
    }

    public String tag = NoticeListTask.class.getName();
    
    public final ApiManager api;
    public final Date date;
    public final int startIndex;
    public final int count;
    /**
     * When true, the cache is not read, and it is cleared after a successful response before the
     * fresh notices are stored.
     */
    public final boolean skipCache;
    public final NoticeCallback callback;
    /**
     * Reaching endIndex + 1 while reading the cache means nothing further has to be fetched.
     */
    public final long endIndex; //the last notice index

    public NoticeListTask(ApiManager apiManager, Date date, int startIndex, int count, boolean skipCache, long endIndex, NoticeCallback callback) {
        this.api = apiManager;
        this.date = date;
        this.startIndex = startIndex;
        this.count = count;
        this.skipCache = skipCache;
        this.callback = callback;
        this.endIndex = endIndex;
    }

    @Override
    public void handleError(TaskResult error) {
        callback.onError(error);
    }

    /**
     * Posts the language, the common parameters, the start date formatted as yyyy/MM/dd, and the
     * start index and count. The HTTP status is not checked here; success is judged later from the
     * status in the parsed body. The method returns a streaming, ungzipped entity that must be
     * read once.
     */
    public final HttpEntity requestEntity(int srartReques, int maxCount) throws IOException, URISyntaxException {
        AndroidHttpClient client = api.getHttpClient();
        String lang = LocaleUtils.getLocale();

        HttpPost post = new HttpPost();
        post.setURI(new URI(ApiManager.getNoticesUrl()));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("lang", lang));

        // Locale.US keeps the digits and separators fixed, whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        ApiManager.addCommonParams(params);
        String dateString = dateFormat.format(this.date);
        params.add(new BasicNameValuePair("sdate", dateString));
        params.add(new BasicNameValuePair("sindex", String.valueOf(srartReques)));
        params.add(new BasicNameValuePair("count", String.valueOf(maxCount)));
        UrlEncodedFormEntity postHttpEntity;
        postHttpEntity = new UrlEncodedFormEntity(params);
        post.setEntity(postHttpEntity);

        AndroidHttpClient.modifyRequestToAcceptGzipResponse(post);
        HttpResponse response = client.execute(post);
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

        Log.d(tag, "run");
        // Advances past each cached notice; after the loop it holds the first index that was not
        // served from the cache.
        int srartReques = startIndex;
        
        final NoticeCache noticeCache = DatabaseProvider.getNoticeCache();

        Collection<Notice> savedItems = new ArrayList<Notice>();

        //get notices from DB
        if (!skipCache && ApiManager.isNetworkConnected()) {
            // The cache is consulted only while a network connection is present. Offline, or with
            // skipCache set, every notice in the window is requested from the server.
            Notice item;
            for (int i = 0; i < count; i++) {
                item = noticeCache.getNotice(srartReques);
                if (item == null) {
                    break;
                }
                
                savedItems.add(item);
                srartReques++;
            }

            // Example: with startIndex 10, count 5 and notices 10 to 12 cached, srartReques ends
            // at 13. That is not 15, so the cache answers alone only if endIndex is 12.
            if ((srartReques == this.startIndex + this.count) || (srartReques == (this.endIndex + 1))) 
            {    //if we've got all the notices or there are no more notices (srartReques == endIndex + 1),
                 //we don't have to request the server for them 
                NoticeListResponse response = new NoticeListResponse();
                response.items = savedItems;
                callback.onResult(response);
                return;
            }
        }
        
        // In the example above, requestCount is 5 - 3 = 2, so the server is asked for sindex 13
        // with count 2.
        int requestCount = count - (srartReques - startIndex); //the rest of the count to be requested from the server 
        try {
            
            HttpEntity entity = requestEntity(srartReques, requestCount);

            NoticeListResponse res = new NoticeListResponse(entity, savedItems);
            ResultCode code = res.getStatus();
            if (code != ResultCode.OK) {
                Log.e(tag, "call mCallback.error");
                callback.onError(new TaskResult(code, null));
            } else {
                Log.d(tag, "call mCallback.complete()");
                if (skipCache)
                {
                    noticeCache.clear();
                }
                // The items in res start with the saved notices, so counting from startIndex gives
                // each item its real index. Only indexes from srartReques onward are new and get
                // cached, for example 13 and 14 in the example.
                int noticeIndex = startIndex;
                for (Notice n : res.getItems()) {
                    if (noticeIndex >= srartReques) {
                        noticeCache.putNotice(noticeIndex, n);
                    }          
                    noticeIndex++;
                }
                
                callback.onResult(res);
            }
        } catch (Exception e) {
            // Any failure, including a JSON parse error, reaches the callback as a TaskResult with
            // a null code.
            Log.e(tag, "", e);
            callback.onError(new TaskResult(null, e));
        } finally {
            Log.d(tag, "finally");
        }
    }
}
