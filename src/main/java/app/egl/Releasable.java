package app.egl;

import android.annotation.TargetApi;

/**
 * AutoCloseable exists on Android only from API 19.
 */
@TargetApi(19)
public interface Releasable extends AutoCloseable {
    /**
     * Redeclared without a checked exception so try-with-resources needs no catch.
     */
    @Override
    void close();
}
