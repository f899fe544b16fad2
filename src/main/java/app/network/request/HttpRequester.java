/*
 * Fetches a URL with OkHttp and keeps the last response on disk through ResponseCache, with its
 * ETag and the time and language of the last query. execute decides in order whether to clear the
 * cache on a language change, serve the cached file, skip the call inside the query interval, read
 * the cache when offline, or send the request. A successful reply is written to the cache file,
 * and the CacheStore then parses that file, so the callback always receives what the store reads
 * from disk. The static accessors give the anonymous OkHttp callback access to the cache, store
 * and tag.
 */
package app.network.request;

import android.util.Log;

import app.download.ApiManager;
import app.cms.client.TaskResult;
import app.core.common.Language;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpRequester<T> {

    /**
     * Supplies the cache directory and turns the cached file into a T.
     */
    public final CacheStore<T> serializer;
    public final String TAG = "HttpRequest";
    /**
     * One cache per requester, rooted in the directory named by the serializer.
     */
    public final ResponseCache cache = new ResponseCache();

    public HttpRequester(CacheStore<T> serializer) {
        Intrinsics.checkNotNullParameter(serializer, "serializer");
        this.serializer = serializer;

        // A failure to create the directory is only logged; construction still completes.
        if (!cache.setDirectory(serializer.getFile())) {
            Log.e(TAG, "Something went wrong while creating response files...");
        }

    }

    /**
     * Used by the anonymous callback inside execute to reach this requester's fields.
     */
    public static final ResponseCache getCache(HttpRequester<?> requester) {
        return requester.cache;
    }

    public static final <T> CacheStore<T> getSerializer(HttpRequester<T> requester) {
        return requester.serializer;
    }

    public static final String getTag(HttpRequester<?> requester) {
        return requester.TAG;
    }

    // Bits of mask select which arguments fall back to their default values.
    public static <T> void executeWithDefaults(HttpRequester<T> requester, String url, HttpMethod postOrGet, ResponseType responseType, boolean useCache, FormBody postData, ResponseCallback<T> callback, boolean checkQueryInterval, long queryInterval, boolean clearCacheWhenLanguageChanges, int mask, Object marker) {
        // Each bit replaces one argument: 8 useCache, 16 postData, 32 callback, 64
        // checkQueryInterval, 128 queryInterval, 256 clearCacheWhenLanguageChanges.
        if ((mask & 8) != 0) {
            useCache = false;
        }

        if ((mask & 16) != 0) {
            postData = null;
        }

        if ((mask & 32) != 0) {
            callback = null;
        }

        if ((mask & 64) != 0) {
            checkQueryInterval = false;
        }

        if ((mask & 128) != 0) {
            // 86400000 ms is 24 hours.
            queryInterval = 86400000L;
        }

        if ((mask & 256) != 0) {
            clearCacheWhenLanguageChanges = false;
        }

        requester.execute(url, postOrGet, responseType, useCache, postData, callback, checkQueryInterval, queryInterval, clearCacheWhenLanguageChanges);
    }

    public final void request(String url, HttpMethod postOrGet, ResponseType responseType, boolean useCache, FormBody postData, ResponseCallback<T> callback) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(postOrGet, "postOrGet");
        Intrinsics.checkNotNullParameter(responseType, "responseType");
        // Mask 256 only forces clearCacheWhenLanguageChanges to false; the interval check is off
        // because false is passed directly, and the 0 interval is then never used.
        executeWithDefaults(this, url, postOrGet, responseType, useCache, postData, callback, false, 0L, false, 256, null);
    }

    /**
     * Serves the cached response when allowed, otherwise runs the request and stores
     * its body, ETag and query time before handing the parsed result to the callback.
     */
    public final void execute(String url, HttpMethod postOrGet, final ResponseType responseType, boolean useCache, FormBody postData, final ResponseCallback<T> callback, boolean checkQueryInterval, long queryInterval, boolean clearCacheWhenLanguageChanges) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(postOrGet, "postOrGet");
        Intrinsics.checkNotNullParameter(responseType, "responseType");
        // getLanguage reads the language saved with the last query; when it differs from the
        // current code the cached body is dropped.
        if (clearCacheWhenLanguageChanges && !Intrinsics.areEqual(this.cache.getLanguage(), Language.getCode()) && this.cache.getCacheFile().exists()) {
            this.cache.getCacheFile().delete();
            // Empties the stored ETag together with the deleted body.
            this.cache.writeETag("");
        }

        if (useCache) {
            File cFile = this.cache.getCacheFile();
            // When the store cannot write, the existing cached file is discarded rather than
            // served.
            if (cFile.exists() && !this.serializer.canWrite()) {
                cFile.delete();
                this.cache.writeETag("");
            } else if (cFile.exists() && !cFile.isDirectory()) {
                // A null result means the cached file could not be parsed, so it is deleted and
                // the request continues to the network.
                T cached = this.serializer.read(cFile, true);
                if (cached != null) {
                    if (callback != null) {
                        callback.onSuccess(cached, true);
                    }
                    return;
                }

                cFile.delete();
                this.cache.writeETag("");
            }
        }

        // If the last query is recent and a cache file exists the method returns without calling
        // the callback. Example: interval 86400000 and last query 3600000 ms ago gives 3600000 <
        // 86400000, so nothing is fetched.
        if (checkQueryInterval) {
            boolean intervalValid = this.isWithinInterval(queryInterval, System.currentTimeMillis(), this.cache.getLastQueryTime());
            File cFile = this.cache.getCacheFile();
            if (intervalValid && cFile.exists() && !cFile.isDirectory()) {
                Log.e(TAG, "query url " + url + " within time interval, do nothing");
                return;
            }
        }

        // A new client is built on each call, carrying the ETag read from disk.
        ETagInterceptor etagInterceptor = new ETagInterceptor(this.cache.readETag());
        GzipInterceptor gzipInterceptor = new GzipInterceptor();
        OkHttpClient client = new OkHttpClient().newBuilder().addInterceptor(etagInterceptor).addInterceptor(gzipInterceptor).build();
        // postData is used only for POST; a GET ignores it.
        Request request = postOrGet == HttpMethod.GET ? new Request.Builder().url(url).get().build() : new Request.Builder().url(url).post(postData).build();
        if (ApiManager.isNetworkConnected()) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Intrinsics.checkNotNullParameter(call, "call");
                    Intrinsics.checkNotNullParameter(response, "response");
                    int code = response.code();
                    boolean successful = response.isSuccessful();
                    String eTagServerResponse = null;
                    // A 304 is not an error here even though isSuccessful is false for it; it
                    // continues so the cached body is parsed.
                    if (!successful && code != 304) {
                        Log.e(HttpRequester.getTag(HttpRequester.this), "Http response with bad code... (" + code + ")");
                        response.close();
                        if (callback != null) {
                            callback.onError(new TaskResult(ApiManager.ResultCode.ERROR, null));
                        }
                        return;
                    }

                    // The response is not closed on this path before returning.
                    if (response.body() == null) {
                        Log.e(HttpRequester.getTag(HttpRequester.this), "Http response with null response body...");
                        if (callback != null) {
                            callback.onError(new TaskResult(ApiManager.ResultCode.ERROR, null));
                        }
                        return;
                    }

                    ResponseCache responseCache = HttpRequester.getCache(HttpRequester.this);
                    long now = System.currentTimeMillis();
                    String language = Language.getCode();
                    Intrinsics.checkNotNullExpressionValue(language, "Language.getCode()");
                    // The query time and current language are saved for every 2xx or 304 reply,
                    // before the body is handled; isWithinInterval and the language check read
                    // them on later calls.
                    responseCache.writeLastQueryTime(now, language);
                    ResponseBody content;
                    // Any accepted code other than 200, including 304, stores no new body; the
                    // previous cache file stays in place for the store to read.
                    if (code != 200) {
                        response.close();
                        content = null;
                    } else {
                        content = response.body();
                    }

                    if (responseType == ResponseType.STR) {
                        // For a non-200 reply eTagServerResponse is still null, so writeCacheText
                        // returns false and leaves the file untouched.
                        HttpRequester.getCache(HttpRequester.this).writeCacheText(content != null ? content.string() : eTagServerResponse);
                    } else if (responseType == ResponseType.BYTES) {
                        // writeCacheStream returns false for a null body, likewise keeping the old
                        // file.
                        HttpRequester.getCache(HttpRequester.this).writeCacheStream(content);
                    }

                    File cFile = HttpRequester.getCache(HttpRequester.this).getCacheFile();
                    // A reply without an ETag header passes null, which writeETag ignores, so the
                    // previous ETag remains.
                    HttpRequester.getCache(HttpRequester.this).writeETag(response.header("ETag"));
                    CacheStore<T> store = HttpRequester.getSerializer(HttpRequester.this);
                    // fromETag is true exactly when the server answered 304, telling the store the
                    // file holds the earlier body.
                    T result = store.read(cFile, code == 304);
                    if (callback != null) {
                        callback.onSuccess(result, code == 304);
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Intrinsics.checkNotNullParameter(call, "call");
                    Intrinsics.checkNotNullParameter(e, "e");
                    Log.e(HttpRequester.getTag(HttpRequester.this), "Something went wrong while doing http request...");
                    if (callback != null) {
                        // Network failures carry the exception and a null result code.
                        callback.onError(new TaskResult((ApiManager.ResultCode) null, e));
                    }
                }
            });
        } else {
            // Offline, whatever the store reads from the cache file is reported as a cached
            // success.
            T cached = this.serializer.read(this.cache.getCacheFile(), true);
            if (callback != null) {
                callback.onSuccess(cached, true);
            }
        }
    }

    /**
     * Any null argument gives false. The absolute difference means a last query time in the future
     * also counts. Example: interval 1000, now 5000, last 4500 gives 500 < 1000, so true.
     */
    public final boolean isWithinInterval(Long queryInterval, Long currentTime, Long lastQueryTime) {
        if (queryInterval != null && currentTime != null && lastQueryTime != null
                && Math.abs(currentTime - lastQueryTime) < queryInterval) {
            return true;
        }
        return false;
    }

}
