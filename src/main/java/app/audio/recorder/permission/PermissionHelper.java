package app.audio.recorder.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for runtime permissions on behalf of a screen. What is granted already is answered at
 * once; the rest goes to the screen (BaseActivity is a PermissionListener), which makes the
 * system request and passes the result to the callback.
 */
public final class PermissionHelper {

    /** A screen that can run a permission request and report its result. */
    public interface PermissionListener {
        void requestRuntimePermissions(PermissionType[] types, PermissionCallback permissionCallback);
    }

    private PermissionHelper() {
    }

    /** The request code of a request: the first type's. */
    public static int requestCodeFor(PermissionType[] types) {
        return types.length == 0 ? 0 : types[0].getRequestCode();
    }

    public static boolean isGranted(Activity activity, PermissionType type) {
        boolean granted = true;
        for (String permission : type.getPermissions()) {
            granted &= Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * onGranted at once when every type is granted; otherwise the screen asks the user. A screen
     * that cannot ask gets onDenied(false).
     */
    public static void request(Activity activity, PermissionCallback callback, PermissionType... types) {
        boolean all = true;
        for (PermissionType type : types) {
            all &= isGranted(activity, type);
        }
        if (all) {
            callback.onGranted();
        } else if (activity instanceof PermissionListener) {
            ((PermissionListener) activity).requestRuntimePermissions(types, callback);
        } else {
            callback.onDenied(false);
        }
    }

    public static void requestPermission(Activity activity, PermissionCallback callback, PermissionType... types) {
        request(activity, callback, types);
    }

    /** A request that arrived with a notification or deep link intent. */
    public static void requestFromIntent(Activity activity, PermissionCallback callback, PermissionType type) {
        request(activity, callback, type);
    }
}
