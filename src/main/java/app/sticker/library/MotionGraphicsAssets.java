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

/**
 * Copies motion-graphics title folders from the APK assets under "Effects/MotionGraphics" into the
 * title directory on storage, and checks whether that copy is complete.
 */
public class MotionGraphicsAssets {
    /**
     * Forwards every call to Logs with the fixed tag "TitleHolder".
     */
    public static Logger2 titleLogger = new Logger2() {
        @Override
        public String formatTime(String str, long j) {
            return Logs.formatTime(this, str, j);
        }

        @Override
        public void info(String str) {
            Logs.info(this, str);
        }

        @Override
        public void info(String str, Object... objArr) {
            Logs.info(this, str, objArr);
        }

        @Override
        public void error(String str) {
            Logs.error(this, str);
        }

        @Override
        public String getTag() {
            return "TitleHolder";
        }

        @Override
        public void debug(String str) {
            Logs.debug(this, str);
        }

        @Override
        public void warn(String str, Throwable th) {
            Logs.warn(this, str, th);
        }

        @Override
        public void verbose(String str, Object... objArr) {
            Logs.verbose(this, str, objArr);
        }

        @Override
        public String format(String str, Object... objArr) {
            return Logs.format(this, str, objArr);
        }

        @Override
        public void debug(String str, Object... objArr) {
            Logs.debug(this, str, objArr);
        }

        @Override
        public void verbose(String str) {
            Logs.verbose(this, str);
        }

        @Override
        public void warn(String str, Object... objArr) {
            Logs.warn(this, str, objArr);
        }

        @Override
        public void error(String str, Throwable th) {
            Logs.error(this, str, th);
        }

        @Override
        public String formatDate(String str, Date date) {
            return Logs.formatDate(this, str, date);
        }
    };

    public interface OnDoneCallback {
        void onFinished();
    }

    /**
     * True only when the asset folder exists and has at least one entry. A listing failure counts
     * as absent.
     */
    public static boolean hasAssetFolder(String str) {
        String path = "Effects/MotionGraphics" + File.separator + str;
        AssetManager assets = App.getAppContext().getAssets();
        String[] strArr;
        try {
            strArr = assets.list(path);
        } catch (IOException e) {
            e.printStackTrace();
            strArr = null;
        }
        return strArr != null && strArr.length != 0;
    }

    /**
     * Checks only that a same-named entry exists for each asset folder, not its contents. With no
     * asset folders this returns true.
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
     * Compares by file name only, and extra local files are ignored. A missing or empty asset
     * folder gives true, while an unreadable local folder (list() returns null) gives false.
     */
    public static boolean isFolderComplete(File file) {
        String path = "Effects/MotionGraphics" + File.separator + file.getName();
        AssetManager assets = App.getAppContext().getAssets();
        String[] strArr;
        try {
            strArr = assets.list(path);
        } catch (IOException e) {
            e.printStackTrace();
            strArr = null;
        }
        if (strArr != null && strArr.length != 0) {
            String[] fileNames = file.list();
            if (fileNames == null) {
                return false;
            }
            List<String> arrayList = new ArrayList<>(Arrays.asList(strArr));
            List<String> arrayList2 = new ArrayList<>(Arrays.asList(fileNames));
            for (String name : arrayList) {
                if (!arrayList2.contains(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies one level only. Files already present on disk are never overwritten. A failed entry
     * is logged and the loop moves on. If the asset listing fails, the destination folder is not
     * created.
     */
    public static void copyAssetDir(String str, File file) {
        String[] strArr;
        AssetManager assets = App.getAppContext().getAssets();
        InputStream inputStream = null;
        try {
            strArr = assets.list(str);
        } catch (IOException e) {
            e.printStackTrace();
            strArr = null;
        }
        if (strArr == null) {
            return;
        }
        FileUtils.ensureDirectory(file);
        for (int i = 0; i < strArr.length; i++) {
            String assetPath = str + "/" + strArr[i];
            File outFile = new File(file, strArr[i]);
            if (!outFile.exists()) {
                try {
                    inputStream = assets.open(assetPath);
                    FileUtils.copyStreamToFile(inputStream, outFile);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(inputStream);
                }
            }
        }
    }

    /**
     * A null folder is ignored. The folder's own name selects which asset folder is copied into
     * it.
     */
    public static void refreshFolder(File file) {
        if (file == null) {
            return;
        }
        FileUtils.ensureDirectory(file);
        copyAssetDir("Effects/MotionGraphics" + File.separator + file.getName(), file);
    }

    /**
     * Runs on a new thread. The callback is posted to the main thread once after each folder is
     * copied, not once at the end. With no folders it never runs.
     */
    public static void copyAllAsync(final OnDoneCallback onDoneCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> listMotionGraphics = MotionGraphicsAssets.listMotionGraphics();
                File motionGraphicsTitleDir = StorageDirs.getMotionGraphicsTitleDir();
                for (int i = 0; i < listMotionGraphics.size(); i++) {
                    String str = listMotionGraphics.get(i);
                    File file = new File(motionGraphicsTitleDir, str);
                    MotionGraphicsAssets.copyAssetDir("Effects/MotionGraphics/" + str, file);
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
     * Top-level asset entries whose names contain ".jpg" are treated as previews and skipped, and
     * the rest count as folders. A listing failure yields an empty list.
     */
    public static List<String> listMotionGraphics() {
        String[] strArr;
        ArrayList arrayList = new ArrayList();
        AssetManager assets = App.getAppContext().getAssets();
        try {
            strArr = assets.list("Effects/MotionGraphics");
        } catch (IOException e) {
            e.printStackTrace();
            strArr = null;
        }
        if (strArr != null) {
            for (String str : strArr) {
                if (!str.contains(".jpg")) {
                    arrayList.add(str);
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns null, as File.listFiles does, when the title directory is missing or unreadable.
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
