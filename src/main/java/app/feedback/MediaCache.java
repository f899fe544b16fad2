/*
 * Converts the picture behind a content Uri into a PNG inside a FromDrive folder under the
 * external cache, then returns its path. On any failure it logs the reason and returns null. The
 * cached file takes its name from the source's data column, so a later call with the same name
 * returns the existing file without decoding again. scanCacheFolder deletes that whole folder, and
 * getCacheFolder recreates it on its next use.
 */
package app.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import app.audio.recorder.FileUtils;
import app.audio.recorder.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaCache {

    public static final String logTag = "f";

    public static void scanCacheFolder(Context c) {
        // This deletes the folder and everything in it, and scans nothing.
        FileUtils.deleteRecursively(getCacheFolder(c));
    }

    public static File getCacheFolder(Context c) {
        File cacheFolder = new File(c.getExternalCacheDir(), "FromDrive");
        if (!cacheFolder.exists())
            cacheFolder.mkdirs();
        return cacheFolder;
    }

    public static String cacheUriAsPng(Context c, Uri uri) {
        // read the original filename
        String origFileName = FileUtils.getDataColumn(c, uri, null, null);
        if (origFileName == null) {
            Log.e(logTag, "No file name for uri: " + uri);
            return null;
        }
        //  remove the original extension && Add ".png" extension
        String outFileName = origFileName.substring(0, origFileName.lastIndexOf('.') + 1).concat("png");
        // Get the cache && new png target
        File targetFile = new File(getCacheFolder(c), outFileName);
        if (targetFile.exists())
            return targetFile.getAbsolutePath();
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(c.getContentResolver(), uri);
        } catch (IOException ex) {
            Log.e(logTag, "Cannot getBitmap from uri: " + uri, ex);
            return null;
        }
        if (bitmap == null) {
            Log.e(logTag, "Null returned when getBitmap from uri: " + uri);
            return null;
        }
        try {
            targetFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(targetFile);
            // PNG is lossless, so Android ignores the quality argument 0.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
            IoUtils.closeQuietly(outputStream);
            // Registers the new file with the media store so gallery apps can list it.
            MediaScannerConnection.scanFile(c, new String[]{targetFile.getAbsolutePath()}, new String[]{"image/png"}, null);
        } catch (IOException ex) {
            Log.e(logTag, "Cannot create new file: " + targetFile.getAbsolutePath() + " from uri: " + uri, ex);
            // Removes a partly written file so a later call does not return it as already cached.
            targetFile.delete();
            return null;
        }
        return targetFile.getAbsolutePath();
    }
}
