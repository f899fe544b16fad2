/*
 * Derives cache file locations for media files, on external storage or under a given folder, names
 * them from a hash of the source's path and size, and writes a sidecar .map file recording the
 * source. Directory helpers create the folders on demand and name helpers build the file names.
 * The store methods tie both together: they recompute where the cache file should be, require that
 * the caller's target equals it, then write the metadata next to the target.
 */
package app.media.cache;

import android.os.Environment;

import app.audio.recorder.FileUtils;
import app.audio.recorder.StringUtils;

import java.io.File;

public class CacheFiles {

    /**
     * Returns null when external storage is not mounted; otherwise creates groupName/subDir under
     * the storage root if missing, calls createNoMediaFile on it every time, and returns it.
     */
    public static File getExternalDir(String groupName, String subDir) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            return null;
        }

        File cacheDir = new File(Environment.getExternalStorageDirectory(), groupName + File.separator + subDir);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        FileUtils.createNoMediaFile(cacheDir);
        return cacheDir;
    }

    public static File getCacheFileIn(String groupName, String subDir, File path) {
        File cacheDir = getExternalDir(groupName, subDir);
        if (cacheDir == null) {
            return null;
        }

        return new File(cacheDir, getFileName(path));
    }

    /**
     * Builds base name + '_' + first 9 hash characters + '.mp4'; the base is cut to 235
     * characters, so the result is at most 235+1+9+4 = 249. Because the hash covers the absolute
     * path and current length, the same file with a new size maps to a new name. The digest string
     * must have at least 9 characters or substring throws.
     */
    public static String getFileName(File path) {
        String fileName = FileUtils.getFileNameWithoutExtension(path);

        // Trim long file names, preserving space for the suffix.
        int maxNameLength = 245 - 10;
        if (fileName.length() > maxNameLength) {
            fileName = fileName.substring(0, maxNameLength);
        }

        String absolutePath = path.getAbsolutePath();
        String fileSize = String.valueOf(path.length());

        String hash = StringUtils.digest(absolutePath, fileSize);

        int uniquePartLength = 9;
        String uniquePart = "_" + hash.substring(0, uniquePartLength);

        String extension = ".mp4";

        return fileName + uniquePart + extension;
    }

    /**
     * Same scheme with a 14-character hash over path, length, clip size and padding, and the base
     * cut to 230, so the name is at most 230+1+14+4 = 249 and each size/padding pair of one input
     * gets its own file.
     */
    public static String getSizedFileName(File path, long size, long paddingSize) {
        final int SIZED_UNIQUE_PART_LENGTH = 14;

        String fileName = FileUtils.getFileNameWithoutExtension(path);

        // Trim long file names, preserving space for the suffix.
        int maxNameLength = 230;
        if (fileName.length() > maxNameLength) {
            fileName = fileName.substring(0, maxNameLength);
        }

        String absolutePath = path.getAbsolutePath();
        String fileSize = String.valueOf(path.length());
        String clipSize = String.valueOf(size);
        String padSize = String.valueOf(paddingSize);

        String hash = StringUtils.digest(absolutePath, fileSize, clipSize, padSize);

        String uniquePart = "_" + hash.substring(0, SIZED_UNIQUE_PART_LENGTH);

        String extension = ".mp4";

        return fileName + uniquePart + extension;
    }

    public static File getSizedCacheFile(String groupName, String subDir, File inputPath, long size, long paddingSize) {
        File cacheDir = getExternalDir(groupName, subDir);
        if (cacheDir == null) {
            return null;
        }

        String fileName = getSizedFileName(inputPath, size, paddingSize);
        return new File(cacheDir, fileName);
    }

    public static File getSubdirCacheFile(File parentDir, String subDir, File path) {
        File cacheDir = ensureDir(parentDir, subDir);
        if (cacheDir == null) {
            return null;
        }

        return new File(cacheDir, getFileName(path));
    }

    public static File getSizedSubdirFile(File parentDir, String subDir, File inputPath, long size, long paddingSize) {
        File cacheDir = ensureDir(parentDir, subDir);
        if (cacheDir == null) {
            return null;
        }

        String fileName = getSizedFileName(inputPath, size, paddingSize);
        return new File(cacheDir, fileName);
    }

    /**
     * Creates parentDir/subDir when missing and returns it whatever mkdirs reports, so the result
     * is never null.
     */
    public static File ensureDir(File parentDir, String subDir) {
        File dir = new File(parentDir, subDir);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    public static File getStabilizedFileIn(File cacheDir, File targetPath) {
        File dir = ensureDir(cacheDir, "stabilized");
        if (dir == null) {
            return null;
        }

        String fileName = getStabilizedName(targetPath);
        return new File(dir, fileName);
    }

    public static File getStabilizedFile(String groupName, File path) {
        File cacheDir = getExternalDir(groupName, "stabilized");
        if (cacheDir == null) {
            return null;
        }

        return new File(cacheDir, getStabilizedName(path));
    }

    /**
     * Like getFileName but with '.stbl', one character longer than '.mp4', so the base is cut to
     * 234 to keep the 249-character ceiling.
     */
    public static String getStabilizedName(File path) {
        String fileName = FileUtils.getFileNameWithoutExtension(path);

        // Trim long file names, preserving space for the suffix.
        int maxNameLength = 245 - 11;
        if (fileName.length() > maxNameLength) {
            fileName = fileName.substring(0, maxNameLength);
        }

        String absolutePath = path.getAbsolutePath();
        String fileSize = String.valueOf(path.length());

        String hash = StringUtils.digest(absolutePath, fileSize);

        int uniquePartLength = 9;
        String uniquePart = "_" + hash.substring(0, uniquePartLength);

        String extension = ".stbl";

        return fileName + uniquePart + extension;
    }

    /**
     * Names the .map file after the target's base name from getFileNameWithoutExtension, in the
     * target's folder.
     */
    public static File getMetaFile(File targetFile) {
        String baseName = FileUtils.getFileNameWithoutExtension(targetFile);
        return new File(targetFile.getParentFile(), baseName + ".map");
    }

    /**
     * Throws IllegalArgumentException with both paths (null where a file is missing) unless
     * cacheFile and targetFile have the same absolute path; only then writes the stats file's path
     * and length as two lines to the target's .map file.
     */
    public static void writeStatsMetadata(File cacheFile, File stats, File targetFile) {
        boolean consistent = cacheFile != null
                && targetFile != null && targetFile.getAbsolutePath().equals(cacheFile.getAbsolutePath());
        if (!consistent) {
            String path1 = null;
            String path2 = null;

            if (cacheFile != null) {
                path1 = cacheFile.getAbsolutePath();
            }

            if (targetFile != null) {
                path2 = targetFile.getAbsolutePath();
            }

            throw new IllegalArgumentException("Converted source and destination file information are not consistent: "
                    + path1 + " vs " + path2);
        }

        String[] lines = new String[]{
                stats.getAbsolutePath(),
                String.valueOf(stats.length())
        };

        FileUtils.writeLines(getMetaFile(targetFile), false, lines);
    }

    /**
     * Same check as writeStatsMetadata, but the two lines record inputFile's path and length;
     * inputFile must be non-null.
     */
    public static void writeMetadata(File cacheFile, File inputFile, File targetFile) {
        boolean consistent = cacheFile != null && targetFile != null
                && targetFile.getAbsolutePath().equals(cacheFile.getAbsolutePath());
        if (!consistent) {
            String path1 = null;
            String path2 = null;

            if (cacheFile != null) {
                path1 = cacheFile.getAbsolutePath();
            }

            if (targetFile != null) {
                path2 = targetFile.getAbsolutePath();
            }

            throw new IllegalArgumentException("Converted source and destination file information are not consistent: "
                    + path1 + " vs " + path2);
        }

        String[] lines = new String[]{
                inputFile.getAbsolutePath(),
                String.valueOf(inputFile.length())
        };

        FileUtils.writeLines(getMetaFile(targetFile), false, lines);
    }

    /**
     * Recomputes the cache file for mediaPath, so targetPath must be exactly that file; a null
     * cache file from unmounted storage also ends in the IllegalArgumentException.
     */
    public static void storeInCache(String fsRoot, String cacheDirName, File mediaPath, File targetPath) {
        File cacheFile = getCacheFileIn(fsRoot, cacheDirName, mediaPath);
        writeMetadata(cacheFile, mediaPath, targetPath);
    }

    /**
     * Same as storeInCache, but the cache folder is parentDir/subDirName rather than a folder
     * under external storage.
     */
    public static void storeInSubdir(File parentDir, String subDirName, File mediaPath, File targetPath) {
        File cacheFile = getSubdirCacheFile(parentDir, subDirName, mediaPath);
        writeMetadata(cacheFile, mediaPath, targetPath);
    }

    /**
     * mediaPath is passed as the stats file, so the .map records the media file's own path and
     * length.
     */
    public static void storeSized(String fsRoot, String cacheDirName, File mediaPath, File targetPath,
                                  long size, long padding) {
        File cacheFile = getSizedCacheFile(fsRoot, cacheDirName, mediaPath, size, padding);
        writeStatsMetadata(cacheFile, mediaPath, targetPath);
    }

    public static void storeSizedInSubdir(File parentDir, String subDirName, File mediaPath,
                                          File targetPath, long size, long padding) {
        File cacheFile = getSizedSubdirFile(parentDir, subDirName, mediaPath, size, padding);
        writeStatsMetadata(cacheFile, mediaPath, targetPath);
    }
}
