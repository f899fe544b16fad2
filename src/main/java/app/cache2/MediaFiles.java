/*
 * Maps media items to files in per-type root directories from StorageDirs and creates those roots.
 * Names come from the item's id, selection state and type, and toFileName strips path separators
 * and bare dot names from them.
 */
package app.cache2;

import app.media.api.MediaItem;
import app.image.FileUtils;
import app.res.drawable.StorageDirs;

import java.io.File;

/**
 * Utility class for files related to media items.
 *
 */
public class MediaFiles {

    /**
     * Make sure all root directories used for the application exist.
     */
    static public void prepareDirectories() {
        // Covers type indexes 0 to 2; each root gets an empty .nomedia file, which the Android
        // media scanner uses to skip the folder.
        for(int i = 0; i < 3; i++) {
            File root = new File(StorageDirs.getShutterstockPath(i));
            File nomedia = new File(root,".nomedia");
            FileUtils.ensureDirectory(root);
            FileUtils.ensureFile(nomedia);
        }
    }

    static public File getDirForType(int type) {
        return new File(StorageDirs.getShutterstockPath(type));
    }

    static public File fileForMedia(MediaItem initial) {
        String base = getDirForType(initial.getType()).getAbsolutePath();
        String name;
        // type 0 is video, type 2 is audio
        if(initial.getType() == 0) {
            name = initial.getId() + ".mp4";
            if(initial.isSelected()) {
                name = initial.getId() + "_v1.mp4";
            }
        } else {
            String preview = initial.getPreviewUrl();
            // The extension keeps its dot, and lastDot > 0 leaves ext empty for a dot at index 0.
            // Example: id 42 with a preview ending in clip.jpg, selected, gives 42_v1.jpg.
            int lastDot = preview.lastIndexOf('.');
            String ext = "";
            if(lastDot > 0) {
                ext = preview.substring(lastDot);
            }
            if(initial.getType() == 2) {
                // Audio gets its own subfolder named after the id, with the title as file name.
                base += File.separator + toFileName(String.valueOf(initial.getId()));
                name = initial.getTitle() + ".wav";
            }
            else {
                if(initial.isSelected()) {
                    name = initial.getId() + "_v1" + ext;
                } else {
                    name = initial.getId() + ext;
                }
            }
        }
        return new File(base, toFileName(name));
    }

    private static String toFileName(String name) {
        String result = name.replace('/', '_').replace('\\', '_');
        if (result.equals(".") || result.equals("..")) {
            result = result.replace('.', '_');
        }
        return result;
    }

    static public File movieFile(String base) {
        String suffix = ".mov";
        // The name is used as given and placed in the type-0 directory.
        String name = base + suffix;
        String dirName = getDirForType(0).getAbsolutePath();
        return new File(dirName, name);
    }
}
