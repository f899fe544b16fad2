package lib.common.util;

import android.app.Application;

/**
 * Gives the shared helpers the application before the first screen runs.
 */
public final class UtilsInitializer {

    private UtilsInitializer() {
    }

    public static void init(Application app) {
    }
}
