/*
 * Finds and creates the folders where the app stores its data. getBaseDir returns either the
 * shared external "Creative Video Editing" folder or, when App.useCustomStorage is set, the
 * app-specific files folder. Most getters add a subfolder to that base and pass it to ensureDir,
 * which replaces a plain file of the same name with a directory. For folders flagged as holding
 * media, ensureDir also calls FileUtils.createNoMediaFile. Every getter reads the flag on each
 * call, so flipping it changes the paths returned from the next call on.
 */
package app.res.drawable;

import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.en.creative.video.editing.App;

import app.audio.clip.SoundLibrary;
import app.audio.recorder.FileUtils;
import app.movie.controller.AspectRatio;

import java.io.File;

public final class StorageDirs {

    /**
     * Uses the app's own files dir when custom storage is on, the shared external folder otherwise.
     */
    public static File getBaseDir() {
        if (!App.useCustomStorage) {
            return new File(Environment.getExternalStorageDirectory(), "Creative Video Editing");
        }
        return getFilesBaseDir();
    }

    public static File getExternalBaseDir() {
        // Always returns the shared folder, whatever useCustomStorage is set to.
        return new File(Environment.getExternalStorageDirectory(), "Creative Video Editing");
    }

    public static File getFilesBaseDir() {
        // Uses the first entry, the primary external files folder. When that entry is null, it
        // falls back to the internal files folder.
        File[] files = ContextCompat.getExternalFilesDirs(App.getAppContext(), null);
        if (files.length > 0 && files[0] == null) {
            return App.getAppContext().getFilesDir();
        } else {
            return files[0];
        }
    }

    public static File getProjectsDir() {
        // With custom storage off, projects sit under the shared base. With it on, they go through
        // getInternalProjectsDir, under the same files base that getBaseDir resolves to.
        if (!App.useCustomStorage) {
            File dir = new File(getBaseDir(), "projects");
            ensureDir(dir, false);
            return dir;
        }

        return getInternalProjectsDir();
    }

    public static File getInternalProjectsDir() {
        File dir = new File(getFilesBaseDir(), "projects");
        ensureDir(dir, false);
        return dir;
    }

    public static File getSampleProjectDir() {
        File dir = new File(getBaseDir(), "CmsSampleProject");
        // Passing true makes ensureDir call createNoMediaFile on every call, not only when the
        // folder is first made.
        ensureDir(dir, true);
        return dir;
    }

    public static File getDeepLinkSampleDir() {
        File dir = new File(getBaseDir(), "deeplink_sample_project");
        ensureDir(dir, true);
        return dir;
    }

    public static File getInstaFillPatternListDir() {
        File dir = new File(getBaseDir(), "instaFillPatternList");
        ensureDir(dir, true);
        return dir;
    }

    public static File getInstaFillDefaultPatternDir() {
        File dir = new File(getBaseDir(), "instaFillDefaultPattern");
        ensureDir(dir, true);
        return dir;
    }

    public static File getMotionGraphicTitleDir() {
        File dir = new File(getBaseDir(), "CmsMotionGraphicTitle");
        ensureDir(dir, true);
        return dir;
    }

    public static File getMotionGraphicsTitleDir() {
        File dir = new File(getBaseDir(), "motionGraphicsTitle");
        ensureDir(dir, true);
        return dir;
    }

    public static File getFontsDir() {
        File dir = new File(getBaseDir(), "fonts");
        ensureDir(dir, false);
        return dir;
    }

    public static File getColorPresetDir() {
        File dir = new File(getBaseDir(), "color_preset");
        ensureDir(dir, false);
        return dir;
    }

    /**
     * Any name is resolved under the base and treated as a media folder; a name containing
     * separators creates nested folders through mkdirs.
     */
    public static File getDir(String name) {
        File dir = new File(getBaseDir(), name);
        ensureDir(dir, true);
        return dir;
    }

    public static File getWebStoreDir(String name) {
        // Gives a folder of name under a "web_store" folder in the base, created without the media
        // step.
        File dir = new File(getBaseDir().getAbsolutePath() + File.separator + "web_store", name);
        ensureDir(dir, false);
        return dir;
    }

    /**
     * Create a directory if not created.
     */
    public static void ensureDir(File dir, boolean hasMedia) {
        // A plain file at the folder's path is deleted first, so that mkdirs can create the
        // directory. The results of delete and mkdirs are not checked, so callers get the File
        // back either way.
        if (dir.exists() && !dir.isDirectory()) {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (hasMedia) {
            FileUtils.createNoMediaFile(dir);
        }
    }

    private static final String STICKER_SIMPLE_RATIO_1_1 = "stickers_1_1";
    private static final String STICKER_SIMPLE_RATIO_9_16 = "stickers_9_16";
    private static final String STICKER_SIMPLE_RATIO = "stickers";

    public static String getStickerDir(AspectRatio aspectRatio) {
        // Returns a folder name, not a path. Equal sides give "stickers_1_1", taller than wide
        // gives "stickers_9_16", and wider gives "stickers". For example, 1080 by 1920 gives
        // "stickers_9_16".
        if (aspectRatio.width == aspectRatio.height) {
            return STICKER_SIMPLE_RATIO_1_1;
        } else if (aspectRatio.width < aspectRatio.height) {
            return STICKER_SIMPLE_RATIO_9_16;
        }
        return STICKER_SIMPLE_RATIO;
    }

    public static File getDirectorZoneDir(SoundLibrary.SoundType type) {
        String DirectorZoneDirectoryName;
        // Only DZ maps to "DirectorZone"; every other sound type shares "DirectorZoneBGM".
        switch (type) {
            case DZ:
                DirectorZoneDirectoryName = "DirectorZone";
                break;
            default:
                DirectorZoneDirectoryName = "DirectorZoneBGM";
                break;
        }
        File dir = new File(getBaseDir(), DirectorZoneDirectoryName);
        ensureDir(dir, true);
        return dir;
    }

    public static String getGettyImagesPath(int type) {
        String[] folderName = {"GettyImages/video", "GettyImages/image", "GettyImages/audio"};
        // Clamps type into 0..2, so -1 gives the video folder and 5 gives the audio folder. The
        // path is built on App.getStoragePath, not on getBaseDir, and no folder is created.
        type = Math.max(0, Math.min(type, folderName.length - 1));
        return App.getStoragePath() + File.separator + folderName[type];
    }

    public static String getShutterstockPath(int type) {
        String[] folderName = {"Shutterstock/video", "Shutterstock/image", "Shutterstock/audio"};
        // Uses the same clamping as the Getty Images path: 0 is video, 1 is image, and anything 2
        // or above is audio.
        type = Math.max(0, Math.min(type, folderName.length - 1));
        return App.getStoragePath() + File.separator + folderName[type];
    }

    /*
     * Folders under the names other screens ask for them by.
     */
    public static File getFontDirectory() {
        // Returns the same folder as getFontsDir, created without the media step.
        return getFontsDir();
    }

    /** The shared Pictures folder, where camera captures go. */
    public static File getPicturesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /** Stock downloads of a type (0 video, 1 image, 2 audio): Shutterstock first, ... */
    public static String getPrimaryDownloadDir(int type) {
        // Inherits the 0..2 clamp from getShutterstockPath, so an out-of-range type still yields a
        // valid folder.
        return getShutterstockPath(type);
    }

    /** ... then Getty Images. */
    public static String getSecondaryDownloadDir(int type) {
        return getGettyImagesPath(type);
    }

    /** A folder that holds no media of its own. */
    public static void ensureDir(File dir) {
        // Shorthand for ensureDir with hasMedia set to false.
        ensureDir(dir, false);
    }
}
