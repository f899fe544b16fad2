/*
 * Adapts a title template folder on disk to the title library's LibraryItem interface, holding the
 * loaded StickerTemplate, its thumbnail Uri and flags the library toggles. The interface's isNew,
 * setNew and isLocked are backed by the enabled and favorite fields. getCaption prefers a display
 * title keyed on the folder name, and getFile defers to FileLocator.
 */
package app.cache;

import android.net.Uri;

import app.sticker.StickerTemplate;
import app.sticker.library.FileLocator;
import app.sticker.library.TitleLibraryAdapter;

import java.io.File;

public class MotionGraphicTitleUnit2 implements TitleLibraryAdapter.LibraryItem {
    public boolean favorite;
    public boolean hidden;
    public String folderPath;
    public boolean enabled = false;
    public long lastModified = 0;
    public StickerTemplate project;
    public Uri thumbUri;
    public String name;

    /**
     * titleDir is treated as the title folder. The name comes from its last path segment, and the
     * thumbnail is Thumb.jpg inside it. Nothing here checks that either exists. folderPath is null
     * when titleDir has no parent.
     */
    public MotionGraphicTitleUnit2(File titleDir) {
        name = titleDir.getName();
        folderPath = titleDir.getParent();
        project = new StickerTemplate(titleDir);
        thumbUri = Uri.fromFile(new File(titleDir, "Thumb.jpg"));
    }

    @Override
    public String toString() {
        // folderPath is the parent directory, so the printed path does not include the title
        // folder's own name.
        return String.format("MotionGraphicTitleUnit{path='%s', name='%s'}",
                folderPath,
                name);
    }

    /**
     * Same as the constructor with no caching, so each call builds a new StickerTemplate.
     */
    public static MotionGraphicTitleUnit2 fromFolder(File dir) {
        return new MotionGraphicTitleUnit2(dir);
    }

    public StickerTemplate getProject() {
        return project;
    }

    @Override
    public Uri getThumbnailUri() {
        return thumbUri;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isNew() {
        // Reads enabled, which starts false and is changed only through setNew.
        return enabled;
    }

    @Override
    public void setNew(boolean isNew) {
        this.enabled = isNew;
    }

    @Override
    public File getFile() {
        // Resolution is left entirely to FileLocator, which receives this whole item.
        return FileLocator.getFile(this);
    }

    @Override
    public String getCaption() {
        // Looks up a title keyed on name; when the lookup has no entry for that key, the raw
        // folder name is shown instead.
        String title = TitleNameProvider.obtain().findTitleByKey(name);
        return (title != null) ? title : getName();
    }

    @Override
    public boolean isLocked() {
        // Locked state mirrors favorite, so setFavorite(true) makes isLocked return true.
        return favorite;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Changing name after construction changes the getCaption lookup key but not folderPath or the
     * loaded project.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Written by setDownloaded; nothing in this class reads it.
     */
    public boolean downloaded;

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
