package app.analytics3;

import android.os.Environment;

import java.io.File;

public final class StorageDirs {

    /**
     * When rootDirName is set, every call goes through ensureDir, which creates that directory
     * when it is missing and keeps what it holds.
     */
    public static File getRootDir() {
        if (rootDirName == null) {
            return Environment.getExternalStorageDirectory();
        } else {
            return ensureDir(rootDirName);
        }
    }

    public static String rootDirName = null;

    /**
     * Any failure while resolving the root yields null, so callers must check for it.
     */
    public static File getSubDir(String subDirName) {
        try {
            File rootDir = getRootDir();
            return new File(rootDir, subDirName);
        } catch (Throwable e) {
            return null;
        }
    }

    public static File ensureDir(String dirPath) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirPath);
        if (dir.exists() && !dir.isDirectory()) {
            throw new AssertionError(dir + " exists but is not a directory.");
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Delete a file/folder and, if a folder, all its contents.
     *
     * @param fileOrDirectory the file or directory to be deleted.
     * @return true if everything was successfully deleted.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean success = true;
        // Children go first because a directory must be empty before delete succeeds. After the
        // first failure, && skips the remaining child deletions.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                success = success && deleteRecursive(child);
            }
        }
        return success && fileOrDirectory.delete();
    }
}
