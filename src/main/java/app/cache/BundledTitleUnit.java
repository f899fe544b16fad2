/*
 * Wraps one title template as a timed item, loading its StickerTemplate, thumbnail Uri and display
 * name from a folder on disk. The resource constructor first unpacks a bundled raw zip into
 * storage if the folder is missing. The database constructor reads an existing folder and keeps
 * the row id that setNew uses to write the is_new flag back.
 */
package app.cache;

import android.net.Uri;

import app.database.DatabaseProvider;
import app.image.ZipExtractor;
import app.res.drawable.StorageDirs;
import app.sticker.StickerTemplate;

import com.en.creative.video.editing.App;

import java.io.File;
import java.io.InputStream;

public class BundledTitleUnit extends TimedItem {

    public Uri thumbUri;
    public StickerTemplate project;
    public boolean isNew = false;

    public BundledTitleUnit(String name, int id, String dir) {
        super(name);

        // The folder is StorageDirs.getDir(dir)/name, so the same name under two dirs gives two
        // separate copies.
        File titleDir = new File(StorageDirs.getDir(dir), name);

        // Extraction runs only when the folder is absent, so later constructions reuse the
        // unpacked files and an existing folder is never extracted again.
        if (!titleDir.exists()) {
            InputStream input = App.getAppResources().openRawResource(id);
            ZipExtractor.extractZipSafely(titleDir, input);
        }
        loadProject(titleDir);
    }

    /**
     * Replaces the name given to super(name) with the template's alias. The thumbnail is Thumb.png
     * inside dir.
     */
    public final void loadProject(File dir) {
        project = new StickerTemplate(dir);
        thumbUri = Uri.fromFile(new File(dir, "Thumb.png"));
        setName(project.getAlias());
    }

    public StickerTemplate getProject() {
        return project;
    }

    public Uri getThumbUri() {
        return thumbUri;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        // projectId stays 0 for units made by the resource constructor, so for them setNew changes
        // nothing, not even the in-memory flag. With projectId 42 it writes is_new for key "42".
        if (this.projectId != 0) {
            this.isNew = isNew;
            DatabaseProvider.getSubItemDao().updateItemFlag(Long.toString(projectId), "is_new", isNew);
        }
    }

    public long projectId = 0;

    public BundledTitleUnit(String name, long itemId, String folder, boolean isNew) {
        super(name);
        this.projectId = itemId;
        this.isNew = isNew;
        File titleDir = new File(folder);
        loadProject(titleDir);
    }
}
