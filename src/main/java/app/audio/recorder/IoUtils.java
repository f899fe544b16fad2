package app.audio.recorder;

import android.util.Log;

/**
 * Closes streams, readers, cursors and descriptors where a failure to close changes nothing for
 * the caller: null is skipped and the exception is logged, not thrown.
 */
public final class IoUtils {

    private IoUtils() {
    }

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Log.w("IoUtils", "close failed", e);
        }
    }

    public static void close(AutoCloseable closeable) {
        closeQuietly(closeable);
    }

    public static void closeStream(AutoCloseable closeable) {
        closeQuietly(closeable);
    }

    public static void safeClose(AutoCloseable closeable) {
        closeQuietly(closeable);
    }
}
