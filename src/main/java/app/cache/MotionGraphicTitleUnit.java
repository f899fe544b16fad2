/*
 * Describes one downloadable motion-graphics title for the title library and manages its files in
 * a per-guid folder of the motion-graphics title directory. Construction rejects null references
 * and registers the guid and name with the MotionGraphicsCache singleton. getZipFile lazily
 * creates the folder and an empty guid.zip, and needsDownload compares that zip's MD5 with the
 * cloud checksum. Once the zip has been unpacked, buildSource turns the folder into a
 * MotionGraphicTitleUnit2. Download progress is stored on the unit and pushed to a weakly held
 * view holder while one is still alive.
 */
package app.cache;

import android.net.Uri;

import app.res.drawable.StorageDirs;
import app.asynctask.DebugLog;
import app.sticker.library.TitleLibraryAdapter;
import app.image.FileUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;

public final class MotionGraphicTitleUnit implements TitleLibraryAdapter.LibraryItem {
    public final String guid;
    public final String name;
    public final File thumbFile;
    public final String downloadUri;
    public final long size;
    public final String downloadChecksum;
    public final boolean loaded;
    public final String categoryGuid;
    public final String categoryName;
    public final DebugLog logger = new DebugLog("CmsMotionGraphicTitleUnit", false);
    public int progress;
    public WeakReference<TitleLibraryAdapter.ViewHolder> viewHolderRef;
    /**
     * Cached zip path, filled by getZipFile and rebuilt whenever it is null or the file has
     * vanished.
     */
    public File buildSource;

    /**
     * Each Intrinsics check throws NullPointerException naming the parameter if that parameter is
     * null; size and loaded are primitives and are not checked. Every construction calls putTitle,
     * so building a second unit with the same guid repeats that call.
     */
    public MotionGraphicTitleUnit(String guid, String name, File thumbFile, String downloadUri, long size, String downloadChecksum, boolean loaded, String categoryGuid, String categoryName) {
        Intrinsics.checkNotNullParameter(guid, "guid");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(thumbFile, "thumbFile");
        Intrinsics.checkNotNullParameter(downloadUri, "downloadUri");
        Intrinsics.checkNotNullParameter(downloadChecksum, "downloadChecksum");
        Intrinsics.checkNotNullParameter(categoryGuid, "categoryGuid");
        Intrinsics.checkNotNullParameter(categoryName, "categoryName");
        this.guid = guid;
        this.name = name;
        this.thumbFile = thumbFile;
        this.downloadUri = downloadUri;
        this.size = size;
        this.downloadChecksum = downloadChecksum;
        this.loaded = loaded;
        this.categoryGuid = categoryGuid;
        this.categoryName = categoryName;
        MotionGraphicsCache.Companion.getInstance().putTitle(guid, name);
    }

    public final String getGuid() {
        return this.guid;
    }

    public final String getCategoryName() {
        return this.categoryName;
    }

    @Override
    public String getCaption() {
        return this.name;
    }

    @Override
    public File getFile() {
        return this.thumbFile;
    }

    @Override
    public Uri getThumbnailUri() {
        return null;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    /**
     * The lock state is the loaded flag given at construction.
     */
    @Override
    public boolean isLocked() {
        return this.loaded;
    }

    /**
     * The new status is not stored, and isNew always returns false.
     */
    @Override
    public void setNew(boolean value) {
    }

    public final File getZipFile() {
        // Rebuilds the path whenever no file is cached or the cached one no longer exists.
        if (this.buildSource == null || (this.buildSource != null && !this.buildSource.exists())) {
            File unitDir = new File(StorageDirs.getMotionGraphicsTitleDir(), this.guid);
            if(!unitDir.exists()){
                // ensureDir is reached only when the folder is absent.
                StorageDirs.ensureDir(unitDir, true);
            }
            buildSource = new File(unitDir, guid+".zip");

            if (buildSource != null) {
                try {
                    // createNewFile leaves an existing file alone and returns false. An
                    // IOException is ignored, so the returned path may not exist.
                    buildSource.createNewFile();
                } catch (IOException ignored) {}
            }
        }

        return buildSource;
    }

    /**
     * Right after getZipFile creates an empty zip, the file exists with length 0, so the else
     * branch returns true without hashing. A non-empty zip is hashed with MD5, and a download is
     * needed unless the result equals downloadChecksum exactly; the comparison is case-sensitive
     * because ignoreCase is false. If hashing throws IOException the digest is null, which never
     * equals the non-null checksum, so the method returns true.
     */
    public final boolean needsDownload() {
        try {
            File zipFile = getZipFile();
            if (zipFile != null) {
                if ((!zipFile.exists() || zipFile.length() != 0)) {
                    String calculate;
                    try {
                        calculate = FileUtils.computeDigest(MessageDigest.getInstance("MD5"), zipFile);
                    } catch (IOException e) {
                        calculate = null;
                    }
                    logger.log("needDownload checksum: (calculate, fromCloud) " + calculate + ", " + downloadChecksum);
                    return !StringsKt.equals(calculate, downloadChecksum, false);
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Throwable t) {
            // MessageDigest.getInstance declares the checked NoSuchAlgorithmException. sneakyThrow
            // rethrows it, and any other throwable, unchanged without a throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Unlike getZipFile, this never creates the folder; it returns null when the path is absent or
     * is a plain file.
     */
    public final File getUnitDirectory() {
        File unitDir = new File(StorageDirs.getMotionGraphicsTitleDir(), this.guid);
        if (unitDir != null && unitDir.exists() && unitDir.isDirectory()) {
            return unitDir;
        }
        return null;
    }

    /**
     * Returns null while the unpacked folder is absent or holds nothing but the zip. Otherwise the result is marked downloaded
     * and takes this unit's lock state and name.
     */
    public final MotionGraphicTitleUnit2 buildSource() {
        File dir = new File(StorageDirs.getMotionGraphicsTitleDir(), this.guid);
        if (dir.exists() && dir.isDirectory() && hasUnpackedContent(dir)) {
            MotionGraphicTitleUnit2 source = MotionGraphicTitleUnit2.fromFolder(dir);
            source.setFavorite(isLocked());
            source.setDownloaded(true);
            source.setName(this.name);
            return source;
        }
        return null;
    }

    public final void clearParentFolder() {
        // getFile returns the thumbnail, so this deletes the folder that contains the thumbnail.
        FileUtils.deleteSafely(getFile().getParentFile());
    }

    public final boolean isDownloaded() {
        // Judged from the thumbnail file, not the zip: it must exist and be non-empty.
        return getFile().exists() && getFile().length() > 0;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void updateProgress(int progress, boolean finished) {
        // Progress is stored before the holder lookup, so getProgress stays current even when no
        // holder is bound or it has been collected.
        this.progress = progress;
        WeakReference<TitleLibraryAdapter.ViewHolder> weakViewHolder = this.viewHolderRef;
        if (weakViewHolder != null) {
            TitleLibraryAdapter.ViewHolder viewHolder = weakViewHolder.get();
            if (viewHolder != null) {
                Intrinsics.checkNotNullExpressionValue(viewHolder, "weakViewHolder?.get() ?: return");
                viewHolder.updateProgress(progress, finished);
            }
        }
    }

    public final String getDownloadUri() {
        return this.downloadUri;
    }

    private boolean hasUnpackedContent(File dir) {
        // The filter skips the downloaded archive, so a folder holding only abc.zip for guid abc
        // counts as empty. listFiles returns null on an I/O error, which is also treated as empty.
        File[] entries = dir.listFiles(f -> !f.getName().equals(this.guid + ".zip"));
        return entries != null && entries.length > 0;
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
