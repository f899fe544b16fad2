/*
 * Mirrors the motion graphics folders bundled under the Effects/MotionGraphics asset path into the
 * local title directory from StorageDirs, and reports whether that copy is complete.
 * listMotionGraphics names the bundled folders, copyAssetDir copies one folder's files, and
 * copyAllAsync runs that copy for every folder on a new thread. allMotionGraphicsCopied and
 * isFolderComplete then check the result at folder and file level. Asset listing failures are
 * printed and handled as an empty or missing listing rather than thrown.
 */
package app.sticker.library;

import android.content.res.AssetManager;

import com.en.creative.video.editing.App;

import app.image.FileUtils;
import app.audio.recorder.IoUtils;
import app.image.ThreadUtils;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.res.drawable.StorageDirs;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MotionGraphicsAssets {
    /**
     * Every method of this logger forwards to Logs with this instance, so all output carries the
     * tag TitleHolder.
     */
    public static Logger2 titleLogger = new Logger2() {
        @Override
        public String formatTime(String format, long time) {
            return Logs.formatTime(this, format, time);
        }

        @Override
        public void info(String message) {
            Logs.info(this, message);
        }

        @Override
        public void info(String format, Object... args) {
            Logs.info(this, format, args);
        }

        @Override
        public void error(String message) {
            Logs.error(this, message);
        }

        @Override
        public String getTag() {
            return "TitleHolder";
        }

        @Override
        public void debug(String message) {
            Logs.debug(this, message);
        }

        @Override
        public void warn(String message, Throwable error) {
            Logs.warn(this, message, error);
        }

        @Override
        public void verbose(String format, Object... args) {
            Logs.verbose(this, format, args);
        }

        @Override
        public String format(String format, Object... args) {
            return Logs.format(this, format, args);
        }

        @Override
        public void debug(String format, Object... args) {
            Logs.debug(this, format, args);
        }

        @Override
        public void verbose(String message) {
            Logs.verbose(this, message);
        }

        @Override
        public void warn(String format, Object... args) {
            Logs.warn(this, format, args);
        }

        @Override
        public void error(String message, Throwable error) {
            Logs.error(this, message, error);
        }

        @Override
        public String formatDate(String format, Date date) {
            return Logs.formatDate(this, format, date);
        }
    };

    public interface OnDoneCallback {
        void onFinished();
    }

    /**
     * True only when the asset folder lists at least one entry; an IOException and an empty
     * listing both give false.
     */
    public static boolean hasAssetFolder(String folderName) {
        String path = "Effects/MotionGraphics" + File.separator + folderName;
        AssetManager assets = App.getAppContext().getAssets();
        String[] assetNames;
        try {
            assetNames = assets.list(path);
        } catch (IOException e) {
            e.printStackTrace();
            assetNames = null;
        }
        return assetNames != null && assetNames.length != 0;
    }

    /**
     * Checks only that a local entry exists with each bundled folder's name, not what it contains;
     * with no bundled folders it returns true.
     */
    public static boolean allMotionGraphicsCopied() {
        List<String> listMotionGraphics = listMotionGraphics();
        File motionGraphicsTitleDir = StorageDirs.getMotionGraphicsTitleDir();
        for (int i = 0; i < listMotionGraphics.size(); i++) {
            if (!new File(motionGraphicsTitleDir, listMotionGraphics.get(i)).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes when every name in the asset folder also appears in the local folder, and extra local
     * files are ignored. For example, assets a.png and b.json against a local folder holding only
     * a.png gives false. An empty or unlistable asset folder counts as complete, while an
     * unreadable local folder does not.
     */
    public static boolean isFolderComplete(File file) {
        String path = "Effects/MotionGraphics" + File.separator + file.getName();
        AssetManager assets = App.getAppContext().getAssets();
        String[] assetNames;
        try {
            assetNames = assets.list(path);
        } catch (IOException e) {
            e.printStackTrace();
            assetNames = null;
        }
        if (assetNames != null && assetNames.length != 0) {
            String[] fileNames = file.list();
            if (fileNames == null) {
                return false;
            }
            List<String> assetNameList = new ArrayList<>(Arrays.asList(assetNames));
            List<String> fileNameList = new ArrayList<>(Arrays.asList(fileNames));
            for (String name : assetNameList) {
                if (!fileNameList.contains(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies one level: each listed name is opened as a file and written into the target. Names
     * that already exist locally are skipped, so a rerun only fills gaps.
     */
    public static void copyAssetDir(String assetDir, File file) {
        String[] assetNames;
        AssetManager assets = App.getAppContext().getAssets();
        InputStream inputStream = null;
        try {
            assetNames = assets.list(assetDir);
        } catch (IOException e) {
            e.printStackTrace();
            assetNames = null;
        }
        // A failed listing returns before the target directory is created.
        if (assetNames == null) {
            return;
        }
        FileUtils.ensureDirectory(file);
        for (int i = 0; i < assetNames.length; i++) {
            String assetPath = assetDir + "/" + assetNames[i];
            File outFile = new File(file, assetNames[i]);
            if (!outFile.exists()) {
                try {
                    inputStream = assets.open(assetPath);
                    FileUtils.copyStreamToFile(inputStream, outFile);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closed after each attempt so that no entry's stream outlives its iteration.
                    IoUtils.closeQuietly(inputStream);
                }
            }
        }
    }

    /**
     * The asset folder is chosen by the local folder's name, so the two names must match for
     * anything to be copied.
     */
    public static void refreshFolder(File file) {
        if (file == null) {
            return;
        }
        FileUtils.ensureDirectory(file);
        copyAssetDir("Effects/MotionGraphics" + File.separator + file.getName(), file);
    }

    /**
     * Each call starts a fresh thread. onFinished is posted to the main thread after each folder,
     * so it runs once per folder, and it never runs when no folders are bundled.
     */
    public static void copyAllAsync(final OnDoneCallback onDoneCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> listMotionGraphics = MotionGraphicsAssets.listMotionGraphics();
                File motionGraphicsTitleDir = StorageDirs.getMotionGraphicsTitleDir();
                for (int i = 0; i < listMotionGraphics.size(); i++) {
                    String folderName = listMotionGraphics.get(i);
                    File file = new File(motionGraphicsTitleDir, folderName);
                    MotionGraphicsAssets.copyAssetDir("Effects/MotionGraphics/" + folderName, file);
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onDoneCallback.onFinished();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Every top-level asset name that does not contain .jpg is treated as a folder; for example,
     * Neon is kept and Neon.jpg is dropped. A failed listing yields an empty list.
     */
    public static List<String> listMotionGraphics() {
        String[] assetNames;
        ArrayList folders = new ArrayList();
        AssetManager assets = App.getAppContext().getAssets();
        try {
            assetNames = assets.list("Effects/MotionGraphics");
        } catch (IOException e) {
            e.printStackTrace();
            assetNames = null;
        }
        if (assetNames != null) {
            for (String name : assetNames) {
                if (!name.contains(".jpg")) {
                    folders.add(name);
                }
            }
        }
        return folders;
    }

    /**
     * Returns only the subdirectories of the local title directory; File.listFiles gives null if
     * that directory cannot be listed.
     */
    public static File[] listDirectories() {
        return StorageDirs.getMotionGraphicsTitleDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
    }
}
