package app.core.media;

/**
 * Loads the native media library (libclmedia: the software scaler) once per process, before the
 * first class that binds to it is initialised.
 */
public final class NativeLibraries {
    private static boolean loaded;

    private NativeLibraries() {
    }

    public static synchronized void load() {
        if (!loaded) {
            System.loadLibrary("clmedia");
            loaded = true;
        }
    }
}
