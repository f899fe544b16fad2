/*
 * Shared executors, a main-thread check, and helpers that post work to the main thread or move it
 * off it.
 */
package app.image;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {
    /**
     * No core threads and a SynchronousQueue, so each task goes straight to an idle thread or to a
     * new one, with no queueing and no thread limit; idle threads exit after 20 s.
     */
    public static final ExecutorService cachedExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 20L, TimeUnit.SECONDS, new SynchronousQueue());
    /** The same pool, under the names other callers use. */
    public static final ExecutorService EXECUTOR = cachedExecutor;
    public static final ExecutorService cachedThreadPool = cachedExecutor;


    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    @NonNull
    public static ExecutorService newBoundedPool(int threads) {
        return newBoundedPoolWithTimeout(threads, 60);
    }

    @NonNull
    public static ExecutorService newBoundedPoolWithTimeout(int threads, long keepAliveSeconds) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue());
        if (keepAliveSeconds > 0) {
            // allowCoreThreadTimeOut throws IllegalArgumentException when the keep-alive is zero,
            // so it is set only for positive values; with 0 the threads stay alive.
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    public static void runOnMainThread(@NonNull Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs on a later pass of the
        // main loop, never inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runInBackground(@NonNull Runnable runnable) {
        if (isMainThread()) {
            cachedExecutor.submit(runnable);
        } else {
            runnable.run();
        }
    }
}
