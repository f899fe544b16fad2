package lib.common.platform.setup;

import android.app.Application;

import com.en.creative.video.editing.App;

import java.io.File;

/**
 * First storage step of the start: the app's root folder (App.getRootPath: the shared folder,
 * or with scoped storage the app's own external folder) exists before any helper writes under it.
 */
public final class PlatformSetup {

    private PlatformSetup() {
    }

    public static void init(Application app) {
        File root = new File(App.getRootPath());
        if (!root.isDirectory()) {
            root.mkdirs();
        }
    }
}
