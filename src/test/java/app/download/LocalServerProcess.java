package app.download;

import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: runs stubs/server/LocalServer.java in its own JVM on a free port and turns the
 * app's test-server switch on (testserver.config naming that address), so the app's requests
 * reach it.
 */
public final class LocalServerProcess implements AutoCloseable {

    public final String base;
    private final Process process;

    private LocalServerProcess(Process process, String base) {
        this.process = process;
        this.base = base;
    }

    public static LocalServerProcess start() throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "stubs/server/LocalServer.java", "0", "stubs/server/data")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = out.readLine()) != null) {
            if (line.startsWith("LocalServer listening on ")) {
                LocalServerProcess server = new LocalServerProcess(p, line.substring("LocalServer listening on ".length()).trim());
                server.pointAppAtServer();
                return server;
            }
        }
        p.destroy();
        throw new IOException("LocalServer did not start");
    }

    /** Writes the test-server switch the app reads (ApiManager.isTestServer). */
    public void pointAppAtServer() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "vendor/acd");
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, "testserver.config"))) {
            w.write(base + "\n");
        }
    }

    /** Runs the main looper until done holds, or fails after ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
