package app.video.editor.core;

import com.en.creative.video.editing.App;

import java.io.File;

import app.res.drawable.StorageDirs;

/**
 * Work that waits for storage access. Once the launcher has it, the app's storage folder is made,
 * so the project, video and download folders under it can be written.
 */
public final class StorageTasks {

    private StorageTasks() {
    }

    public static void onStorageGranted() {
        StorageDirs.ensureDir(new File(App.getStoragePath()));
    }
}
