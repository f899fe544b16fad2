/*
 * Static file helpers for deleting and sizing directory trees, trimming a cache folder by age,
 * picking app storage folders, reading and writing UTF-8 text lines, and resolving a MIME type
 * from a reported type or from the file extension. trimToSize builds on getDirectorySize and
 * deleteRecursively, and getMimeType builds on getFileExtension. The URI helpers pass their
 * arguments straight to BaseColorAdapter.
 */
package app.audio.recorder;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class FileUtils {
    public static final String TAG;

    static {
        TAG = "e";
    }

    /**
     * Children are deleted before the directory itself. Once one child fails, the short-circuit
     * skips the remaining children and the directory, and the method returns false. Example: for
     * children a, b, c in listing order, if b fails then c and the folder stay. A null or missing
     * target returns false.
     */
    public static final boolean deleteRecursively(File target) {
        boolean completeSuccess = true;
        if (target != null && target.exists() && target.isDirectory()) {
            File[] data = target.listFiles();
            if (data != null && data.length > 0) {
                for (File subFile : data) {
                    if (!completeSuccess || !deleteRecursively(subFile)) {
                        completeSuccess = false;
                    }else
                    {
                        completeSuccess = true;
                    }
                }
            }
        }
        if (!completeSuccess || target == null || !target.delete()) {
            return false;
        }
        return true;
    }

    /**
     * A plain file at that path is deleted so a directory can be made in its place; the result of
     * mkdirs is not checked.
     */
    public static final void createDirectory(File directory) {
        if (directory != null) {
            if (directory.isFile()) {
                directory.delete();
            }
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
    }

    /**
     * Returns true if the marker already exists. It does not create the directory, so a missing
     * directory makes createNewFile fail and the method return false.
     */
    public static final boolean createNoMediaFile(File directory) {
        if (directory == null || directory.isFile()) {
            return false;
        }
        File noMediaFile = new File(directory, ".nomedia");
        if (noMediaFile.exists()) {
            return true;
        }
        try {
            return noMediaFile.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Cannot create .nomedia", e);
            return false;
        }
    }

    /**
     * Returns null whenever external storage is not mounted, even though the non-emulated branch
     * uses internal storage.
     */
    public static final File getCacheDirectory(Context context) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            return null;
        }
        if (Environment.isExternalStorageEmulated()) {
            return context.getExternalCacheDir();
        }
        return context.getCacheDir();
    }

    public static final File getDcimDirectory() {
        File directory = Environment.getExternalStoragePublicDirectory("DCIM");
        createDirectory(directory);
        return directory;
    }

    /**
     * Follows the same storage rules as getCacheDirectory. A null type asks for the app's
     * top-level external files folder.
     */
    public static final File getFilesDirectory(Context context) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            return null;
        }
        if (Environment.isExternalStorageEmulated()) {
            return context.getExternalFilesDir(null);
        }
        return context.getFilesDir();
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz", ".nomedia" gives "nomedia", and a
     * name with no dot gives "".
     */
    public static final String getFileExtension(File file) {
        String filename = file.getName();
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex < 0) {
            return "";
        }
        return filename.substring(dotIndex + 1);
    }

    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar" and ".nomedia" gives "".
     */
    public static final String getFileNameWithoutExtension(File file) {
        String filename = file.getName();
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex >= 0) {
            return filename.substring(0, filename.lastIndexOf("."));
        }
        return filename;
    }

    /**
     * Adds up file lengths recursively. A folder that cannot be listed counts as 0 because
     * listFiles returns null.
     */
    public static final long getDirectorySize(File directory) {
        long totalSize = 0;
        File[] fileList = directory.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                totalSize += file.isFile() ? file.length() : getDirectorySize(file);
            }
        }
        return totalSize;
    }

    public static final String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        return BaseColorAdapter.getDataColumn(context, uri, selection, selectionArgs);
    }

    public static final String getPathFromUri(Context context, Uri uri) {
        return BaseColorAdapter.getPathFromUri(context, uri);
    }

    /**
     * A reported type is kept, in its original case, if it starts with mimeTypeCheck or is video,
     * audio or image. Otherwise the type comes from the extension, falling back to
     * application/octet-stream. mimeTypeCheck is compared with lowercased types, so it must be
     * lowercase to match.
     */
    public static final String getMimeType(File file, String orgMimeType, String mimeTypeCheck) {
        String fileMimeType;
        String fileMimeTypeOrg;

        fileMimeTypeOrg = TextUtils.isEmpty(orgMimeType) ? null : orgMimeType.toLowerCase(Locale.US);
        if (fileMimeTypeOrg != null) {
            if (!TextUtils.isEmpty(mimeTypeCheck) && fileMimeTypeOrg.startsWith(mimeTypeCheck)) {
                return orgMimeType;
            }
            if ((fileMimeTypeOrg.startsWith("video/") ||
                    fileMimeTypeOrg.startsWith("audio/") ||
                    fileMimeTypeOrg.startsWith("image/"))) {
                return orgMimeType;
            }
        }

        String fileExtension = FileUtils.getFileExtension(file).toLowerCase(Locale.US);
        fileMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        if (TextUtils.isEmpty(fileMimeType)) {
            fileMimeType = "application/octet-stream";
        }
        // mov and mkv are forced to fixed video types when the extension lookup does not already
        // satisfy the check. Example: "clip.mkv" with check "video/" resolves to octet-stream if
        // the map does not know mkv, so it becomes video/x-matroska.
        if (TextUtils.isEmpty(mimeTypeCheck) || !fileMimeType.toLowerCase(Locale.US).startsWith(mimeTypeCheck)) {
            if("mov".equals(fileExtension))
            {
                fileMimeType = "video/quicktime";
            }
            if("mkv".equals(fileExtension))
            {
                fileMimeType = "video/x-matroska";
            }
        }
        if(TextUtils.isEmpty(fileMimeType))
        {
            fileMimeType = TextUtils.isEmpty(orgMimeType) ? "application/octet-stream" : orgMimeType;
        }
        return fileMimeType;
    }

    public static final boolean isMediaUri(Uri contentUri) {
        return BaseColorAdapter.isMediaUri(contentUri);
    }

    /**
     * Reads the file as UTF-8. On a read error it returns the lines read so far; a null or missing
     * file gives the immutable empty list.
     */
    public static final List<String> readLines(File infile) {
        if (infile != null && infile.exists()) {
            List<String> strlist = new ArrayList<String>();
            FileInputStream finput = null;
            InputStreamReader ir = null;
            BufferedReader br = null;
            try {
                finput = new FileInputStream(infile);
                ir = new InputStreamReader(finput, "UTF-8");
                br = new BufferedReader(ir);
                while (true) {
                    String line = br.readLine();
                    if (line == null) break;
                    strlist.add(line);
                }
            } catch (IOException e) {
                // Keep the lines read before the failure.
            } finally {
                IoUtils.closeQuietly(finput);
                IoUtils.closeQuietly(ir);
                IoUtils.closeQuietly(br);
            }
            return strlist;
        }
        return Collections.emptyList();
    }

    /**
     * Sorts newest first and keeps entries while the running total is below the limit, then
     * deletes every older entry. Example: with a limit of 100 and newest sizes 60, 50, 30, it
     * keeps 60 and 50 (total 110) and deletes 30, so the kept total can pass the limit by one
     * entry.
     */
    public static final void trimToSize(File diskCacheDir, long maxCacheSize) {
        File[] fileList = diskCacheDir.listFiles();
        if (fileList == null) {
            return;
        }
        long currentDirSize = 0;
        Arrays.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
            }
        });
        for (File file : fileList) {
            if (currentDirSize < maxCacheSize) {
                currentDirSize += file.isFile() ? file.length() : getDirectorySize(file);
                continue;
            }
            FileUtils.deleteRecursively(file);
        }
    }

    /**
     * Creates missing parent folders, then truncates or appends depending on append. Each line is
     * written as UTF-8 and followed by the platform line separator. A null array still creates or
     * truncates the file. Returns false on any IOException.
     */
    public static final boolean writeLines(File outfile, boolean append, String[] lines) {
        if (!outfile.getParentFile().exists()) {
            outfile.getParentFile().mkdirs();
        }

        FileOutputStream foutput = null;
        OutputStreamWriter ow = null;
        BufferedWriter bw = null;
        try {
            foutput = new FileOutputStream(outfile, append);
            ow = new OutputStreamWriter(foutput, "UTF-8");
            bw = new BufferedWriter(ow);
            if (lines != null) {
                for (String line : lines) {
                    bw.write(line);
                    bw.newLine();
                }
            }
            bw.flush();
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(bw);
            IoUtils.closeQuietly(ow);
            IoUtils.closeQuietly(foutput);
        }
        return true;
    }

}
