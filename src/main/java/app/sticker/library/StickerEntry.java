/*
 * Describes one sticker, either bundled as a raw zip resource or downloaded into a folder path,
 * and extracts bundled stickers into per-aspect-ratio sticker folders. defaultsFor picks the
 * eleven bundled entries for a canvas. extractForRatio looks a name up in that list and unzips its
 * raw resource only when the target folder is absent. extractForAllRatios repeats this for the
 * 1:1, 16:9 and 9:16 folders. isManagedFile tests whether a path lies inside one of those three
 * folders under the base directory.
 */
package app.sticker.library;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.res.drawable.StorageDirs;
import app.movie.controller.AspectRatio;
import app.image.ZipExtractor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class StickerEntry
{
    /**
     * Raw zip resource for bundled entries; entries built from database records in the adapter
     * carry -1 here.
     */
    public final int rawResId;
    /** classic sticker when bundled */
    public boolean bundled;
    public final String name;
    /**
     * The adapter fills this with the record's template id parsed as a long.
     */
    public long updatedAt;
    public boolean ready = true;
    /**
     * Folder of a downloaded sticker; it stays null for entries made with the short constructor.
     */
    public String filePath;

    /** Creates an entry with all of its values. */
    public StickerEntry(String name, int rawResId, long updatedAt, String filePath, boolean ready, boolean bundled) {
        this.name = name;
        this.updatedAt = updatedAt;
        this.ready = ready;

        this.rawResId = rawResId;
        this.filePath = filePath;
        this.bundled = bundled;
    }

    /**
     * Short form used for bundled defaults: updatedAt stays 0, filePath null and ready true.
     */
    public StickerEntry(String name, int rawResId, boolean bundled) {
        this.name = name;
        this.rawResId = rawResId;
        this.bundled = bundled;
    }

    /**
     * Square and wider canvases get the same resources, and taller ones the _9_16 variants; for
     * example 1080x1920 takes the second branch. The name "photoframe_05" maps to the v2 resources
     * in both cases.
     */
    public static List<StickerEntry> defaultsFor(AspectRatio source) {
        List<StickerEntry> entries = new ArrayList<>();

        if (source.width == source.height) {
            entries.add(new StickerEntry("adventure_08", R.raw.adventure_08, true));
            entries.add(new StickerEntry("adventure_12", R.raw.adventure_12, true));
            entries.add(new StickerEntry("amazed", R.raw.amazed, true));
            entries.add(new StickerEntry("bam", R.raw.bam, true));
            entries.add(new StickerEntry("champagne", R.raw.champagne, true));
            entries.add(new StickerEntry("idea", R.raw.idea, true));
            entries.add(new StickerEntry("love_09", R.raw.love_09, true));
            entries.add(new StickerEntry("party", R.raw.party, true));
            entries.add(new StickerEntry("photoframe_05", R.raw.photoframe_05_v2, true));
            entries.add(new StickerEntry("summer_03", R.raw.summer_03, true));
            entries.add(new StickerEntry("summer_05", R.raw.summer_05, true));
        } else if (source.width < source.height) {
            entries.add(new StickerEntry("adventure_08", R.raw.adventure_08_9_16, true));
            entries.add(new StickerEntry("adventure_12", R.raw.adventure_12_9_16, true));
            entries.add(new StickerEntry("amazed", R.raw.amazed_9_16, true));
            entries.add(new StickerEntry("bam", R.raw.bam_9_16, true));
            entries.add(new StickerEntry("champagne", R.raw.champagne_9_16, true));
            entries.add(new StickerEntry("idea", R.raw.idea_9_16, true));
            entries.add(new StickerEntry("love_09", R.raw.love_09_9_16, true));
            entries.add(new StickerEntry("party", R.raw.party_9_16, true));
            entries.add(new StickerEntry("photoframe_05", R.raw.photoframe_05_9_16_v2, true));
            entries.add(new StickerEntry("summer_03", R.raw.summer_03_9_16, true));
            entries.add(new StickerEntry("summer_05", R.raw.summer_05_9_16, true));
        } else {
            entries.add(new StickerEntry("adventure_08", R.raw.adventure_08, true));
            entries.add(new StickerEntry("adventure_12", R.raw.adventure_12, true));
            entries.add(new StickerEntry("amazed", R.raw.amazed, true));
            entries.add(new StickerEntry("bam", R.raw.bam, true));
            entries.add(new StickerEntry("champagne", R.raw.champagne, true));
            entries.add(new StickerEntry("idea", R.raw.idea, true));
            entries.add(new StickerEntry("love_09", R.raw.love_09, true));
            entries.add(new StickerEntry("party", R.raw.party, true));
            entries.add(new StickerEntry("photoframe_05", R.raw.photoframe_05_v2, true));
            entries.add(new StickerEntry("summer_03", R.raw.summer_03, true));
            entries.add(new StickerEntry("summer_05", R.raw.summer_05, true));
        }

        return entries;
    }

    /**
     * Returns {@code true} if the file lies in one of the sticker folders
     * for 1:1, 16:9 or 9:16 under the base directory.
     */
    public static boolean isManagedFile(File file) {
        // Rejects early any path outside the base directory, so the prefix stripping below only
        // runs on paths under it.
        if (!file.getAbsolutePath().startsWith(StorageDirs.getBaseDir().getAbsolutePath())) {
            return false;
        }

        String baseDir = StorageDirs.getBaseDir().getAbsolutePath();
        String sep = File.separator;

        // The trailing separator makes replace leave a relative path; for example, with base "/b",
        // the file "/b/s/a" becomes "s/a".
        if (!baseDir.endsWith(sep)) baseDir += sep;
        String relPath = file.getAbsolutePath().replace(baseDir, "");

        // Appending the separator means a sibling folder whose name only begins with the sticker
        // folder name does not match.
        String path1x1 = StorageDirs.getStickerDir(new AspectRatio(1, 1)).concat(sep);
        String path16x9 = StorageDirs.getStickerDir(new AspectRatio(16, 9)).concat(sep);
        String path9x16 = StorageDirs.getStickerDir(new AspectRatio(9, 16)).concat(sep);

        return relPath.startsWith(path1x1) || relPath.startsWith(path16x9) || relPath.startsWith(path9x16);
    }

    /**
     * Extracts into all three ratio folders, whatever the current canvas, so each folder holds the
     * sticker.
     */
    public static void extractForAllRatios(String name) {
        extractForRatio(name, new AspectRatio(1, 1));
        extractForRatio(name, new AspectRatio(16, 9));
        extractForRatio(name, new AspectRatio(9, 16));
    }

    public static void extractForRatio(String name, AspectRatio canvas) {
        List<StickerEntry> entries = defaultsFor(canvas);

        // Extract default stickers
        StickerEntry entry = null;
        // The loop has no break, so the last matching name wins; a name not among the defaults,
        // such as a downloaded sticker, extracts nothing.
        for (StickerEntry se : entries) {
            if (se.name.equals(name)) entry = se;
        }
        if (entry != null) {
            extractRawResource(entry, canvas);
        }
    }

    /** Extract specified sticker template. */
    public static void extractRawResource(StickerEntry entry, AspectRatio canvas) {
        // Check extracted sticker
        String ratioDir = StorageDirs.getStickerDir(canvas);
        File payload = new File(StorageDirs.getDir(ratioDir), entry.name);
        // An existing folder counts as already extracted, so repeated calls do not unzip the
        // resource again.
        if (!payload.exists()) {
            InputStream input = App.getAppResources().openRawResource(entry.rawResId);
            ZipExtractor.extractZipSafely(payload, input);
        }
    }
}
