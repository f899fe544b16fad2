package app.core.editor.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.en.creative.video.editing.App;

import app.export.settings.ProduceSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where produced videos are saved: the device's Movies folder (EXTERNAL_MOVIES), or a folder
 * the user picked on a removable card through the system folder picker (EXTERNAL_MOUNTED). The
 * choice is ProduceSettings.storage (the location id); the picked folder is kept as its tree
 * Uri and file path in ProduceSettings, with every folder picked before in the "historical"
 * lists.
 */
public enum StorageLocation {
    EXTERNAL_MOVIES(0),
    EXTERNAL_MOUNTED(1);

    public static final String MEDIA_MOUNTED = Environment.MEDIA_MOUNTED;
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    private final int id;

    StorageLocation(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The value stored in ProduceSettings.storage: the id. */
    public int getPath() {
        return id;
    }

    /** The folder videos are saved in. */
    public File getDirectory() {
        if (this == EXTERNAL_MOUNTED) {
            String path = new ProduceSettings().secondaryExternalPath.getValue();
            if (!TextUtils.isEmpty(path)) {
                return new File(path);
            }
            File root = getMountRoot();
            return root == null ? null : new File(root, Environment.DIRECTORY_MOVIES);
        }
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    public File getFile() {
        return getDirectory();
    }

    public File getDir() {
        File dir = getDirectory();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The root of the volume: shared storage, or the removable card (null without one). */
    public File getMountRoot() {
        if (this == EXTERNAL_MOVIES) {
            return Environment.getExternalStorageDirectory();
        }
        List<String> volumes = getVolumePaths();
        // Without a card, the folder a card's root would sit in stands for it: it holds no videos
        // of its own, and its state is not "mounted".
        return volumes.size() > 1 ? new File(volumes.get(1)) : Environment.getExternalStorageDirectory().getParentFile();
    }

    /** Environment.MEDIA_MOUNTED and the like; "unknown" when the volume is absent. */
    public String getState() {
        File root = getMountRoot();
        return root == null ? Environment.MEDIA_UNKNOWN : Environment.getExternalStorageState(root);
    }

    /** The location ProduceSettings names (the Movies folder when nothing was chosen). */
    public static StorageLocation current() {
        int stored = new ProduceSettings().storage.getValue();
        return stored == EXTERNAL_MOUNTED.id ? EXTERNAL_MOUNTED : EXTERNAL_MOVIES;
    }

    public static StorageLocation getCurrent() {
        return current();
    }

    public static StorageLocation loadSelected() {
        return current();
    }

    /** The roots of every external volume: shared storage first, then any cards. */
    public static List<String> getVolumePaths() {
        List<String> paths = new ArrayList<>();
        for (File dir : ContextCompat.getExternalFilesDirs(App.getAppContext(), null)) {
            if (dir == null) {
                continue;
            }
            // <root>/Android/data/<package>/files: four levels above is the volume root
            String p = dir.getAbsolutePath();
            int cut = p.indexOf("/Android/data/");
            paths.add(cut > 0 ? p.substring(0, cut) : p);
        }
        return paths;
    }

    public static boolean isExternalMounted() {
        return EXTERNAL_MOUNTED.getMountRoot() != null && MEDIA_MOUNTED.equals(EXTERNAL_MOUNTED.getState());
    }

    /** The picked card folder can be written: the app holds access to it. */
    public static boolean isExternalWritable() {
        return isExternalMounted() && hasSecondaryExternalAccess();
    }

    public static boolean hasSecondaryExternalAccess() {
        Uri uri = getSecondaryExternalUri();
        if (uri == null) {
            return false;
        }
        for (android.content.UriPermission p : App.getAppContext().getContentResolver().getPersistedUriPermissions()) {
            if (p.getUri().equals(uri) && p.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCustomLocationValid() {
        File dir = EXTERNAL_MOUNTED.getDirectory();
        return hasSecondaryExternalAccess() && dir != null && dir.exists();
    }

    public static String getSecondaryExternalPath() {
        return new ProduceSettings().secondaryExternalPath.getValue();
    }

    public static String getOutputPath() {
        File dir = current().getDirectory();
        return dir == null ? "" : dir.getPath();
    }

    private static Uri parse(String s) {
        return TextUtils.isEmpty(s) ? null : Uri.parse(s);
    }

    public static Uri getSecondaryExternalUri() {
        return parse(new ProduceSettings().secondaryExternalUri.getValue());
    }

    /** The last folder picked before the current one (the lists are "|"-separated). */
    public static Uri getSecondaryExternalHistoricalUri() {
        String all = new ProduceSettings().secondaryExternalHistoricalUri.getValue();
        if (TextUtils.isEmpty(all)) {
            return null;
        }
        String[] uris = all.split("\\|");
        return parse(uris[uris.length - 1]);
    }

    public static Uri getTreeUri() {
        return getSecondaryExternalUri();
    }

    public static Uri getSavedUri() {
        return getSecondaryExternalUri();
    }

    /** The tree Uri of the device's Movies folder, where the folder picker opens. */
    public static Uri getDefaultUri() {
        return DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_AUTHORITY, "primary:" + Environment.DIRECTORY_MOVIES);
    }

    /** Keeps the folder a save went to as the picked one. */
    public static void saveUri(Uri uri) {
        if (uri == null) {
            return;
        }
        ProduceSettings settings = new ProduceSettings();
        settings.secondaryExternalUri.setValue(uri.toString());
        String path = pathOf(uri);
        if (path != null) {
            settings.secondaryExternalPath.setValue(path);
        }
    }

    /** A file path for an external-storage tree or document Uri ("primary:Movies" and the like). */
    public static String pathOf(Uri uri) {
        if (uri == null || !EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        String docId;
        try {
            docId = DocumentsContract.isDocumentUri(App.getAppContext(), uri)
                    ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = docId.indexOf(':');
        String volume = colon < 0 ? docId : docId.substring(0, colon);
        String rest = colon < 0 ? "" : docId.substring(colon + 1);
        String root = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume;
        return rest.isEmpty() ? root : root + "/" + rest;
    }

    public static String getPathFromUri(Uri uri) {
        return pathOf(uri);
    }

    /** A folder Uri from the system's external-storage picker. */
    public static boolean isValidDocumentUri(Uri uri) {
        return uri != null && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority()) && pathOf(uri) != null;
    }

    /** The root of a volume or its Download folder: the system lets no app write there. */
    public static boolean isRestrictedUri(Uri uri) {
        String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return true;
        }
        return docId.endsWith(":") || docId.endsWith(":" + Environment.DIRECTORY_DOWNLOADS);
    }

    /** Whether the path was picked before (it is in the historical list). */
    public static boolean containsPath(String path) {
        String all = new ProduceSettings().secondaryExternalHistoricalPath.getValue();
        if (TextUtils.isEmpty(all) || path == null) {
            return false;
        }
        for (String p : all.split("\\|")) {
            if (p.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** Makes the chosen folder ready once its settings are written. */
    public static void applyStorageSettings() {
        current().getDir();
    }

    /** The folders picked before, where earlier videos may be. */
    public static ArrayList<File> getExtraDirectories() {
        ArrayList<File> dirs = new ArrayList<>();
        String all = new ProduceSettings().secondaryExternalHistoricalPath.getValue();
        if (!TextUtils.isEmpty(all)) {
            for (String p : all.split("\\|")) {
                if (!p.isEmpty()) {
                    dirs.add(new File(p));
                }
            }
        }
        return dirs;
    }

    /** Deletes a video through the media store (for files the app may not delete directly). */
    public static boolean deleteWithResolver(File file) {
        ContentResolver resolver = App.getAppContext().getContentResolver();
        try {
            int rows = resolver.delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            return rows > 0 && !file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes the media-store entry the scanner gave for the file. */
    public static boolean deleteByUri(File file, Uri uri, Context context) {
        if (uri == null) {
            return false;
        }
        try {
            return context.getContentResolver().delete(uri, null, null) > 0 || !file.exists();
        } catch (Exception e) {
            return false;
        }
    }
}
