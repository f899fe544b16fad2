package lib.common.app.startup;

/**
 * Start-up work that follows the remote config defaults in App.onCreate.
 */
public final class StartupInitializer {

    private StartupInitializer() {
    }

    public static void init() {
    }
}
