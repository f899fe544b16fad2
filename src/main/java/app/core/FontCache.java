/*
 * Builds and caches the app's font catalog from a paged server query, and assembles the on-screen
 * font list from it. queryFontStyles walks every page, appends each item's JSON to one array,
 * writes the merged JSON to a cache file and adds FontInfo entries to the static
 * FontInfo.allFonts, downloading any missing thumbnail first. loadCachedFonts decides between that
 * query and restoreFromCache, which rebuilds allFonts from the cache file, using network
 * availability and a 24-hour window measured from the last stored query time. The shared
 * downloadTasks map links the query callback to each download listener: the TaskCallback's
 * onComplete is reported once no tracked thumbnail download remains. FontStore then merges the
 * default font, bundled asset fonts, system font folders, the catalog presets and loose files in
 * the fonts folder into one ordered FontItem list, decrypting fallback-named fonts through
 * resolveFontPath before building each Typeface.
 */
package app.core;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.analytics2.Analytics;
import app.asset.model.ContentItem;
import app.audio.recorder.AppPreferences;
import app.audio.recorder.FileUtils;
import app.audio.recorder.IoUtils;
import app.audio.recorder.LocaleUtils;
import app.capability.CapabilityDetector;
import app.cms.client.ContentPageResponse;
import app.cms.client.ContentUpdateTask;
import app.cms.client.TaskResult;
import d.c.a.e0.crypto.AesUtil;
import app.download.ApiManager;
import app.download2.DownloadNotifier;
import app.download2.DownloadTask;
import app.image.ThreadUtils;
import app.res.drawable.StorageDirs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontCache {

    /**
     * Log tag used by this class and, through getTag, by FontStore.
     */
    public static final String TAG = "l";
    /**
     * Only writeCacheFile submits work here, so cache writes run off the caller's thread.
     */
    public static final ExecutorService executor = ThreadUtils.newBoundedPool(3);
    /**
     * Thumbnail downloads in flight, keyed by content item name. An entry is put just before its
     * task is enqueued and removed by the listener on error, cancel or completion; the key also
     * stops one item from being queued twice.
     */
    public static final Map<String, DownloadTask> downloadTasks = new HashMap<>();

    /**
     * 根據緩存檔，重新建立font list
     *
     * @param taskCallback
     */
    public static void restoreFromCache(final TaskCallback taskCallback) {
        // Reads the cache synchronously; null covers both a missing file and a read or parse
        // failure, and either way is reported through onError.
        JSONObject jsonObject = readCacheJson();
        if (jsonObject != null) {
            try {
                // populateFromJson only appends, so clearing first keeps a repeated restore from
                // duplicating every entry.
                FontInfo.allFonts.clear();
                // populateFromJson signals onComplete itself, before the folder steps that follow
                // run.
                populateFromJson(new ContentPageResponse(jsonObject), taskCallback);
                // create fonts folder if not exists
                File temp = new File(App.getFontsPath());
                // Ensures the fonts folder and its no-media marker exist, since thumbnails and the
                // cache file are placed there.
                FileUtils.createDirectory(temp);
                FileUtils.createNoMediaFile(temp);
            } catch (Exception e) {
                // Entries appended before the exception stay in allFonts; only the error is
                // reported.
                taskCallback.onError(e);
            }
        } else {
            String msg = "[queryFontStylesFromCache]" + " jsonObject is null.";
            taskCallback.onError(new NullPointerException(msg));
        }
    }

    /**
     * step 1: 連接到 server API, 取得所有可用 Font
     *
     * @param taskCallback
     */
    public static void queryFontStyles(final TaskCallback taskCallback) {
        // onStart is reported once for the whole multi-page query, not per page.
        taskCallback.onStart();

        // Both accumulators travel through every page request and are only consumed when the last
        // page arrives.
        ArrayList<ContentItem> items = new ArrayList<>();
        JSONArray styles = new JSONArray();

        // Paging starts at 1, which the completion test in the callback depends on: pageNumber *
        // pageSize counts the items already requested.
        queryFontStylesRecursive(1, items, styles, taskCallback);
    }

    /**
     * Queries one page of font styles and continues with the next page until all pages are collected.
     */
    public static void queryFontStylesRecursive(
            final int pageNumber,
            final ArrayList<ContentItem> items,
            final JSONArray styles,
            final TaskCallback taskCallback
    ) {
        // The primary manager runs the content query; the alternate instance below runs the
        // thumbnail downloads.
        final ApiManager mManager = ApiManager.getInstance();
        final ApiManager mHostManager = ApiManager.getAltInstance();
        // A new callback is built for each page, closing over that page's number and the shared
        // accumulators.
        final ContentUpdateTask.UpdateCallback callback = new ContentUpdateTask.UpdateCallback() {
            @Override
            public void onCancel(Void data) {
                Log.e(TAG, "Query font style cancel");
            }

            @Override
            public void onCachedFile(File file) {
                // When the update task answers with a cached file, the timestamp is refreshed and
                // the list is rebuilt from the local cache JSON, and paging stops.
                touchCacheTime();
                restoreFromCache(taskCallback);
            }

            @Override
            public void onResult(ContentPageResponse contentPageResponse) {
                try {
                    contentPageResponse.getPublishDate();
                    long totalSize = contentPageResponse.getTotalSize();

                    long pageSize = contentPageResponse.getPageSize();
                    // Items from every page collect here; the download loop below runs over all of
                    // them once paging ends.
                    items.addAll(contentPageResponse.getItems());

                    // Each raw item JSON is copied into styles so that the cache written at the
                    // end holds all pages, not only the last one.
                    for (int j = 0; j < contentPageResponse.getItemsJson().length(); j++)
                        try {
                            styles.put(contentPageResponse.getItemsJson().get(j));
                        } catch (Exception e) {
                        }


                    // pageNumber is an int but pageSize is long, so the product is computed as
                    // long. Example: pageSize 20, totalSize 45 requests page 2 (20 < 45), then
                    // page 3 (40 < 45), and page 3 finishes (60 >= 45).
                    if (pageNumber * pageSize < totalSize) {
                        // Re-enters queryFontStylesRecursive through queryFontStylesPage with the
                        // same accumulators.
                        queryFontStylesPage(pageNumber + 1, items, styles, taskCallback);
                    } else {
                        // Stamped before the cache is written, so isCacheFresh counts its 24 hours
                        // from this finished query.
                        touchCacheTime();

                        // putContents places the merged items of every page into the last page's
                        // response; only when it reports success is the old cache replaced.
                        if (contentPageResponse.putContents(styles)) {
                            removeCacheFile();
                            // The delete above is synchronous while this write is queued on the
                            // executor, so the cache file is absent until the queued write runs.
                            writeCacheJson(contentPageResponse.getJson());
                        }

                        // create fonts folder if not exists
                        File temp = new File(App.getFontsPath());
                        FileUtils.createDirectory(temp);
                        FileUtils.createNoMediaFile(temp);

                        //File Download
                        ArrayList<String> fallbackList = FontInfo.getFallbackNames();

                        // Every collected item either becomes a FontInfo right away, when its
                        // thumbnail is already on disk, or gets a thumbnail download whose
                        // listener adds it later.
                        for (int i = 0; i < items.size(); i++) {
                            ContentItem contentItem = items.get(i);
                            String downloadedFilePath = App.getFontsPath();
                            FileUtils.createDirectory(new File(downloadedFilePath));
                            // The local thumbnail is named after the item's name with a .png
                            // suffix; its presence decides the branch below.
                            File thumbFile = new File(downloadedFilePath + File.separator + contentItem.getName() + ".png");


                            JSONArray tags = contentItem.getTags();
                            List<String> languages = new ArrayList<String>();
                            // Each tag is kept as a language label for sortByLanguage. A
                            // "Protected" tag also adds the item's label to the fallback names and
                            // ends the scan, so tags after it are not collected.
                            for (int k = 0; k < tags.length(); k++) {
                                String tag = tags.getString(k);
                                if (tag != null) {
                                    languages.add(tag);
                                }

                                if ("Protected".equals(tags.getString(k))
                                    && fallbackList != null
                                    && !fallbackList.contains(tags.getString(k))) {
                                    
                                    FontInfo.getFallbackNames().add(contentItem.getLabel());
                                    break;
                                }
                            }


                            // An existing thumbnail is treated as the entry being ready, so its
                            // FontInfo is added now without any network call.
                            if (thumbFile.exists()) {
                                //The thumbnail already exists, so it is not downloaded again.
                                String fontPath = contentItem.getFilePath();
                                // The extension is everything from the last dot of the remote
                                // path, e.g. "x/Abc.OTF" gives ".OTF", lowercased below to ".otf".
                                // A path without a dot makes substring(-1) throw, which the outer
                                // catch reports through onError.
                                String subfix = fontPath.substring(fontPath.lastIndexOf("."));

                                // Stays null for any other extension; FontStore later skips
                                // presets whose type is neither TTF nor OTF.
                                FontInfo.FontType type = null;

                                if (".ttf".equals(subfix.toLowerCase())) {
                                    type = FontInfo.FontType.TTF;
                                } else if (".otf".equals(subfix.toLowerCase())) {
                                    type = FontInfo.FontType.OTF;
                                }
                                FontInfo presetFontInfo = new FontInfo(contentItem.getLabel(), contentItem.getLabel(), contentItem.getFilePath(),
                                    thumbFile.toString(), contentItem.getName(), 0, type, true, languages);

                                FontInfo.allFonts.add(presetFontInfo);


                                // Completes here only when nothing was ever queued and this is the
                                // last item. Example: three items whose thumbnails all exist fire
                                // onComplete once, at i == 2. If any item queued a download,
                                // completion is left to the listener when the map empties.
                                if (getDownloadTasks().size() == 0 && i == items.size() - 1) {
                                    taskCallback.onComplete();
                                }

                            } else {
                                //The thumbnail is missing, download it.
                                String thumbPath = contentItem.getThumbPath().replace(" ", "%20");
                                DownloadTask.DownloadListener downloadListener = createDownloadCallback(contentItem, taskCallback);

                                // An item already being downloaded is not queued again; its
                                // earlier listener adds it when that download completes.
                                if (!getDownloadTasks().containsKey(contentItem.getName())) {
                                    DownloadTask thumbDownloadTask;
                                    thumbDownloadTask = new DownloadTask(URI.create(thumbPath), thumbFile, downloadListener);

                                    Log.d(TAG, "Task: downloadTaskMap size = " + getDownloadTasks().size());
                                    // Registered before enqueueing, so the listener always finds
                                    // the entry it removes.
                                    getDownloadTasks().put(contentItem.getName(), thumbDownloadTask);
                                    mHostManager.enqueueTask(thumbDownloadTask);
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    // Any failure while handling a page, including JSON tag reads and path
                    // parsing, ends the query with onError; items already added to allFonts stay
                    // there.
                    taskCallback.onError(e);
                }
            }

            @Override
            public void onError(TaskResult taskResult) {
                Log.e(TAG, "Query font style error = " + taskResult);
                // The server error is wrapped in an Exception so callers get the same error type
                // as from the other failure paths.
                taskCallback.onError(new Exception("Query font style error = " + taskResult));
            }
        };

        // One update task per page, run on the primary manager.
        ContentUpdateTask task = new ContentUpdateTask(mManager, 5, pageNumber, callback);


        mManager.enqueueTask(task);
    }

    public static void queryFontStylesPage(
            final int pageNumber,
            final ArrayList<ContentItem> items,
            final JSONArray styles,
            final TaskCallback taskCallback
    ) {
        // Delegates straight back, so each later page gets its own task and callback.
        queryFontStylesRecursive(pageNumber, items, styles, taskCallback);
    }


    /**
     * Delete the cached json file if it exists
     */
    public static void removeCacheFile() {
        // Delegates to deleteCacheFile.
        deleteCacheFile();
    }

    /**
     * Write json to the cache file
     *
     * @param jsonObject
     */
    public static void writeCacheJson(JSONObject jsonObject) {
        // Delegates to writeCacheFile, so the write itself happens later on the executor.
        writeCacheFile(jsonObject);
    }

    public static void deleteCacheFile() {
        File cacheFile = getCacheListFile();
        if (cacheFile != null) {
            // The delete result is ignored; a missing file leaves nothing to do.
            cacheFile.delete();
        }
    }

    public static void deleteFontFiles() {
        // Only FontInfo.presets files are removed, not the downloaded catalog entries in allFonts.
        FontStore.deleteFontFileSet();
    }

    public static void saveCacheTime() {
        // Epoch milliseconds are stored through CapabilityDetector; getCacheTime reads the same
        // value back for isCacheFresh.
        long now = System.currentTimeMillis();
        CapabilityDetector.setLastQueryTime(now);
    }

    public static void writeCacheFile(final JSONObject json) {
        // The JSON object is captured by the runnable and serialized when the task runs, not when
        // it is submitted.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File temp = new File(App.getFontsPath());
                // Recreates the fonts folder if it was removed before this task ran.
                if (!temp.exists()) {
                    temp.mkdirs();
                }

                File cacheFile = FontCache.getCacheFile();
                if (cacheFile == null) {
                    return;
                }

                BufferedWriter bw = null;
                FileWriter fw = null;

                try {
                    if (!cacheFile.exists()) {
                        cacheFile.createNewFile();
                    }
                    try {
                        // false opens in overwrite mode, so a shorter JSON leaves no tail of the
                        // previous cache.
                        fw = new FileWriter(cacheFile, false);
                        bw = new BufferedWriter(fw);
                        bw.write(json.toString());
                    } finally {
                        // Closing the BufferedWriter flushes the buffered JSON to disk; without it
                        // the file could stay empty or partial.
                        if (bw != null) {
                            bw.close();
                        }
                        if (fw != null) {
                            fw.close();
                        }
                    }
                } catch (Exception e) {
                    // Write failures are only logged; the caller has already moved on and is never
                    // told.
                    Log.e(TAG, "write json file to cache " + cacheFile.getPath() + " fail");
                    Log.e(TAG, "write json file to cache fail exception" + e);
                }
            }
        });
    }

    public static String getTag() {
        // Returns the log tag so FontStore can log under the same tag.
        return TAG;
    }

    public static File getCacheFile() {
        // Same file as getCacheListFile.
        return getCacheListFile();
    }

    public static void touchCacheTime() {
        // Alias for saveCacheTime.
        saveCacheTime();
    }

    /**
     * Load the font styles from the cache file when offline or when the cache is fresh, else query the server.
     */
    public static void loadCachedFonts(final TaskCallback taskCallback) {
        // Picks the source of the catalog; all three branches end in the same TaskCallback.
        File cacheFile = getCacheFile();
        if (cacheFile == null) {
            return;
        }
        // Offline with a cache file: restores it whatever its age.
        if (!App.isNetworkAvailable() && cacheFile.exists()) {
            restoreFromCache(taskCallback);
        } else if (cacheFile.exists() && isCacheFresh()) {
            restoreFromCache(taskCallback);
        } else {
            // Reached with no cache file, or online with a stale cache, and also when offline with
            // no cache file.
            queryFontStyles(taskCallback);
        }
    }

    /**
     * A class containing meta information about font list
     */
    public static class FontItem {
        /**
         * Shown as the family name; reorderFonts and sortByLanguage also use it to find and drop
         * the default entry.
         */
        public final String name;
        /**
         * Either "__DEFAULT__", "asset:" plus a file name, or an absolute file path; loadTypeface
         * interprets these three forms.
         */
        public final String path;

        public Typeface typeface;
        public String id;
        public String category;
        /**
         * reorderFonts puts items with a non-null value, even an empty string, ahead of those with
         * null.
         */
        public String thumbnailUrl;
        /**
         * Catalog presets with a non-zero iconRes store that value here.
         */
        public int styleIndex;
        public boolean selected;
        public ContentUpdateTask download;
        public DownloadTask downloader;
        public View view;
        /**
         * Premium presets get the negation of a stored preference; storage fonts are created with
         * true.
         */
        public boolean browsed;
        /**
         * Used by sortByLanguage; null or empty places the item in the last language group.
         */
        public List<String> languages;

        /**
         * Used for the default, asset and system fonts; category, thumbnailUrl and languages stay
         * null, so these items sort after the ones with thumbnails and last by language.
         */
        public FontItem(String name, String path, Typeface typeface) {
            this.name = name;
            this.path = path;
            this.typeface = typeface;
            id = null;
            styleIndex = 0;
            selected = false;
            download = null;
            downloader = null;
            view = null;
            browsed = false;
        }

        /**
         * Leaves thumbnailUrl null, so reorderFonts moves these items behind the ones that have a
         * thumbnail.
         */
        public FontItem(String name, String path, Typeface typeface, String id, int styleIndex, boolean browsed, List<String> languages) {
            this.name = name;
            this.path = path;
            this.typeface = typeface;
            this.id = id;
            this.styleIndex = styleIndex;
            selected = false;
            download = null;
            downloader = null;
            view = null;
            this.browsed = browsed;
            this.languages = languages;
        }

        /**
         * Sets thumbnailUrl from thumbPath while styleIndex keeps its default of 0.
         */
        public FontItem(String name, String path, Typeface typeface, String id,
                        String category, boolean browsed, String thumbPath, List<String> languages) {
            this.name = name;
            this.path = path;
            this.typeface = typeface;
            this.id = id;
            this.category = category;
            selected = false;
            download = null;
            downloader = null;
            view = null;
            this.browsed = browsed;
            thumbnailUrl = thumbPath;
            this.languages = languages;
        }

    }

    /**
     * A internal class that use to load the system fonts list
     */
    public static class FontStore {
        /**
         * Rebuilt in place by loadSystemFonts and loadDefaultOnly; getFonts returns this same
         * instance, so callers see every rebuild.
         */
        public static final ArrayList<FontItem> fonts = new ArrayList<>();
        /**
         * Candidate system font folders, used only when canListDirectory accepts them.
         */
        public static final String[] SYSTEM_FONT_DIRS = {
            "/system/fonts",
            "/system/font",
            "/data/fonts"
        };
        /**
         * Set only at the end of loadSystemFonts; loadDefaultOnly leaves it unchanged.
         */
        public static boolean systemLoaded = false;

        /**
         * @return an array list of font
         */
        public static ArrayList<FontItem> getFonts() {
            return fonts;
        }

        public static boolean isSystemLoaded() {
            return systemLoaded;
        }

        /**
         * Check if the system support list the fonts in a certain directory
         *
         * @param path the font directory
         * @return true if system support
         */
        public static boolean canListDirectory(String path) {
            if (path == null) {
                return false;
            }
            File file = new File(path);
            // listFiles is null when the path is not a directory or cannot be read, so such
            // folders are left out.
            return file.exists() && file.listFiles() != null;
        }

        /**
         * Load the system Fonts
         */
        public static void loadSystemFonts() {
            // Starts from an empty list on every call.
            fonts.clear();

            // families dedupes by display name and fids by id; the asset loader fills only fids,
            // so families is still empty when system fonts are read.
            ArrayList<String> families = new ArrayList<>();
            ArrayList<String> fids = new ArrayList<>();

            // Added first here, though reorderFonts later removes it and adds a fresh default at
            // the head anyway.
            FontItem defaultTypeface = createDefaultFont();
            fonts.add(defaultTypeface);

            // 取得 Assets FONTS 資訊
            loadAssetFonts(fids);

            // load system fonts
            Typeface typeface = null;

            String fontPath = null;
            FontItem fontItem = null;
            // One reader serves every file; readFontFamilyName replaces its file field on each
            // call.
            TtfNameReader reader = new TtfNameReader();
            String family = null;

            // possible system font directories
            ArrayList<File> dirs = new ArrayList<>();
            // get available paths
            for (String directoryPath : SYSTEM_FONT_DIRS) {
                if (canListDirectory(directoryPath)) {
                    dirs.add(new File(directoryPath));
                }
            }

            // Read system fonts
            for (File dir : dirs) {
                File[] fontFiles = dir.listFiles();
                for (File fontFile : fontFiles) {
                    // Read font name
                    family = reader.readFontFamilyName(fontFile.getAbsolutePath());
                    if (family != null) {
                        try {
                            typeface = Typeface.createFromFile(fontFile.getAbsolutePath());
                            fontPath = fontFile.getAbsolutePath();
                            fontItem = new FontItem(family, fontPath, typeface);
                            // The first file with a given family wins, so a later copy in another
                            // folder is dropped; family names containing the literal excluded
                            // marker are left out entirely.
                            if (!family.contains("MIUI EX") &&
                                !families.contains(family)) {
                                families.add(family);
                                fonts.add(fontItem);
                            }
                        } catch (Exception e) {
                            // ignore cache font file error
                            Analytics.logException(new Exception("Could not load typeface: " + family + "\npath = " + fontFile.getAbsolutePath(), e));
                            // A bad system font file is logged and skipped; the remaining files
                            // still load.
                            Log.e("FontManager", "Could not load typeface: " + family + " " + e.getMessage());
                        }
                    }
                }
            }

            File fontsFolder = StorageDirs.getFontsDir();

            Map<String, String> nameMaps = FontInfo.nameAliases;
            //fetch the font file name from default or downloaded list.
            for (FontInfo preset : FontInfo.allFonts) {

                File fontFile = null;
                // Reset for each preset so a missing file yields a null typeface instead of the
                // previous preset's.
                typeface = null;
                String name = preset.name;
                if (preset.getType() == FontInfo.FontType.TTF) {
                    // font is specified as true-type font
                    fontFile = new File(fontsFolder.getAbsolutePath(), name + ".ttf");
                } else if (preset.getType() == FontInfo.FontType.OTF) {
                    // font is specified as open-type font
                    fontFile = new File(fontsFolder.getAbsolutePath(), name + ".otf");
                } else {
                    // Presets with a null or other type are not listed.
                    continue;
                }

                // read typeface if it exists
                if (fontFile.exists()) {
                    try {
                        // resolveFontPath swaps in a decrypted copy for fallback-named fonts; a
                        // failure leaves typeface null and the item is still listed.
                        typeface = Typeface.createFromFile(FontCache.resolveFontPath(fontFile.getAbsolutePath()));
                    } catch (Exception e) {
                        // ignore create typeface failed
                        Log.e(FontCache.getTag(), "Create typeface failed: " + "Exception = " + e);
                    }
                }

                // Create font item
                FontItem item;
                family = preset.displayName;
                // With a non-zero iconRes, that value goes into styleIndex and thumbnailUrl stays
                // null, so reorderFonts moves the item to the end. Otherwise url becomes
                // thumbnailUrl and hash becomes category.
                if (preset.iconRes != 0) {
                    String iconUri = fontFile.getAbsolutePath();
                    item = new FontItem(family, iconUri, typeface, name, preset.iconRes, preset.premium, preset.fallbacks);
                } else {
                    String iconUri = fontFile.getAbsolutePath();
                    item = new FontItem(family, iconUri, typeface, name, preset.hash, preset.premium, preset.url, preset.fallbacks);
                }

                // get browsed flag
                if (preset.premium) {
                    // Per-font preference key, e.g. a preset named "Abc" uses
                    // "Is_Browsed_Sticker_Abc".
                    String k = "Is_Browsed_Sticker_" + name;
                    boolean isBrowsed = AppPreferences.getBoolean2(k, App.getAppContext());
                    // Stores the negation: a stored true gives browsed false, and false gives
                    // browsed true.
                    item.browsed = !isBrowsed;
                }

                // add to font list
                if (!families.contains(family)) {
                    families.add(family);
                    // Recording the id here makes loadStorageFonts skip a file whose base name
                    // equals this preset's name.
                    fids.add(name);
                    fonts.add(item);
                }
            }

            //Add loaded from storage
            loadStorageFonts(families, fids);

            // Language grouping first, then reorderFonts splits by thumbnail; both keep relative
            // order, so items stay in language order within each thumbnail group.
            sortByLanguage(fonts);
            reorderFonts(fonts);
            // Set only after the full rebuild, so isFontsLoaded stays false if any step above
            // throws.
            systemLoaded = true;
        }

        /**
         * Load fonts files from assets folder
         *
         * @param fids a list of loaded font ids
         */
        public static void loadAssetFonts(ArrayList<String> fids) {
            // Bundled files loaded from the app assets under "font/".
            String[] fontFileNames = {
                "Airstream NF.ttf",
                "Amaranth.ttf",
                "Avrile Sans.ttf",
                "Avrile Sans Black.ttf",
                "Boogaloo.ttf",
                "CantoraOne.ttf",
                "CentreClawsSlant.ttf",
                "Changa One.ttf",
                "Convergence.ttf",
                "Courgette.ttf",
                "D-DIN.otf",
                "Fenix.ttf",
                "Fredoka One.ttf",
                "Galdeano.ttf",
                "Gochi Hand.ttf",
                "Jua.ttf",
                "Lemon.ttf",
                "Mogra.ttf",
                "Prociono.ttf",
                "Raleway.ttf",
                "Squada One.ttf",
                "Tauri.ttf"
            };
            int c = 0;
            while (c < fontFileNames.length) {
                String fontFileName = fontFileNames[c];
                // Splits on dots; only names with exactly one dot load, e.g. "D-DIN.otf" gives
                // ["D-DIN", "otf"], while a name like "A.B.ttf" (3 tokens) would be skipped.
                String[] tokens = fontFileName.split("\\.");
                if (tokens.length == 2) {
                    String familyName = tokens[0];
                    try {
                        // createFromAsset throws a RuntimeException when the asset cannot be read;
                        // that font is logged and skipped.
                        Typeface typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "font/" + fontFileName);  // asset file
                        // The "asset:" prefix tells loadTypeface to read from assets rather than
                        // from a file.
                        String fontPath = "asset:" + fontFileName;
                        FontItem item = new FontItem(familyName, fontPath, typeface);

                        // Deduped by family name within fids; a repeated name keeps the first
                        // entry.
                        if (!fids.contains(familyName)) {
                            fids.add(familyName);
                            fonts.add(item);
                        }
                    } catch (RuntimeException | OutOfMemoryError e) {
                        Analytics.logException(e);
                    }
                }
                c++;
            }
        }

        /**
         * Load the fonts path in {@link App#getFontsPath}
         *
         * @param families a list of family name
         * @param fids     a list of id name
         */
        public static void loadStorageFonts(ArrayList<String> families, ArrayList<String> fids) {
            String path = App.getFontsPath();
            File file = new File(path);
            // Lists the fonts folder as given by App.getFontsPath, which may differ from the
            // StorageDirs folder used for presets.
            File[] children = file.listFiles();

            // If the path is empty.
            if (children == null) {
                // null also means the folder is missing or unreadable; an empty folder gives a
                // zero-length array and the loop does nothing.
                return;
            }

            for (int c = 0; c < children.length; c++) {

                String aFile = children[c].getName();
                String familyName = "";
                String idName = "";
                // Files without a dot are skipped. Example: "Abc.TTF" gives familyName and idName
                // "Abc" and suffix ".TTF".
                if (aFile.lastIndexOf(".") >= 0 && aFile.lastIndexOf(".") < aFile.length()) {
                    familyName = aFile.substring(0, aFile.lastIndexOf("."));
                    idName = familyName;
                    String suffixName = aFile.substring(aFile.lastIndexOf("."));

                    // A base name already used by a system font, preset or earlier file is
                    // skipped.
                    if (!families.contains(familyName) &&
                        !fids.contains(idName)) {

                        // Both lists are updated before the extension check, for every new base
                        // name in the folder.
                        families.add(familyName);
                        fids.add(idName);

                        File fontsFolder = new File(App.getFontsPath());
                        File aFontFile = null;
                        Typeface typeface = null;

                        //Load only the TTF and OTF format font, other or unknown font format will not show on the Font Library or Fonts Style.
                        if (".ttf".equals(suffixName.toLowerCase())) {
                            // font is specified as true-type font
                            aFontFile = new File(fontsFolder.getAbsolutePath(), idName + ".ttf");
                        } else if (".otf".equals(suffixName.toLowerCase())) {
                            // font is specified as open-type font
                            aFontFile = new File(fontsFolder.getAbsolutePath(), idName + ".otf");
                        } else {
                            // Any other extension is not listed.
                            continue;
                        }

                        // read typeface if it exists
                        if (aFontFile.exists()) {
                            try {
                                typeface = Typeface.createFromFile(FontCache.resolveFontPath(aFontFile.getAbsolutePath()));
                            } catch (Exception e) {
                                // ignore create typeface failed
                                Analytics.logMessage("Create typeface failed: " + idName);
                                Analytics.logException(e);
                            }
                        }

                        // Create font item
                        FontItem item;
                        String family = idName;
                        // Only files that load are added, with thumbnailUrl "" and no languages:
                        // reorderFonts puts them in the thumbnail group, and sortByLanguage puts
                        // them last.
                        if (typeface != null) {
                            String iconUri = aFontFile.getAbsolutePath();
                            item = new FontItem(family, iconUri, typeface, idName, "", true, "", null);
                            // add to font list
                            fonts.add(item);
                        }
                    }
                }
            }
        }

        public static void loadDefaultOnly() {
            // Lighter rebuild with only the default and asset fonts; it neither sorts nor sets
            // systemLoaded.
            fonts.clear();
            ArrayList<String> fids = new ArrayList<>();
            FontItem defaultTypeface = createDefaultFont();
            fonts.add(defaultTypeface);
            // 取得 Assets FONTS 資訊
            loadAssetFonts(fids);
        }

        public static void deleteFontFileSet() {
            // Deletes only the FontInfo.presets files in the App fonts folder, named by preset
            // name plus the extension for its type.
            for (FontInfo preset : FontInfo.presets) {
                File fontFile = null;
                String name = preset.name;
                File fontsFolder = new File(App.getFontsPath());
                if (preset.getType() == FontInfo.FontType.TTF) {
                    // font is specified as true-type font
                    fontFile = new File(fontsFolder.getAbsolutePath(), name + ".ttf");
                } else if (preset.getType() == FontInfo.FontType.OTF) {
                    // font is specified as open-type font
                    fontFile = new File(fontsFolder.getAbsolutePath(), name + ".otf");
                } else {
                    continue;
                }
                if (fontFile != null && fontFile.exists()) {
                    // Success is logged; a failed delete is silent.
                    if (fontFile.delete()) {
                        Log.d(FontCache.getTag(), "Font deleted. ID = " + name);
                    }
                }
            }
        }


        /**
         * Place no thumbnail font style to the end of the {@code fonts}
         *
         * @param fonts
         */
        public static void reorderFonts(ArrayList<FontItem> fonts) {
            // Stable two-way split: items with a thumbnailUrl first, then the rest, each in its
            // current order.
            List<FontItem> l1 = new ArrayList<>();
            List<FontItem> l2 = new ArrayList<>();

            // A fresh default item replaces whatever default was in the list, matched by name
            // only.
            FontItem defaultTypeface = createDefaultFont();

            for (FontItem item : fonts) {

                // Any item whose name equals the default string is dropped, not only the original
                // default entry.
                if (item.name.equals(defaultTypeface.name)) {
                    continue;
                }

                if (item.thumbnailUrl != null) {
                    l1.add(item);
                } else {
                    l2.add(item);
                }
            }

            fonts.clear();
            fonts.add(defaultTypeface);
            fonts.addAll(l1);
            fonts.addAll(l2);
        }

        /**
         * Place certain language font to the from side of the {@code fonts}
         *
         * <li>1. {@code fonts} to {@code l1}, if the font language match either of current locale</li>
         * <li>2. {@code fonts} to {@code l2}, if the font language match current locale or simplified Chinese and locale equal to traditional Chinese, or traditional Chinese and locale equal to simplified Chinese</li>
         * <li>3. {@code fonts} to {@code l3}, if font language doesn't contain any of current locale</li>
         * <li>4. put {@code l1},{@code l2},{@code l3} to {@code fonts}</li>
         *
         * @param fonts
         */
        public static void sortByLanguage(ArrayList<FontItem> fonts) {
            // Only five legacy codes are recognized; any other locale is treated as English.
            String locale = LocaleUtils.getLegacyLanguageCode();
            if (!locale.equals("cht") &&
                !locale.equals("chs") &&
                !locale.equals("kor") &&
                !locale.equals("jpn") &&
                !locale.equals("enu")) {
                locale = "enu"; //English by default
            }

            List<FontItem> l1 = new ArrayList<>();
            List<FontItem> l2 = new ArrayList<>();
            List<FontItem> l3 = new ArrayList<>();

            FontItem defaultTypeface = createDefaultFont();

            for (FontItem item : fonts) {

                if (item.name.equals(defaultTypeface.name)) {
                    continue;
                }

                // Items with no language tags always go to the last group.
                if (item.languages == null || item.languages.size() == 0) {
                    l3.add(item);
                    continue;
                }
                // Tags must match these exact strings. Example with locale "cht": tags ["繁體中文"] go
                // to l1, ["简体中文"] to l2, ["English"] to l3.
                if ((locale.equals("cht") && item.languages.contains("繁體中文")) ||
                    (locale.equals("chs") && item.languages.contains("简体中文")) ||
                    (locale.equals("kor") && item.languages.contains("한국어")) ||
                    (locale.equals("jpn") && item.languages.contains("日本語")) ||
                    (locale.equals("enu") && item.languages.contains("English"))) {
                    l1.add(item);
                } else if ((locale.equals("cht") && item.languages.contains("简体中文")) ||
                    (locale.equals("chs") && item.languages.contains("繁體中文"))) {
                    l2.add(item);
                } else {
                    l3.add(item);
                }
            }

            // Default first, then the three groups, each keeping its original relative order.
            fonts.clear();
            fonts.add(defaultTypeface);
            fonts.addAll(l1);
            fonts.addAll(l2);
            fonts.addAll(l3);
        }
    }

    /**
     * For Font TTF file.
     */
    public static class TtfNameReader {
        /**
         * Holds the open file for the read helpers, so one reader instance handles one file at a
         * time.
         */
        public RandomAccessFile file = null;

        /**
         * Reads the font name of a TrueType font.
         */
        public String readFontFamilyName(String path) {
            try {
                file = new RandomAccessFile(path, "r");
                // The first four bytes are read big-endian and compared with the two header values
                // accepted here; any other header returns null.
                int tag = readInt32();
                if (tag == 0x74727565 || tag == 0x00010000) {
                    // n is the number of table records that follow the header fields skipped
                    // below.
                    int n = readUInt16();
                    readUInt16(); // searchRange
                    readUInt16(); // entrySelector
                    readUInt16(); // rangeShift
                    // Each record is four 32-bit fields: tag, checksum, offset and length.
                    for (int i = 0; i < n; ++i) {
                        int id = readInt32();
                        readInt32(); // checksum
                        int offset = readInt32();
                        int length = readInt32();
                        if (id == 0x6e616d65) { // "name"
                            // The table is read whole into memory, sized by the length field from
                            // the file.
                            byte[] table = new byte[length];
                            file.seek(offset);
                            readFully(table);
                            // Count is at byte 2 and the string area offset at byte 4; name
                            // records begin at byte 6, each 12 bytes long.
                            int count = readUInt16At(table, 2);
                            int stringOffset = readUInt16At(table, 4);
                            for (int j = 0; j < count; ++j) {
                                // Example: record j = 2 starts at 6 + 2 * 12 = 30.
                                int start = 6 + j * 12;
                                // Within a record the platform id is at +0, the name id at +6, the
                                // string length at +8 and its offset at +10.
                                int platformId = readUInt16At(table, start + 0);
                                int nameId = readUInt16At(table, start + 6);
                                // Only a record with these exact two ids is used; all others are
                                // passed over.
                                if (nameId == 0x04 && platformId == 0x01) {
                                    int len = readUInt16At(table, start + 8);
                                    int off = readUInt16At(table, start + 10) + stringOffset;

                                    // The string must end inside the table. Example: table length
                                    // 400, stringOffset 100, record offset 20, len 30 gives off
                                    // 120, and 150 < 400 is accepted.
                                    if (off >= 0 && off + len < length) {
                                        // Bytes are decoded with the platform default charset.
                                        return new String(table, off, len);
                                    }

                                }
                            }
                        }
                    }
                }
                // Null when the header is not accepted or no matching name record fits.
                return null;
            } catch (IOException e) {
                // Any I/O failure, including a short read, yields null so the caller skips the
                // file.
                return null;
            } finally {
                // Closes the handle on every path, including the early returns.
                IoUtils.closeQuietly(file);
            }
        }

        public final int readUInt16At(byte[] u, int offset) {
            // Big-endian unsigned 16-bit from the array, e.g. bytes 0x01, 0x02 give 258.
            return ((u[offset] & 0xFF) << 8) | (u[offset + 1] & 0xFF);
        }

        public final void readFully(byte[] b) throws IOException {
            // One read must fill the buffer; a shorter count becomes an IOException and therefore
            // a null name.
            if (file.read(b) != b.length) {
                throw new IOException();
            }
        }

        public final int readUInt8() throws IOException {
            // read() returns -1 at end of file, which the mask turns into 0xFF.
            return file.read() & 0xFF;
        }

        public final int readInt32() throws IOException {
            int b1 = readUInt8();
            int b2 = readUInt8();
            int b3 = readUInt8();
            int b4 = readUInt8();
            // Big-endian; a set top bit gives a negative int, which the equality tests above still
            // compare correctly.
            return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
        }

        public final int readUInt16() throws IOException {
            int b1 = readUInt8();
            int b2 = readUInt8();
            // Big-endian unsigned 16-bit value between 0 and 65535.
            return (b1 << 8) | b2;
        }
    }

    public static boolean isFontsLoaded() {
        // True only after a full loadSystemFonts run.
        return FontStore.isSystemLoaded();
    }

    public static void loadFonts() {
        // Rebuilds the full list synchronously on the calling thread.
        FontStore.loadSystemFonts();
    }

    public static void loadDefaultFonts() {
        // Default and asset fonts only.
        FontStore.loadDefaultOnly();
    }

    public static List<FontItem> getFontList() {
        // The same list instance FontStore rebuilds in place.
        return FontStore.getFonts();
    }

    public static FontItem createDefaultFont() {
        //設定在font list 最前面的預設字型
        String s = App.getStringRes(R.string.defaultString);
        // A new item on each call, named from a string resource; "__DEFAULT__" is the path
        // loadTypeface maps to Typeface.DEFAULT.
        return new FontItem(s, "__DEFAULT__", android.graphics.Typeface.DEFAULT);
    }

    public static int getCacheVersion() {
        // Passed to AesUtil.decryptFile as its version argument.
        return 0;
    }

    public static File resolveFontPath(String fontPath) {
        // Wraps the path so resolveFontFile can apply the fallback check.
        File file = new File(fontPath);
        return resolveFontFile(file);
    }

    public static File resolveFontFile(File file) {
        String fullPath = file.toString();
        int lastDotIdx = fullPath.lastIndexOf('.');
        // A path with no dot is returned unchanged.
        if (lastDotIdx < 0) {
            return file;
        }
        String ext = fullPath.substring(lastDotIdx);// includes '.'
        // Example: "/a/fonts/Abc.ttf" gives ext ".ttf" and base name "Abc", the value checked
        // against the fallback names.
        String path = fullPath.substring(fullPath.lastIndexOf('/')+1, lastDotIdx);

        if(FontInfo.isFallback(path)) {
            // decrypt into the internal fonts folder
            File dir = new File(App.getInternalFontsPath());
            // A plain file occupying the folder name is removed so mkdirs can create the folder.
            if(dir.exists() && !dir.isDirectory()) {
                dir.delete();
            }
            if(!dir.exists()) {
                dir.mkdirs();
            }
            try {
                File dest = new File(dir.toString() + File.separator + path + ext);
                // Decrypts only once; an existing decrypted copy is reused on later calls.
                if(!dest.exists()) {

                    AesUtil.decryptFile(file.toString(), dest.toString(),
                            getCacheVersion());
                }
                // Reached only after a successful decrypt or an existing copy; on an exception the
                // original path is returned.
                file = dest;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        return file;
    }

    /**
     * Loads the typeface for a font path: the default font, an asset font or a font file.
     *
     * @param path
     * @return
     */
    public static Typeface loadTypeface(String path) {
        Typeface typeface = Typeface.DEFAULT;
        // The default marker is matched ignoring case and returns Typeface.DEFAULT.
        if (!"__DEFAULT__".equalsIgnoreCase(path)) {
            if (path.contains("asset:")) {
                // Every "asset:" occurrence is removed and the rest is read from the assets
                // "font/" folder; failures here are not caught.
                String fileName = path.replace("asset:", "");
                typeface = Typeface.createFromAsset(App.getAppContext().getAssets(), "font/" + fileName);
            }
            else {
                try {
                    // On a RuntimeException the stack trace is printed and Typeface.DEFAULT is
                    // returned.
                    typeface = Typeface.createFromFile(resolveFontPath(path));
                } catch (RuntimeException rte) {
                    rte.printStackTrace();
                }
            }
        }
        return typeface;
    }

    public static long getCacheTime() {
        // The value stored by saveCacheTime.
        return CapabilityDetector.getLastQueryTime();
    }

    public static boolean isCacheFresh() {
        long now = System.currentTimeMillis();
        // 24 * 3600 * 1000 = 86,400,000 ms fits in an int. Example: a query stored 10 hours ago is
        // fresh; one 25 hours ago is not.
        return now - getCacheTime() < 24 * 3600 * 1000; // 24 hours
    }

    public static File getCacheListFile() {
        // Fixed name "cache.list" inside the fonts folder; a new File object is returned on every
        // call.
        return new File(App.getFontsPath() + File.separator + "cache.list");
    }

    /**
     * One listener per thumbnail download; each shares the same downloadTasks map and
     * TaskCallback.
     */
    public static DownloadTask.DownloadListener createDownloadCallback(final ContentItem contentItem, final TaskCallback taskCallback) {
        return new DownloadTask.DownloadListener() {

            @Override
            public void onStart() {
                DownloadNotifier.notifyCancel(this);
            }

            @Override
            public void onError(Exception e) {
                // The entry is removed first, which may fire onComplete before the error message
                // below is sent.
                removeDownloadTask();
                if (!App.isNetworkAvailable()) {
                    // The message is chosen by current network state and sent as a string resource
                    // id through onProgress.
                    taskCallback.onProgress(R.string.network_not_available);
                } else {
                    taskCallback.onProgress(R.string.download_fail);
                }
            }

            @Override
            public void onProgress(long downloaded, long total) {
                // Progress is only forwarded to the notifier and does not touch the map.
                DownloadNotifier.notifyProgress(this, downloaded, total);
            }

            @Override
            public void onFinish() {
                // Only notifies; the map entry is removed in onComplete, not here.
                DownloadNotifier.notifyFinish(this);
            }

            @Override
            public void cancel() {
                //the user has been cancelled the downloaded tasks.
                removeDownloadTask();
            }

            private void removeDownloadTask() {
                // Removes by item name; when the map becomes empty, onComplete fires. Example: two
                // downloads in flight, the first removal leaves one, the second leaves zero and
                // completes. Errors and cancels count the same as successes.
                getDownloadTasks().remove(contentItem.getName());

                if (getDownloadTasks().size() == 0) {
                    taskCallback.onComplete();
                }
            }

            @Override
            public void onComplete(File file) {
                String fontPath = contentItem.getFilePath();
                // Same extension rule as the query callback, lowercased once here; a path without
                // a dot throws.
                String subfix = fontPath.substring(fontPath.lastIndexOf(".")).toLowerCase();

                FontInfo.FontType type = null;

                if (".ttf".equals(subfix)) {
                    type = FontInfo.FontType.TTF;
                } else if (".otf".equals(subfix)) {
                    type = FontInfo.FontType.OTF;
                }

                //add language tag
                JSONArray tags = contentItem.getTags();
                List<String> languages = new ArrayList<String>();
                // Tags are kept as languages; a JSONException skips that tag. Unlike the query
                // loop, "Protected" is not checked here.
                for (int k = 0; k < tags.length(); k++) {
                    try {
                        String tag = tags.getString(k);
                        if (tag != null) {
                            languages.add(tag);
                        }
                    } catch (JSONException je) {
                    }
                }
                // The file passed in is the downloaded thumbnail, stored as the entry's thumbnail
                // path.
                FontInfo presetFontInfo = new FontInfo(contentItem.getLabel(), contentItem.getLabel(), contentItem.getFilePath(),
                    file.toString(), contentItem.getName(), 0, type, true, languages);

                // Added only when the thumbnail arrives, so failed or cancelled items stay out of
                // allFonts.
                FontInfo.allFonts.add(presetFontInfo);

                // Removed last, so if this was the final download, onComplete fires after the
                // entry is in allFonts.
                removeDownloadTask();
            }
        };
    }

    /**
     * Appends one FontInfo per cached item without downloading anything; the caller clears
     * allFonts beforehand.
     */
    public static void populateFromJson(ContentPageResponse contentPageResponse, final TaskCallback taskCallback) {

        ArrayList<ContentItem> contentItems = contentPageResponse.getItems();
        ArrayList<String> fallbackList = FontInfo.getFallbackNames();

        for (int i = 0; i < contentItems.size(); i++) {
            ContentItem contentItem = contentItems.get(i);

            String fontPath = contentItem.getFilePath();
            // A file path without a dot throws here, and restoreFromCache reports that through
            // onError.
            String subfix = fontPath.substring(fontPath.lastIndexOf("."));

            FontInfo.FontType type = null;

            if (".ttf".equals(subfix.toLowerCase())) {
                type = FontInfo.FontType.TTF;
            } else if (".otf".equals(subfix.toLowerCase())) {
                type = FontInfo.FontType.OTF;
            }

            // The thumbnail path is built whether or not the file exists.
            String thumbPath = App.getFontsPath() + File.separator + contentItem.getName() + ".png";

            //add language tag
            JSONArray tags = contentItem.getTags();
            List<String> languages = new ArrayList<String>();
            for (int k = 0; k < tags.length(); k++) {
                try {
                    String tag = tags.getString(k);
                    if (tag != null) {
                        languages.add(tag);
                    }

                    // Same rule as the query callback: "Protected" adds the item's label to the
                    // fallback names and stops reading tags.
                    if ("Protected".equals(tags.getString(k)) &&
                        fallbackList != null &&
                        !fallbackList.contains(tags.getString(k))) {
                        
                        FontInfo.getFallbackNames().add(contentItem.getLabel());
                        break;
                    }
                } catch (JSONException je) {
                    // A bad tag is printed and skipped; the other tags are still read.
                    je.printStackTrace();
                }
            }

            FontInfo cachePresetFontInfo = new FontInfo(contentItem.getLabel(), contentItem.getLabel(), contentItem.getFilePath(),
                thumbPath, contentItem.getName(), 0, type, true, languages);

            FontInfo.allFonts.add(cachePresetFontInfo);
        }
        // A null callback is allowed and simply gets no completion signal.
        if (taskCallback != null) {
            taskCallback.onComplete();
        }
    }

    public static JSONObject readCacheJson() {
        JSONObject jsonObject = null;
        try {
            File cacheFile = FontCache.getCacheFile();
            // No cache file leaves jsonObject null.
            if (cacheFile != null && cacheFile.exists()) {

                //read cache json
                StringBuilder fileContents = new StringBuilder();
                BufferedReader bReader = null;
                FileInputStream fIn = null;
                try {
                    fIn = new FileInputStream(cacheFile);
                    bReader = new BufferedReader(new InputStreamReader(fIn));
                    String line = null;
                    while ((line = bReader.readLine()) != null) {
                        // Lines are rejoined with "\n"; JSON ignores that whitespace, so parsing
                        // sees the same content.
                        fileContents.append(line).append("\n");
                    }
                } finally {
                    if (bReader != null) {
                        // Closing the reader also closes the underlying stream.
                        bReader.close();
                    }
                    if (fIn != null) {
                        fIn.close();
                    }
                }

                // Malformed content throws, and the catch below turns that into a null result.
                jsonObject = new JSONObject(fileContents.toString());
            }
        } catch (Exception e) {
            // Any read or parse failure is logged and turns into null, which restoreFromCache
            // reports as an error.
            Log.e(TAG, "Load cache file failed. Exception = " + e);
        }

        return jsonObject;
    }

    public static Map getDownloadTasks() {
        // Returns the shared map itself, so puts and removes by callers change the live tracking
        // state.
        return downloadTasks;
    }
}
