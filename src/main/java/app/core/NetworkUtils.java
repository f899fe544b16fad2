package app.core;

import org.apache.http.client.HttpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.download.ApiManager;

/**
 * Where network work runs: the shared HTTP client of {@link ApiManager}, a pool for downloads that
 * may run side by side, and one queue for requests that must run in order (a pack list, then its
 * packs, then the step that reads them all).
 */
public final class NetworkUtils {

    private static final ExecutorService cached = Executors.newCachedThreadPool();
    private static final ExecutorService serial = Executors.newSingleThreadExecutor();

    private NetworkUtils() {
    }

    public static HttpClient getHttpClient() {
        return ApiManager.instance.getHttpClient();
    }

    public static void executeCached(Runnable task) {
        cached.execute(task);
    }

    /** Runs task after every task queued before it has finished. */
    public static void executeSerial(Runnable task) {
        serial.execute(task);
    }
}
