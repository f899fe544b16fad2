/*
 * Keeps each preset in a folder named after its id inside the color preset directory, and unpacks
 * a downloaded archive there. Extraction recurses: each .zip at the top level of the result is
 * extracted into a sibling folder named without the extension, and so on down. When asked, it
 * deletes each archive after it extracts.
 */
package d.c.a.y.presets.ui;

import app.image.FileUtils;
import app.image.ZipExtractor;
import app.res.drawable.StorageDirs;

import java.io.File;
import java.io.FileFilter;

public class PresetStorage {

    public static final FileFilter zipFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.getAbsolutePath().toLowerCase().endsWith(".zip");
        }
    };

    public static final FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isDirectory();
        }
    };


    /**
     * Only builds the path; unlike unzipPreset, it never creates the folder.
     */
    public static String getPath(long presetId) {
        return resolvePath(presetId, false);
    }

    public static String resolvePath(long presetId, boolean create) {
        File file = new File(StorageDirs.getColorPresetDir(), presetId + "");
        if (create) {
            StorageDirs.ensureDir(file, false);
        }
        return file.getAbsolutePath();
    }

    public static File unzipPreset(long presetId, File zipFile) {
        File unzipFolder = new File(resolvePath(presetId, true));
        return unzipArchives(unzipFolder, zipFile, true);
    }

    // Extracts the archive, then every .zip found inside it into a folder of the same name.
    public static File unzipArchives(File folder, File zip, boolean deleteOldArchives){
        File unzippedFolder = ZipExtractor.extractZipFile(folder, zip);
        // A failed extraction returns null before the deletion step, so the archive is kept.
        // Failures of nested archives are ignored because their return value is dropped.
        if (unzippedFolder == null) return null;

        if (deleteOldArchives){
            FileUtils.deleteSafely(zip);
        }

        File[] fileList = unzippedFolder.listFiles(zipFilter);
        if (fileList != null && fileList.length > 0) {
            for (File f : fileList) {
                String innerFolderName = f.getName();
                // The match ignores case and the suffix is always four characters long, so fx.zip
                // gives fx and FX.ZIP gives FX.
                innerFolderName = innerFolderName.substring(0, innerFolderName.length() - ".zip".length());
                unzipArchives(new File(unzippedFolder, innerFolderName), f, deleteOldArchives);
            }
        }
        return unzippedFolder;
    }

}
