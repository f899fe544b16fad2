/*
 * Queues network tasks and runs them one at a time on a single-thread executor, making sure device
 * registration has succeeded before any other task runs. enqueueTask adds to the deque and starts
 * runNext only when the manager is READY. Each finished task's callback calls runNext again until
 * the queue empties and the state returns to READY. Static helpers build service URLs from domain
 * fields that switch between production and test values; test mode comes from a config file on
 * external storage or a debug switch. The device id and FCM token live in one preferences store
 * shared by both instances.
 */
package app.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.google.firebase.iid.FirebaseInstanceId;

import app.core.NoticeTracker;
import d.c.a.e0.debug.DebugStore;
import app.cms.client.ConfigResponse;
import app.cms.client.DeviceRegistrationTask;
import app.cms.client.NetworkTask;
import app.cms.client.NoticeStatusResponse;
import app.cms.client.StatusTask;
import app.cms.client.TaskResult;
import app.flyer.fetch.FlyerLogger;
import app.store.web.WebStoreUrlHolder;
import app.audio.recorder.AppPreferences;
import app.prefs.PrefStore.StringPref;
import d.e.a.logging.Logger2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApiManager {

    private static final String TAG = "d";
    /**
     * Holds the device id and FCM token; being static, it is shared by instance and altInstance.
     */
    private static final PrefStore prefStore = new PrefStore();

    /**
     * The mere existence of this file turns on test mode in isTestServer; its first line may also
     * name a loopback server (see getTestServerUrl).
     */
    private static final String testServerConfigPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vendor/acd" + "/testserver.config";
    private static final String lineSeparator = System.getProperty("line.separator");
    public static final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vendor/acd";
    private static final String regIdPath = baseDir + "/regid.txt";
    private static String uriDomain = "https://app.vendor.example";
    private static String testUriDomain = "https://apptest.vendor.example";
    private static String audioServiceDomain = "https://dzpreview.vendor.example";
    private static String servicePath = "/service/Creative Video Editing%20Mobile%20for%20Android/1.0/Deluxe/Android/";
    private static String cmsServiceDomain = "https://genesis.vendor.example";
    private static String testCmsServiceDomain = "https://genesis-test.vendor.example";
    /**
     * Two independent managers, each with its own queue, executor, HTTP client and registration
     * state; getInstance and getAltInstance return them. App.getAppContext() is read when this
     * class is first loaded.
     */
    public static final ApiManager instance = new ApiManager(App.getAppContext());
    public static final ApiManager altInstance = new ApiManager(App.getAppContext());
    /**
     * Seeded from the clock and used only for the retry jitter in nextRetryDelay.
     */
    private final Random random = new Random(System.currentTimeMillis());
    /**
     * Set by a successful registration; while it is null, runNext routes every non-registration
     * task through initTask first.
     */
    ConfigResponse initConfig;
    /**
     * Cleared to null once registration succeeds, so later retryInit calls pass null to
     * enqueueTask, which ignores it.
     */
    DeviceRegistrationTask initTask;
    /**
     * FIFO queue of pending tasks; addFirst is used to put a task back at the head so it runs
     * next.
     */
    private final Deque<NetworkTask> taskQueue = new LinkedBlockingDeque<>();
    /**
     * BUSY from the enqueue that starts a run until runNext finds the queue empty; read and
     * written only inside synchronized methods.
     */
    private State state = State.READY;
    private static Logger2 logger = new Logger2() {
    };
    private final ArrayList<ChangeListener> listeners = new ArrayList<>();
    private final NoticeTracker noticeTracker = new NoticeTracker(this);
    /**
     * Advances the queue after each task: results and errors both call runNext, while a cancel
     * only logs.
     */
    private final TaskRunner.TaskCallback taskCallback = new TaskRunner.TaskCallback() {
        @Override
        public void onCancel(Void res) {
            Log.d(ApiManager.TAG, "cancel");
        }

        @Override
        public void onResult(Void res) {
            Log.i(ApiManager.TAG, "runNext");
            runNext();
        }

        @Override
        public void onError(Exception exception) {
            Log.e(ApiManager.TAG, "runNext");
            runNext();
        }
    };
    /**
     * Handed to callers through getHttpClient; the user agent string is fixed.
     */
    private final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android UserAgent");
    /**
     * With a single worker thread, work submitted by runNext runs serially.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Non-null while a notice-status request is queued or running; fetchNoticeStatus checks it to
     * avoid starting a second one.
     */
    StatusTask statusTask = null;

    public static class PrefStore extends AppPreferences {
        private final StringPref deviceId = new StringPref("KEY_DEVICE_ID");
        private final StringPref fcmToken = new StringPref("KEY_FCM_TOKEN");

        private PrefStore() {
        }
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Picks the CMS domain for the current mode and appends the fixed service path; a null domain,
     * possible only if setCmsServiceDomain was given null, falls back to the test CMS domain.
     */
    public static String getServiceUrl() {
        String domain = isTestServer() ? testCmsServiceDomain : cmsServiceDomain;
        if (domain == null)
            domain = testCmsServiceDomain;
        return domain + servicePath;
    }

    /**
     * Init and download-items URLs pick testUriDomain directly in test mode; the other V2 URLs
     * rely on uriDomain, which setDomain sets to the test or production value when it is called.
     */
    public static String getInitUrl() {
        if (isTestServer())
            return testUriDomain + "/service/V2/init";
        return uriDomain + "/service/V2/init";
    }

    public static String getStatusUrl() {
        return uriDomain + "/service/V2/getStatus";
    }

    public static String getNoticesUrl() {
        return uriDomain + "/service/V2/getNotices";
    }

    public static String getDownloadItemsUrl() {
        if (isTestServer())
            return testUriDomain + "/service/V2/getDownloadItems";
        return uriDomain + "/service/V2/getDownloadItems";
    }

    public static String getTemplatesUrl() {
        return uriDomain + "/service/V2/getTemplates";
    }

    public static String getEffectTreeUrl() {
        return uriDomain + "/service/V2/effect/getTree";
    }

    public static String getGoogleSubscriptionStatusUrl() {
        return uriDomain + "/service/google/googleSubscriptionsStatusGet";
    }

    public static String getTemplateByIdsUrl() {
        return uriDomain + "/service/V2/getTemplateByIdsWithAPP";
    }

    public static String getMakeupItemsByGuidsUrl() {
        return uriDomain + "/service/V2/getMakeupItemByGuids";
    }

    public static String getMakeupItemListUrl() {
        return uriDomain + "/service/V2/getMakeupItemList";
    }

    /**
     * The ad domains come from the values AppInfo.saveServerConfig stored from the registration
     * response, so the result depends on registration having completed at least once.
     */
    public static String getAdUnitContentUrl() {
        String adDomain = AppInfo.getConfigValue("adDomain");
        String adTestbedDomain = AppInfo.getConfigValue("adTestbedDomain");
        String domain = adDomain;
        if (isTestServer()) {
            domain = adTestbedDomain;
        }
        return domain + "/service/V1/getADUnitContent";
    }

    public static String getMakeupItemDownloadCountUrl() {
        return uriDomain + "/service/V2/makeupItemDownloadCount";
    }

    /**
     * Returns false when the system service is not a ConnectivityManager or there is no active
     * network; otherwise it reflects NetworkInfo.isConnected.
     */
    public static boolean isNetworkConnected() {
        boolean connected = false;
        Object object = App.getApplicationInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (object instanceof ConnectivityManager) {
            object = ((ConnectivityManager)object).getActiveNetworkInfo();
            connected = false;
            if (object != null) {
                connected = ((NetworkInfo)object).isConnected();
            }
        }
        return connected;
    }

    /**
     * The mode is sampled at call time, so a later switch of test mode leaves uriDomain unchanged
     * until setDomain is called again; the audio and CMS setters below behave the same way.
     */
    public static void setDomain(String strProduction, String strTest) {
        boolean isTestServer = isTestServer();
        if (isTestServer) {
            uriDomain = strTest;
        } else {
            uriDomain = strProduction;
        }

        Log.i(TAG, "sUriDomain: " + uriDomain);
    }

    public static void setAudioServiceDomain(String strProduction, String strTest) {
        if (isTestServer()) {
            audioServiceDomain = strTest;
        } else {
            audioServiceDomain = strProduction;
        }

        Log.i(TAG, "sUriAudioServiceDomain: " + audioServiceDomain);
    }

    public static String getMusicQueryUrl() {
        return audioServiceDomain + "/api/ap/pdra/musicQuery.do";
    }

    public static void setCmsServiceDomain(String strProduction, String strTest) {
        boolean isTestServer = isTestServer();
        if (isTestServer) {
            cmsServiceDomain = strTest;
        } else {
            cmsServiceDomain = strProduction;
        }

        Log.i(TAG, "sUriCmsServiceDomain: " + cmsServiceDomain);
    }

    // The test server is used when the config file exists or the debug switch is on.
    public static boolean isTestServer() {
        boolean testServer;
        // The config file is read on every call, so each check may overwrite testUriDomain,
        // testCmsServiceDomain and audioServiceDomain.
        readTestServerConfig();
        if (new File(testServerConfigPath).exists() || (new DebugStore()).getTestServer().getValue()) {
            testServer = true;
        } else {
            testServer = false;
        }
        if (testServer) {
            logger.logInfo("Server is : Test");
        } else {
            logger.logInfo("Server is : Production");
        }
        return testServer;
    }

    /**
     * The config file may name the test server on its first line (for example
     * "http://127.0.0.1:8765", the local stand-in server); that address then serves as the test
     * app, CMS and audio server.
     */
    private static void readTestServerConfig() {
        String url = getTestServerUrl();
        if (url != null) {
            testUriDomain = url;
            testCmsServiceDomain = url;
            audioServiceDomain = url;
        }
    }

    /** The local loopback address on the config file's first line, or null when there is none. */
    public static String getTestServerUrl() {
        File config = new File(testServerConfigPath);
        if (!config.isFile()) {
            return null;
        }
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(config))) {
            String line = in.readLine();
            // Only the trimmed first line is tested, and it must be exactly a scheme, a loopback
            // host and an optional port; a trailing slash, a path or a read error all give null.
            return line != null && line.trim().matches("https?://(127\\.0\\.0\\.1|localhost)(:\\d+)?") ? line.trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** url on the test server named by the config file, else url as it is. */
    public static String toTestServer(String url) {
        String server = getTestServerUrl();
        // The regex replaces scheme, host and port up to the first slash and keeps path and query;
        // for example a URL with path /service/V2/init keeps that path but takes the config file's
        // host and port.
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Returns 1000 to 1999 ms, since nextInt(1000) yields 0 to 999.
     */
    private int nextRetryDelay() {
        return 1000 + this.random.nextInt(1000);
    }

    public enum ResultCode {
        OK, ERROR;
    }

    public interface ChangeListener {
        void onChanged();
    }

    private enum State {
        READY, BUSY;
    }

    // Runs the next queued task; tasks other than the init task wait for initialization first.
    private synchronized void runNext() {
        int size = this.taskQueue.size();
        Log.i(TAG, "[runNext]  size: " + size);
        // An empty queue ends the run: state returns to READY so the next enqueueTask starts
        // runNext again.
        if (size <= 0) {
            this.state = State.READY;
            return;
        }
        // The size check above keeps remove() from throwing on an empty deque.
        final NetworkTask task = this.taskQueue.remove();
        Log.i(TAG, "[runNext]  first: " + task);
        // Once registered, every task runs directly; a registration task also runs directly, so a
        // retry queued at the head is not wrapped in another init run.
        if (this.initConfig != null) {
            new TaskRunner(task, this.taskCallback).executeOnExecutor(this.executor, new Void[0]);
        } else if (task instanceof DeviceRegistrationTask) {
            new TaskRunner(task, this.taskCallback).executeOnExecutor(this.executor, new Void[0]);
        } else {
            Log.i(TAG, "[runNext] not initialized, run asyncInitTask");
            // The deferred task is held here while initTask runs; on success it goes back to the
            // queue head so it runs first, and on failure it receives the error through
            // handleError before the queue moves on.
            new TaskRunner(this.initTask, new TaskRunner.TaskCallback() {
                @Override
                public void onCancel(Void res) {
                    Log.e(ApiManager.TAG, "[runNext]  Not expected code path, asyncInitTask can't be cancelled");
                    ApiManager.this.taskCallback.onCancel(res);
                }

                @Override
                public void onResult(Void res) {
                    if (ApiManager.this.initConfig != null) {
                        ApiManager.this.taskQueue.addFirst(task);
                        ApiManager.this.taskCallback.onResult(res);
                        return;
                    }
                    // Registration ended without a config, so the deferred task fails instead of
                    // waiting for further retries.
                    Exception exception = new Exception("NetworkManager can't initialize.");
                    task.handleError(new TaskResult(null, exception));
                    ApiManager.this.taskCallback.onError(exception);
                }

                @Override
                public void onError(Exception exception) {
                    task.handleError(new TaskResult(null, exception));
                    ApiManager.this.taskCallback.onError(exception);
                }
            }).executeOnExecutor(this.executor, new Void[0]);
        }
    }

    /**
     * Only builds the registration task and its callback; registration itself starts later,
     * through runNext or retryInit.
     */
    public ApiManager(Context context) {
        this.initTask = new DeviceRegistrationTask(context, this, new DeviceRegistrationTask.DeviceRegistrationCallback() {
            // Allows three retries after the first failure, so at most four registration attempts
            // over the life of this task: retryCount goes 3, 2, 1, 0 and the fourth failure stops.
            private int retryCount = 3;

            @Override
            public void onResult(ConfigResponse response) {
                Log.d(ApiManager.TAG, "InitTask complete");
                ApiManager.this.initConfig = response;
                // Clearing initTask marks registration as done for good; retryInit then has
                // nothing to enqueue.
                ApiManager.this.initTask = null;
                // The saved config feeds AppInfo.getConfigValue, for example the ad domains read
                // by getAdUnitContentUrl.
                WebStoreUrlHolder.setDomains(response.getAmazonCdnDomain(), response.getAppStoreDomain(), response.getAppStoreTestbedDomain());
                AppInfo.saveServerConfig(response);
                new FlyerLogger().startFetch();
            }

            @Override
            public void onError(TaskResult result) {
                Log.e(ApiManager.TAG, "InitTask error: " + result);
                ApiManager.this.initConfig = null;
                if (this.retryCount <= 0) {
                    Log.e(ApiManager.TAG, "mInitTask retryCount <= 0");
                    return;
                }
                Log.e(ApiManager.TAG, "InitTask init again: " + this.retryCount);
                this.retryCount--;
                // Putting initTask at the head means the next runNext runs it directly, as a
                // DeviceRegistrationTask, ahead of any other queued task.
                ApiManager.this.taskQueue.addFirst(ApiManager.this.initTask);

                try {
                    // The 1 to 2 second delay blocks whichever thread delivers this callback
                    // before the retry can start.
                    int retryDelay = ApiManager.this.nextRetryDelay();
                    Log.e(ApiManager.TAG, "InitTask sleep: " + retryDelay);
                    Thread.sleep((long)retryDelay);
                } catch (InterruptedException interruptedException) {
                    Log.e(ApiManager.TAG, "InitTask InterruptedException: ", interruptedException);
                }
            }
        });
    }


    public AndroidHttpClient getHttpClient() {
        return this.httpClient;
    }

    public String fetchFcmToken() {
        return getFcmToken();
    }

    /**
     * Has effect only while registration has not succeeded; afterwards initTask is null and
     * nothing is queued.
     */
    public void retryInit() {
        enqueueTask(initTask);
    }

    /**
     * A null task is dropped. Other tasks are always queued, but runNext is started only from
     * READY; while BUSY, the running chain picks the new task up.
     */
    public synchronized void enqueueTask(NetworkTask task) {
        if (task == null) {
            Log.i(ApiManager.TAG, "[add] null task");
            return;
        }
        Log.i(ApiManager.TAG, "[add] task: " + task);
        taskQueue.add(task);

        if (state == State.BUSY) {
            Log.i(ApiManager.TAG, "[add] State.BUSY");
        } else {
            state = State.BUSY;
            Log.i(ApiManager.TAG, "[add] runNext");
            runNext();
        }
    }

    // On the test server, stores the token and the device id in a file on external storage.
    private static void writeRegFile(String token) {
        // Outside test mode nothing is written to external storage.
        if (!isTestServer()) {
            return;
        }
        File createRegFile = new File(regIdPath);
        // Deleting first leaves the file holding only the latest token and device id.
        createRegFile.delete();
        File parentFile = createRegFile.getParentFile();
        if (parentFile.exists() || parentFile.mkdirs()) {
            BufferedWriter bw = null;
            try {
                createRegFile.createNewFile();
                bw = new BufferedWriter(new FileWriter(createRegFile));
                bw.write(token);
                String deviceId = getDeviceId();
                // The file layout is the token, a blank line, then the device id.
                bw.write(lineSeparator);
                bw.write(lineSeparator);
                bw.write(deviceId);
            } catch (IOException e) {
                Log.e(TAG, "[createRegFile]  exception: ", e);
            } finally {
                if (bw != null) {
                    try {
                        bw.flush();
                    } catch (IOException e) {
                        Log.e(TAG, "[createRegFile] bw.flush() exception: ", e);
                    }

                    try {
                        bw.close();
                    } catch (IOException e) {
                        Log.e(TAG, "[createRegFile] bw.close() exception: ", e);
                    }
                }
            }
        }
    }

    /**
     * The server-unavailable message is chosen only when the device is connected and the exception
     * is an UnknownHostException; a null exception, any other exception or no connection gives the
     * network-unavailable message.
     */
    public static String getNetworkErrorMessage(Exception exception) {
        if (isNetworkConnected()) {
            if (exception == null || (!(exception instanceof UnknownHostException))) {
                return App.getApplicationInstance().getResources().getString(R.string.network_not_available);
            }
            return App.getApplicationInstance().getResources().getString(R.string.network_server_not_available);
        }
        return App.getApplicationInstance().getResources().getString(R.string.network_not_available);
    }

    /**
     * Adds four fixed pairs (platform, product, version, version type) to the caller's list
     * without checking for duplicates, so calling twice repeats them.
     */
    public static void addCommonParams(List<? super BasicNameValuePair> list) {
        list.add(new BasicNameValuePair("platform", "Android"));
        list.add(new BasicNameValuePair("product", "Creative Video Editing Mobile for Android"));
        list.add(new BasicNameValuePair("version", "1.0"));
        list.add(new BasicNameValuePair("versiontype", "Deluxe"));
    }

    /**
     * Generates a random UUID on first use and stores it, so later calls return the same id as
     * long as the stored value is kept.
     */
    public static String getDeviceId() {
        if (TextUtils.isEmpty(prefStore.deviceId.getValue())) {
            prefStore.deviceId.setValue(UUID.randomUUID().toString());
        }
        return prefStore.deviceId.getValue();
    }

    /**
     * Duplicates are ignored, so each listener is notified at most once per notifyListeners call.
     */
    public synchronized void addListener(ChangeListener changeListener) {
        if (!this.listeners.contains(changeListener)) {
            this.listeners.add(changeListener);
        }

    }

    public synchronized void removeListener(ChangeListener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    public void setFcmToken(String token) {
        prefStore.fcmToken.setValue(token);
    }

    /**
     * In test mode the stored token is written to the reg file before any new one is fetched; an
     * empty stored token is replaced by the one from FirebaseInstanceId, which is stored and
     * returned as is.
     */
    public static String getFcmToken() {
        writeRegFile(prefStore.fcmToken.getValue());
        if (TextUtils.isEmpty(prefStore.fcmToken.getValue())) {
            String token = FirebaseInstanceId.getInstance().getToken();
            prefStore.fcmToken.setValue(token);
            return token;
        }
        return prefStore.fcmToken.getValue();
    }

    /**
     * Listeners run on the caller's thread while this object's lock is held.
     */
    public synchronized void notifyListeners() {
        Iterator<ChangeListener> iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ChangeListener listener = iterator.next();
            listener.onChanged();
        }
    }

    /**
     * At most one status request is pending per manager; the field is cleared on result or error,
     * so a later call can start another.
     */
    public synchronized void fetchNoticeStatus() {
        if (this.statusTask != null) {
            return;
        } else {
            this.statusTask = new StatusTask(App.getAppContext(), this, new StatusTask.StatusCallback() {
                @Override
                public void onResult(NoticeStatusResponse response) {
                    ApiManager.this.noticeTracker.onNoticeUpdate(response);
                    ApiManager.this.statusTask = null;
                }

                @Override
                public void onError(TaskResult result) {
                    ApiManager.this.statusTask = null;
                }
            });
            this.enqueueTask(this.statusTask);
        }
    }

    public static ApiManager getInstance() {
        return instance;
    }

    public static ApiManager getAltInstance() {
        return altInstance;
    }

    public NoticeTracker getNoticeTracker() {
        return this.noticeTracker;
    }
}
