/*
 * Maps a content item to its place on external storage, using a folder chosen by its type through
 * StorageDirs, and marks the type folders with .nomedia. getContentFile chooses the file name by
 * type. It then rejects any path whose canonical form leaves the type folder by throwing
 * IllegalArgumentException. One shared instance is held in INSTANCE.
 */
package app.content.files;

import app.api.model.ContentData;
import app.image.FileUtils;
import app.res.drawable.StorageDirs;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;

public final class ContentFiles {
    public static final ContentFiles INSTANCE;

    public final void createNoMediaFiles() {
        // Covers types 0 to 2. An empty .nomedia file tells the Android media scanner to skip the
        // folder.
        for (int type = 0; type <= 2; ++type) {
            File noMediaDir = new File(StorageDirs.getGettyImagesPath(type));
            File noMediaFile = new File(noMediaDir, ".nomedia");
            FileUtils.ensureDirectory(noMediaDir);
            FileUtils.ensureFile(noMediaFile);
        }
    }

    public final File getContentDir(ContentData contentData) {
        Intrinsics.checkNotNullParameter(contentData, "contentData");

        return new File(StorageDirs.getGettyImagesPath(contentData.getType()));
    }

    public final File getContentFile(ContentData contentData) {
        Intrinsics.checkNotNullParameter(contentData, "contentData");
        File contentDir = getContentDir(contentData);
        String filePath = contentDir.getAbsolutePath();
        String name;
        // Type 0 is saved as .mp4, type 2 as .wav in a folder of its own, the rest as .jpg
        if (contentData.getType() == 0) {
            name = contentData.getId() + ".mp4";
        } else {
            String fileName = contentData.getFileName();
            int index;
            String ext;
            // For types other than 0, a null file name throws here.
            Intrinsics.checkNotNull(fileName);
            index = fileName.lastIndexOf('.');
            ext = "";
            if (index > 0) {
                ext = fileName.substring(index);
                Intrinsics.checkNotNullExpressionValue(ext, "(this as java.lang.String).substring(startIndex)");
            }
            if (contentData.getType() == 2) {
                // For example, id 42 with title clip gives <type folder>/42/clip.wav.
                filePath = filePath + File.separator + contentData.getId();
                name = contentData.getTitle() + ".wav";
            } else {
                name = contentData.getId() + ".jpg" ;
            }
        }
        // The id or title may contain separators or .., so the final path is checked against the
        // type folder.
        return requireInside(contentDir, new File(filePath, name));
    }

    private static File requireInside(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator stops a sibling such as /data/img2 from passing as inside
            // /data/img.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // Canonical paths resolve .. and symlinks before comparing, so /data/img/../x fails
            // this check.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Content file is outside its folder: " + file.getPath());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve content file: " + file.getPath(), e);
        }
        return file;
    }

    static {
        INSTANCE = new ContentFiles();
    }
}
