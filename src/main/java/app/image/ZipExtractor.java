package app.image;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks downloaded and bundled zip packs (titles, stickers, presets, store items). An entry
 * whose path would leave the target folder ("../") stops the extraction.
 */
public final class ZipExtractor {

    private static final String TAG = "ZipExtractor";

    private ZipExtractor() {
    }

    /**
     * Extracts the zip into parentDir. Returns the one folder that holds every entry when the
     * zip has such a top folder, parentDir otherwise, and null when the extraction failed.
     */
    public static File extractZipFile(File parentDir, File zipFile) {
        try (InputStream in = new FileInputStream(zipFile)) {
            String top = extract(parentDir, in);
            return top == null ? parentDir : new File(parentDir, top);
        } catch (IOException e) {
            Log.e(TAG, "extract " + zipFile + " failed", e);
            return null;
        }
    }

    /** Extracts the zip stream into dir; false when it failed. The stream is left open. */
    public static boolean extractZipSafely(File dir, InputStream input) {
        try {
            extract(dir, input);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "extract into " + dir + " failed", e);
            return false;
        }
    }

    /** Returns the top folder shared by all entries, or null when there is none. */
    private static String extract(File dir, InputStream input) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        String top = null;
        boolean oneTop = true;
        ZipInputStream zin = new ZipInputStream(input);
        byte[] buffer = new byte[8192];
        for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
            File out = new File(dir, entry.getName());
            if (!out.getCanonicalPath().startsWith(root)) {
                throw new IOException("zip entry outside the target folder: " + entry.getName());
            }
            String name = entry.getName();
            int slash = name.indexOf('/');
            String first = slash < 0 ? null : name.substring(0, slash);
            if (first == null || (top != null && !top.equals(first))) {
                oneTop = false;
            } else {
                top = first;
            }
            if (entry.isDirectory()) {
                if (!out.isDirectory() && !out.mkdirs()) {
                    throw new IOException("cannot create " + out);
                }
                continue;
            }
            File parent = out.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            try (OutputStream os = new FileOutputStream(out)) {
                for (int n = zin.read(buffer); n > 0; n = zin.read(buffer)) {
                    os.write(buffer, 0, n);
                }
            }
        }
        return oneTop ? top : null;
    }
}
