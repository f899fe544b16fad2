/*
 * An AutoCloseable whose close declares no checked exception.
 */
package app.egl;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
public interface Releasable extends AutoCloseable {
    @Override
    void close();
}
