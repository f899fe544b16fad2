package lib.common.app;

import androidx.core.content.ContextCompat;

import com.en.creative.video.editing.App;

import java.io.File;

/**
 * The app's root folder under scoped storage: its own folder on the primary external storage.
 * Unlike StorageDirs.getFilesBaseDir this does not fall back to internal storage; it returns null
 * while that storage is not mounted, which App.getScopedRootPath waits out.
 */
public final class Folders {

    private Folders() {
    }

    public static File getRootFolder() {
        File[] dirs = ContextCompat.getExternalFilesDirs(App.getAppContext(), null);
        return dirs.length > 0 ? dirs[0] : null;
    }
}
