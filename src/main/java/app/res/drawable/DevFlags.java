package app.res.drawable;

import d.c.a.e0.debug.DebugStore;

import java.io.File;

public final class DevFlags {

    /**
     * Both paths are fixed once at class load, so a later change to App.useCustomStorage does not
     * move them.
     */
    public static final File internalUserDir = new File(StorageDirs.getBaseDir(), "Morgan");
    public static final File devDir = new File(StorageDirs.getBaseDir(), "dev");

    /**
     * True while {@link DevFlags#devDir} exists.
     */
    public static boolean isDevMode() {
        // Checked on every call, so creating or deleting the folder switches the mode at runtime.
        return devDir.exists();
    }

    /**
     * True while {@link DevFlags#internalUserDir} exists or the debug setting is on.
     */
    public static boolean isInternalUser() {
        return internalUserDir.exists() || new DebugStore().getRdFeature().isEnabled();
    }

    /** Same as isDevMode: developer extras show while the dev folder exists. */
    public static boolean isEnabled() {
        return isDevMode();
    }
}
