package app.audio.recorder.permission;

import android.Manifest;
import android.os.Build;

/**
 * The runtime permissions the app asks for, each with its own request code. An enum, so it can
 * travel in an Intent (DeepLinkRouter.requestPermissionKey).
 */
public enum PermissionType {
    /** The user's videos and photos: media read access from Android 13, storage before. */
    STORAGE(1001),
    LOCATION(1002);

    private final int requestCode;

    PermissionType(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getPermission() {
        switch (this) {
            case LOCATION:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case STORAGE:
            default:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? Manifest.permission.READ_MEDIA_VIDEO
                        : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
    }

    /** Every permission the type needs: from Android 13, storage is the photos' as well as the videos'. */
    public String[] getPermissions() {
        return this == STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{getPermission(), Manifest.permission.READ_MEDIA_IMAGES}
                : new String[]{getPermission()};
    }
}
