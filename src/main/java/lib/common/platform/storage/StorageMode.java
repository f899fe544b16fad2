package lib.common.platform.storage;

import android.os.Build;

/**
 * Whether the app keeps its files under scoped storage (its own external files folder) rather
 * than in a folder of its own at the root of shared storage.
 */
public final class StorageMode {

    private StorageMode() {
    }

    /**
     * Android 10 (API 29) brought scoped storage; the app targets a later API and asks for no
     * legacy storage, so from there on the shared root folder is out of reach.
     */
    public static boolean isScoped() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
