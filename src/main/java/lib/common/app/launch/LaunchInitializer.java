package lib.common.app.launch;

/**
 * Last step of App.onCreate, once preferences and config are in place.
 */
public final class LaunchInitializer {

    private LaunchInitializer() {
    }

    public static void init() {
    }
}
