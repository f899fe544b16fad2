package app.sticker.library;

import android.content.Context;
import android.content.res.AssetManager;

import com.en.creative.video.editing.App;

import app.res.drawable.StorageDirs;
import app.cache.VideoUnit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the default insta-fill patterns: copies them from assets into storage once, then lists the
 * pattern folders found there.
 */
public final class InstaFillPatterns {
    /** Path to the patterns folder that is fetched from assets */
    public final String assetPath = "Effects" + File.separator + "instaFillDefaultPattern";

    /** Copy default patterns from assets into storage. */
    public final void copyDefaultPatterns() {
        String srcDir = assetPath;
        // Patterns are copied into instaFillDefaultPatternFolder, the same folder listPatterns
        // reads back.
        File dest = StorageDirs.getInstaFillDefaultPatternDir();
        copyAssetFolder(srcDir, dest);
    }

    /** Copy files under a folder from assets to an external directory. */
    public final void copyAssetFolder(String srcFolder, File destFolder) {
        Context context = App.getContext();
        AssetManager am = context.getAssets();
        // Copy files to destination from assets
        StorageDirs.ensureDir(destFolder, false);
        AssetCopier copier = new AssetCopier(am);
        String[] files = null;
        try {
            files = am.list(srcFolder);
        } catch (IOException e) {
            // sneakyThrow lets the IOException from AssetManager.list escape unchecked, so a
            // failed listing stops the whole copy.
            throw sneakyThrow(e);
        }
        if (files != null) {
            // Ignore existing files
            ArrayList<String> filtered = new ArrayList<>();
            // Each top-level asset name is treated as one pattern folder. A name already present
            // under destFolder is skipped entirely, so existing patterns are never overwritten.
            for (String p : files) if (!(new File(destFolder, p).exists())) filtered.add(p);

            for (String p : filtered) {
                File destDir = new File(destFolder, p);
                StorageDirs.ensureDir(destDir, false);
                // Only the entries directly inside the pattern folder are handled; copyFiles does
                // not recurse.
                copier.copyFiles(srcFolder + File.separator + p, destDir);
            }
        }
    }

    /** Returns all pattern under instaFillDefaultPattern */
    public final List<VideoUnit> listPatterns() {
        // Read all items under instaFillDefaultPattern
        List<VideoUnit> items = new ArrayList<>();
        File srcDir = StorageDirs.getInstaFillDefaultPatternDir();
        String[] children = srcDir.list();
        // File.list returns null when the folder is missing or unreadable. An empty array then
        // yields an empty list.
        if (children == null) children = new String[0];

        String basePath;
        for (String path : children) {
            basePath = path;

            File fileEntry = new File(srcDir, basePath);
            // Plain files are ignored. Each pattern folder is expected to hold thumb.jpg and
            // source.jpg.
            if (fileEntry.isDirectory()) {
                VideoUnit entry = VideoUnit.create(new File(fileEntry, "thumb.jpg"), new File(fileEntry, "source.jpg"), basePath, false);
                if (entry.isDownloaded()) {
                    items.add(entry);
                } else {
                    // Entries that fail isDownloaded have their source removed and are left out of
                    // the result.
                    entry.deleteSourceFile();
                }
            }
        }

        return items;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception is thrown unchanged. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
