package app.audio.recorder.permission;

/**
 * The answer to a permission request. neverAsk is true when the user has refused for good, so
 * only the system settings can grant it now.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied(boolean neverAsk);
}
