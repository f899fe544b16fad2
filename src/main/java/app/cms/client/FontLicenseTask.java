/*
 * Loads the text of a font license through two chained requests. loadLicense() first POSTs the
 * license name to the download-items endpoint and receives a ResourceManifest, then fetches the
 * URL of that manifest's first item with a GET as a string. Each request is backed by a CacheStore
 * that names a file under the base storage directory and reads a cached copy from it. The license
 * text reaches the listener on the main thread, while errors from either stage are passed straight
 * to the listener without switching threads.
 */
package app.cms.client;

import android.util.Log;

import com.google.gson.Gson;

import app.cache2.MiscUtil;
import app.download.ApiManager;
import app.download.ResourceManifest;
import app.image.JsonUtils;
import app.image.ThreadUtils;
import app.network.request.CacheStore;
import app.network.request.HttpMethod;
import app.network.request.HttpRequester;
import app.network.request.ResponseCallback;
import app.network.request.ResponseType;
import app.res.drawable.StorageDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FontLicenseTask extends NetworkTask {

    public interface LicenseListener {
        void onLicense(String content);
        void onError(TaskResult error);
    }

    public String tag = FontLicenseTask.class.getName();
    public final ApiManager api;
    public final LicenseListener listener;
    public static final Gson gson = new Gson();

    public FontLicenseTask(ApiManager apiManager, LicenseListener listener) {
        this.api = apiManager;
        this.listener = listener;
    }

    @Override
    public void handleError(TaskResult error) {
        Log.e(tag, "callError: ", error.getException());
        listener.onError(error);
    }

    public final void loadLicense() {
        // The manifest requester caches through LicenseResponseSource, and the second requester
        // caches through LicenseFileSource, so each stage has its own file.
        HttpRequester<ResourceManifest> licenseRequester = new HttpRequester<>(new LicenseResponseSource());
        okhttp3.FormBody.Builder params = new okhttp3.FormBody.Builder();
        params.add("names", "app_SILOpenFontLicense");
        ResponseCallback<ResourceManifest> licenseResponseCallback = new ResponseCallback<ResourceManifest>() {
            @Override
            public void onSuccess(ResourceManifest data, boolean isLocal) {
                // Requires the manifest to contain at least one item; only the URL of the first
                // item is fetched.
                ResourceManifest.ManifestItem licenseItem = data.items.get(0);
                HttpRequester<String> contentRequester = new HttpRequester<>(new LicenseFileSource());
                ResponseCallback<String> callback = new ResponseCallback<String>() {
                    private void deliverLicense(String content) {
                        listener.onLicense(content);
                    }

                    @Override
                    public void onSuccess(String data, boolean isLocal) {
                        // Success is posted to the main thread before the listener is called; the
                        // error path below is not.
                        ThreadUtils.runOnMainThread(()->deliverLicense(data));
                    }

                    @Override
                    public void onError(TaskResult error) {
                        listener.onError(error);
                    }
                };
                contentRequester.request(licenseItem.url, HttpMethod.GET, ResponseType.STR, false, null, callback);
            }

            @Override
            public void onError(TaskResult error) {
                listener.onError(error);
            }
        };
        licenseRequester.request(ApiManager.getDownloadItemsUrl(), HttpMethod.POST, ResponseType.STR, false, params.build(), licenseResponseCallback);
    }

    @Override
    public void run() {
        loadLicense();
    }

    /**
     * Caches the manifest response as JSON at freeFontLicense/response. The ETag flag passed to
     * read is not consulted.
     */
    public class LicenseResponseSource implements CacheStore<ResourceManifest> {
        @Override
        public File getFile() {
            return new File(StorageDirs.getBaseDir(), "freeFontLicense/response");
        }

        @Override
        public ResourceManifest read(File file, boolean isEtagMatched) {
            // Returns null when the path is missing or is a directory; otherwise the file is
            // parsed as a ResourceManifest.
            if (file.exists() && !file.isDirectory()) {
                return JsonUtils.readJsonFile(file, ResourceManifest.class);
            } else {
                return null;
            }
        }

        @Override
        public boolean canWrite() {
            return true;
        }
    }

    /**
     * Caches the raw license text at freeFontLicense/content.
     */
    public class LicenseFileSource implements CacheStore<String> {
        @Override
        public File getFile() {
            return new File(StorageDirs.getBaseDir(), "freeFontLicense/content");
        }

        @Override
        public String read(File file, boolean isEtagMatched) {
            // A missing file or a directory gives null. A read failure is printed and yields an
            // empty string instead, so the two cases stay distinguishable to the caller.
            if (file.exists() && !file.isDirectory()) {
                try {
                    return MiscUtil.readString(new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }
            return "";
        }

        @Override
        public boolean canWrite() {
            return true;
        }
    }
}
