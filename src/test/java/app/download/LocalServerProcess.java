package app.download;

import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: runs stubs/server/LocalServer.java in its own JVM on a free port, once for all
 * the tests (the app keeps its server addresses in static fields across test classes), and turns
 * the app's test-server switch on (testserver.config naming that address), so the app's requests
 * reach it.
 */
public final class LocalServerProcess implements AutoCloseable {

    public final String base;
    private final Process process;

    private LocalServerProcess(Process process, String base) {
        this.process = process;
        this.base = base;
    }

    private static LocalServerProcess running;

    /** The shared server, started on first use; the switch is written again for each test. */
    public static synchronized LocalServerProcess start() throws IOException {
        if (running == null || !running.process.isAlive()) {
            running = launch();
            Runtime.getRuntime().addShutdownHook(new Thread(running.process::destroy));
        }
        running.pointAppAtServer();
        resume(ApiManager.instance);
        resume(ApiManager.altInstance);
        return running;
    }

    /**
     * An ApiManager runs one request at a time and takes the next when the last one's completion
     * reaches the main looper. A completion posted to an earlier test's main looper is dropped when
     * Robolectric resets it, which would leave the shared manager busy for good: once its runner
     * thread is idle, it takes the next request as that completion would have.
     */
    private static void resume(ApiManager api) {
        try {
            Field executor = ApiManager.class.getDeclaredField("executor");
            Field state = ApiManager.class.getDeclaredField("state");
            Method runNext = ApiManager.class.getDeclaredMethod("runNext");
            executor.setAccessible(true);
            state.setAccessible(true);
            runNext.setAccessible(true);
            ((ExecutorService) executor.get(api)).submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            if ("BUSY".equals(((Enum<?>) state.get(api)).name())) {
                runNext.invoke(api);
            }
        } catch (ReflectiveOperationException | InterruptedException | java.util.concurrent.ExecutionException
                | java.util.concurrent.TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    private static LocalServerProcess launch() throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "stubs/server/LocalServer.java", "0", "stubs/server/data")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("LocalServer listening on ")) {
                return new LocalServerProcess(p, line.substring("LocalServer listening on ".length()).trim());
            }
        }
        p.destroy();
        throw new IOException("LocalServer did not start");
    }

    /**
     * Writes the test-server switch the app reads (ApiManager.isTestServer), in this test's
     * storage and where ApiManager first looked for it.
     */
    public void pointAppAtServer() throws IOException {
        for (File dir : new File[]{new File(Environment.getExternalStorageDirectory(), "vendor/acd"),
                new File(ApiManager.baseDir)}) {
            dir.mkdirs();
            try (FileWriter w = new FileWriter(new File(dir, "testserver.config"))) {
                w.write(base + "\n");
            }
        }
    }

    /**
     * Registers the device with this server as the app does on its first request (a fresh
     * ApiManager, since the shared one registers only once), and waits until the server's
     * answer has set the domains.
     */
    public void register() throws InterruptedException {
        if (ApiManager.getStatusUrl().startsWith(base)) {
            return;
        }
        new ApiManager(RuntimeEnvironment.getApplication()).fetchNoticeStatus();
        await(() -> ApiManager.getStatusUrl().startsWith(base) && !AppInfo.getConfigValue("pollMins").isEmpty());
    }

    /** Runs the main looper until done holds (then a little longer), or fails after thirty seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The task's own callback may come before ApiManager's runner finishes; let the runner's
        // completion reach the main looper, or the shared ApiManager stays busy for later tests.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The server outlives the test; it stops with the test JVM. */
    @Override
    public void close() {
    }
}
