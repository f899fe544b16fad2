/*
 * Loads the whole list of background patterns page by page and hands it to a callback on the main
 * thread. run() requests the first page, and PatternPageCallback converts each page into VideoUnit
 * items and downloads that page's thumbnails one after another through downloadThumbs. It then
 * either asks for the next page through requestPatterns or delivers the accumulated result. Pages
 * and thumbnails are cached through CacheStore classes whose files sit under the pattern list
 * directory, keyed by start index. The mutable fields below are state shared with the page
 * callbacks as the chain advances.
 */
package app.cms.client;

import android.util.Log;

import com.google.gson.Gson;

import app.audio.recorder.LocaleUtils;
import app.cache.VideoUnit;
import app.download.ApiManager;
import app.image.JsonUtils;
import app.image.ThreadUtils;
import app.network.request.CacheStore;
import app.network.request.HttpMethod;
import app.network.request.HttpRequester;
import app.network.request.ResponseCache;
import app.network.request.ResponseCallback;
import app.network.request.ResponseType;
import app.res.drawable.StorageDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PatternListTask extends NetworkTask {

    /**
     * hasNext and complete are computed by PatternPageCallback from the counters below, not from
     * the server's paging.
     */
    public interface PatternResultCallback {
        void onPatternsLoaded(List<VideoUnit> list, boolean hasNext, boolean complete);
        void onError(TaskResult error);
    }

    public final String tag = PatternListTask.class.getName();
    public final ApiManager api;
    public final PatternResultCallback callback;
    /**
     * Sent as the count parameter and used as the stride between start indexes: 1, 31, 61 and so
     * on.
     */
    public final int pageSize = 30;
    public final Gson gson = new Gson();

    /**
     * Accumulates the items of every page in request order. As a copy-on-write list, iterating it
     * never fails on concurrent appends.
     */
    public List<VideoUnit> patterns = new CopyOnWriteArrayList<>();
    /**
     * Set by run(); handleError uses it to tell a failure before loading began from one that
     * occurs during loading.
     */
    public boolean started = false;
    public boolean forceRefresh = false;
    public boolean hasNext = false;
    public boolean loading = false;
    /**
     * Counts the pages that had a non-null entry list; expectedCount counts those of them that
     * were served locally.
     */
    public int completedCount = 0;
    public int expectedCount = 0;

    public PatternListTask(ApiManager apiManager, boolean forceRefresh, PatternResultCallback callback) {
        this.api = apiManager;
        this.forceRefresh = forceRefresh;
        this.callback = callback;
    }

    private void deliverError(TaskResult error) {
        callback.onError(error);
    }

    /**
     * Before run() has started, an error restarts loading from the first page. Afterwards the
     * error is forwarded to the callback on the main thread.
     */
    @Override
    public void handleError(TaskResult error) {
        Log.e(tag, "callError: ", error.getException());
        if (!started) {
            requestPatterns(1, forceRefresh);
        } else {
            postError(error);
        }
    }

    public final void postError(TaskResult error) {
        ThreadUtils.runOnMainThread(()->deliverError(error));
    }

    /**
     * Each item's local file is the cached thumbnail path for this page's start index and the
     * entry's guid. An entry counts as a purchase only when usageType equals "purchase".
     */
    public final List<VideoUnit> toItems(List<TemplateListResponse.TemplateEntry> entries, int startIndex) {
        List<VideoUnit> list = new ArrayList<>();
        for (TemplateListResponse.TemplateEntry entry : entries) {
            File cachedFile = ThumbFileSource.getThumbFile(startIndex, entry.guid);
            boolean isPurchase = entry.usageType.equals("purchase");
            VideoUnit item = VideoUnit.createFromUrl(cachedFile, entry.downloadUrl, entry.guid, isPurchase);
            list.add(item);
        }
        return list;
    }

    /**
     * Fetches thumbnails strictly one at a time: each callback, on success or failure, starts the
     * next index, and the listener fires once index passes the end. A failed thumbnail is only
     * logged, so one bad image never stops the page. Null or empty entries complete at once.
     */
    public final void downloadThumbs(List<TemplateListResponse.TemplateEntry> entries, int startIndex, int index, CompleteListener listener) {
        if (entries==null || entries.isEmpty()) {
            listener.onComplete();
            return;
        }
        if (index<0 || index>=entries.size()) {
            listener.onComplete();
            return;
        }
        TemplateListResponse.TemplateEntry entry = entries.get(index);
        HttpRequester<File> pageRequester = new HttpRequester<>(new ThumbFileSource(startIndex, entry.guid));
        ResponseCallback<File> fileResponseCallback = new ResponseCallback<File>() {
            @Override
            public void onSuccess(File data, boolean isLocal) {
                if (data==null || !(data instanceof File)) {
                    Log.e(tag, "download instaFill pattern thumb error (save file error) at index: " + index);
                }
                downloadThumbs(entries, startIndex, index+1, listener);
            }

            @Override
            public void onError(TaskResult error) {
                Log.e(tag, "download instaFill pattern thumb error at index: " + index);
                downloadThumbs(entries, startIndex, index+1, listener);
            }
        };
        pageRequester.request(entry.thumbnail, HttpMethod.GET, ResponseType.BYTES, true, null, fileResponseCallback);
    }

    /**
     * Caches one thumbnail under type/thumb/name inside the pattern list directory; type receives
     * the page start index.
     */
    public static class ThumbFileSource implements CacheStore<File> {

        public int type = 1;
        public String name;

        public ThumbFileSource(int type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Appends the ResponseCache file name to the path that getFile() gives for the same start
         * index and guid.
         */
        public static File getThumbFile(int startIndex, String guid) {
            return new File(StorageDirs.getInstaFillPatternListDir(), startIndex + "/thumb/" + guid + "/" + ResponseCache.companion.getCacheFileName());
        }

        @Override
        public File getFile() {
            return new File(StorageDirs.getInstaFillPatternListDir(), type + "/thumb/" + name);
        }

        /**
         * Returns the existing file, or a File with an empty path instead of null when nothing is
         * cached.
         */
        @Override
        public File read(File file, boolean ignoreExpired) {
            if (file!=null && file.exists() && !file.isDirectory()) {
                return file;
            } else {
                return new File("");
            }
        }

        @Override
        public boolean canWrite() {
            return true;
        }

    }

    /**
     * Caches the JSON of one page in a file named after that page's start index.
     */
    public class PatternPageFileSource implements CacheStore<TemplateListResponse> {

        public int pageIndex = 1;

        public PatternPageFileSource(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        public File getFile() {
            return new File(StorageDirs.getInstaFillPatternListDir(), String.valueOf(pageIndex));
        }

        @Override
        public TemplateListResponse read(File file, boolean ignoreExpired) {
            if (file!=null && file.exists() && !file.isDirectory()) {
                return JsonUtils.readJsonFile(file, TemplateListResponse.class);
            } else {
                return null;
            }
        }

        @Override
        public boolean canWrite() {
            return true;
        }

    }


    public interface CompleteListener {
        void onComplete();
    }

    @Override
    public void run() {
        started = true;
        requestPatterns(1, forceRefresh);
    }

    /**
     * Sends fixed product and category fields plus the device locale, the page size and the start
     * index.
     */
    public final void addParams(int startIndex, okhttp3.FormBody.Builder params) {
        params.add("product", "PowerDirector Mobile for Android").add("platform", "Android").add("version", "1.0").add("versiontype", "DE").add("lang", LocaleUtils.getLocale()).add("count", String.valueOf(pageSize)).add("contentVer", "1.0").add("categorytype", "PDRBackground").add("ordertype", "NEW").add("sindex", String.valueOf(startIndex));
    }

    /**
     * Each page gets its own requester and cache file. The callback receives the start index so it
     * can compute where the next page starts.
     */
    public final void requestPatterns(int startIndex, boolean ignoreCache) {
        HttpRequester<TemplateListResponse> pageRequester = new HttpRequester<>(new PatternPageFileSource(startIndex));
        okhttp3.FormBody.Builder params = new okhttp3.FormBody.Builder();
        addParams(startIndex, params);
        PatternPageCallback pageResponseCallback = new PatternPageCallback(this, startIndex, ignoreCache);
        pageRequester.request(ApiManager.getTemplatesUrl(), HttpMethod.POST, ResponseType.STR, ignoreCache, params.build(), pageResponseCallback);
    }

    /**
     * Returns a new list holding only downloaded items and calls clearParentFolder on every other
     * item; the patterns field itself is left unchanged.
     */
    public final List<VideoUnit> filterOwned(List<VideoUnit> patterns) {
        List<VideoUnit> list = new ArrayList<>();
        for (VideoUnit item : patterns) {
            if (item.isDownloaded()) {
                list.add(item);
            } else {
                item.clearParentFolder();
            }
        }
        return list;
    }
}
