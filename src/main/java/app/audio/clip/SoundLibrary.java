/*
 * Manages sound clips of two types. It pages through the remote catalogue and reads and deletes
 * downloaded clips through the database DAO. It downloads and decrypts clip files into a per-type
 * storage directory, and groups clips into icon-tagged categories whose selected flag marks them
 * as new. Category lists start in loadCategoryList, which reads stored clips and hands them to
 * SoundListListener; that listener either merges them with the static per-type cache or first
 * fetches every page. Newness depends on publish dates that checkPubDate keeps in SoundPrefs, and
 * on the needsSeenReset flag, which fetchPage sets and groupByCategory consumes.
 */
package app.audio.clip;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import d.c.a.e0.crypto.AesUtil;

import app.audio.recorder.LocaleUtils;
import app.cms.client.LocalizedContentResponse;
import app.cms.client.SoundClipTask;
import app.cms.client.TaskResult;
import app.database.AsyncCallbackTask;
import app.database.DatabaseProvider;
import app.download.ApiManager;
import app.download2.DownloadTask;
import app.res.drawable.StorageDirs;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

public class SoundLibrary implements Logger2
{
    /**
     * Maps a category id, taken from a clip's artist field, to its icon drawable; ids not listed
     * fall back to the environment icon in groupByCategory.
     */
    public static Map<String, Integer> categoryIcons = new HashMap<>();

    /**
     * Static, so the remote catalogue cached per type outlives any one library instance;
     * SoundSyncListener writes it and SoundListListener reads it.
     */
    public static Map<SoundType, ArrayList<SoundClip>> cachedSoundsByType = new HashMap<>();


    static
    {
        categoryIcons.put("24004", R.drawable.bgm_classical);
        categoryIcons.put("24005", R.drawable.bgm_comedy);
        categoryIcons.put("24006", R.drawable.bgm_country);
        categoryIcons.put("24007", R.drawable.bgm_electronic);
        categoryIcons.put("24008", R.drawable.bgm_jazz);
        categoryIcons.put("24009", R.drawable.bgm_orchestral);
        categoryIcons.put("24010", R.drawable.bgm_piano);
        categoryIcons.put("24011", R.drawable.bgm_pop);
        categoryIcons.put("24012", R.drawable.bgm_rock);
        categoryIcons.put("24013", R.drawable.bgm_world);
        categoryIcons.put("24056", R.drawable.bgm_lounge);
        categoryIcons.put("24024", R.drawable.bgm_jingles);

        categoryIcons.put("24015", R.drawable.sound_animals);
        categoryIcons.put("24016", R.drawable.sound_environment);
        categoryIcons.put("24017", R.drawable.sound_instrument);
        categoryIcons.put("24018", R.drawable.sound_miscellaneous);
        categoryIcons.put("24019", R.drawable.sound_people);
        categoryIcons.put("24020", R.drawable.sound_sports);
        categoryIcons.put("24021", R.drawable.sound_transportation);
        categoryIcons.put("24022", R.drawable.sound_weapons);
        categoryIcons.put("24023", R.drawable.sound_daily_life);
        categoryIcons.put("24025", R.drawable.sound_musical_jingles);

        categoryIcons.put("24097", R.drawable.sound_funny_pop);
        categoryIcons.put("24099", R.drawable.sound_click);
        categoryIcons.put("24101", R.drawable.sound_transition);
        categoryIcons.put("24103", R.drawable.sound_cartoon);
        categoryIcons.put("24105", R.drawable.sound_cinematic);
        categoryIcons.put("24107", R.drawable.sound_notification);
    }

    /**
     * Callers get either onSuccess with the whole list or onError, and fetchPage's cancel path
     * passes null to onError.
     */
    public interface ResultCallback<T>
    {
        void onSuccess(ArrayList<T> list);
        void onError(Exception ex);
    }

    public interface SoundListCallback extends ResultCallback<SoundClip>
    {
        /**
         * Receives a string resource id describing a network problem, as sent by fetchPage when a
         * page request fails.
         */
        void onProgress(int resourceId);
    }

    public interface CategoryCallback extends ResultCallback<SoundCategory>
    {
        void onProgress(int resourceId);
    }

    /**
     * Driven by SoundDownloadListener: onStart, byte progress, then onFailed, or onComplete once
     * the clip has been saved, with onFinish forwarded whenever the task reports it.
     */
    public interface SoundDownloadCallback
    {
        void onStart();
        /**
         * downloadSound passes a string resource id here when no network is available.
         */
        void onProgressPercent(int resourceId);
        void onFailed(Exception ex);
        void onComplete(SoundClip clip);
        void onFinish();
        void onBytesProgress(long progress, long total);

        void cancel();
    }

    public enum SoundType
    {
        BGM(0),
        DZ(1);

        public int code;

        SoundType (int code)
        {
            this.code = code;
        }

        /**
         * Any code other than 1 maps to BGM, so 0, 7 and -1 all give BGM.
         */
        public static SoundType fromCode(int code)
        {
            SoundType type;
            switch (code)
            {
                case 1:
                    type = DZ;
                    break;

                case 0:
                default:
                    type = BGM;
                    break;
            }
            return type;
        }

        public static String labelOf(SoundType type)
        {
            switch (type)
            {
                case BGM:
                    return "BGM";

                case DZ:
                    return "DZ";

                // Unreachable with two constants, but needed because every path of the method must
                // return.
                default:
                    return "";
            }
        }

        public int getCode()
        {
            return this.code;
        }
    }

    /**
     * Language code recorded at the last completed page fetch; SoundListListener trusts the cached
     * catalogue only while the current code equals it.
     */
    public static String accountId;

    /**
     * Returns the live static map as a raw Map, so callers cast the values, and changes made
     * through it are seen by every instance.
     */
    public static Map getCachedSoundsByType()
    {
        return cachedSoundsByType;
    }

    public static String getAccountId()
    {
        return accountId;
    }


    /**
     * Holds the seen category list and the publish dates that checkPubDate and isPrevVersionBefore
     * work with.
     */
    public SoundPrefs prefs = new SoundPrefs();

    /**
     * Set by the last page of fetchPage and reset to false at the end of every groupByCategory
     * call.
     */
    public boolean needsSeenReset = false;


    /**
     * Builds the result from the second list, keyed and ordered by file name. A clip in the first
     * list with the same file name copies its duration and url into that entry, and clips found
     * only in the first list are dropped. When several second-list clips share a file name, the
     * last one takes the slot of the first. Example: second [a.mp3, b.mp3] and first [b.mp3 with
     * url /x] give [a.mp3, b.mp3 with url /x].
     */
    public final ArrayList<SoundClip> mergeDownloadState(ArrayList<SoundClip> fetchedClips, ArrayList<SoundClip> localClips)
    {
        Map<String, SoundClip> tempMap = new LinkedHashMap<>();
        for (SoundClip clip : localClips)
        {
            tempMap.put(clip.getFileName(), clip);
        }


        for (SoundClip clip : fetchedClips)
        {
            SoundClip temp = tempMap.get(clip.getFileName());

            if (temp != null)
            {
                temp.setDuration(clip.duration);
                temp.setUrl(clip.url);
            }
        }

        return new ArrayList<>(tempMap.values());
    }

    /**
     * The page request in flight, or null once it has returned, been cancelled or failed.
     */
    public SoundClipTask loader;

    /**
     * Starts the page chain at page 1 with empty accumulators that later pages append to.
     */
    public final void loadFirstPage(SoundType dataType, SoundListCallback callback)
    {
        fetchPage(new ArrayList<SoundClip>(), dataType, 1, new JSONArray(), callback);
    }

    /**
     * Keys are clip names, as registered by downloadSound.
     */
    public boolean hasActiveDownload(String fileId)
    {
        return activeDownloads.get(fileId) != null;
    }

    /**
     * Adds the category's name to the persisted seen list that groupByCategory checks.
     */
    public void markCategorySeen(SoundCategory category)
    {
        prefs.addSeenCategory(category.getName());
    }


    /**
     * Loads the stored clips of one type through the DAO and reports them; a cancel is mapped to
     * onError with an exception whose message is "cancel".
     */
    public final void fetchSoundsByType(final SoundType dataType, final SoundListCallback callback)
    {
        DatabaseProvider.getSoundClipDao().loadByType(dataType, new AsyncCallbackTask.Callback<ArrayList<SoundClip>>()
        {
            @Override
            public void onResult(ArrayList<SoundClip> clips)
            {
                // drop clips whose local file no longer exists
                Iterator<SoundClip> iterator = clips.iterator();
                while (iterator.hasNext())
                {
                    SoundClip clip = iterator.next();
                    File file =  new File(clip.url);

                    if (!file.exists())
                    {
                        iterator.remove();
                        // Drops the stale row and also attempts the file delete, whose path is
                        // rebuilt from artist, name and the extension of filePath rather than
                        // taken from url.
                        deleteSound(clip);
                    }
                }

                if (callback != null)
                {
                    callback.onSuccess(clips);
                }
            }

            @Override
            public void onCancel(Void param)
            {
                if (callback != null)
                {
                    Exception ex = new Exception("cancel");
                    callback.onError(ex);
                }
            }

            @Override
            public void onError(Exception ex)
            {
                if (callback != null)
                {
                    callback.onError(ex);
                }
            }
        });
    }


    /**
     * Same as fetchSoundsByType, but filtered by category and without the missing-file check.
     */
    public final void fetchSoundsByCategory(final String category, final SoundListCallback callback)
    {
        DatabaseProvider.getSoundClipDao().loadByCategory(category, new AsyncCallbackTask.Callback<ArrayList<SoundClip>>()
        {
            @Override
            public void onResult(ArrayList<SoundClip> clips)
            {
                if (callback != null)
                {
                    callback.onSuccess(clips);
                }
            }

            @Override
            public void onCancel(Void param)
            {
                if (callback != null)
                {
                    Exception ex = new Exception("cancel");
                    callback.onError(ex);
                }
            }

            @Override
            public void onError(Exception ex)
            {
                if (callback != null)
                {
                    callback.onError(ex);
                }
            }
        });
    }

    /**
     * SoundListListener carries the type and the caller's callback through the stored-clip read
     * and a possible full remote fetch.
     */
    public void loadCategoryList(final SoundType type, final CategoryCallback cb)
    {
        fetchSoundsByType(type, new SoundListListener(this, cb, type));
    }


    /**
     * Clears the selected flag that groupByCategory uses to mark categories as new.
     */
    public final void clearCategoryNew(ArrayList<SoundCategory> list)
    {
        for (SoundCategory category : list)
        {
            category.setSelected(false);
        }
    }


    /**
     * Keyed by clip name and wrapped as synchronized, so the put in downloadSound and the removes
     * in listener callbacks go through one lock.
     */
    public Map<String, DownloadTask> activeDownloads = Collections.synchronizedMap(new HashMap<String, DownloadTask>());

    /**
     * Each Logger2 method delegates to the matching static Logs helper, with this instance as the
     * source.
     */
    @Override public String formatTime(String format, long dateTimeMs) { return Logs.format4(this, format, dateTimeMs); } @Override public void logInfo(String message) { Logs.logInfo(this, message);} @Override public void logErrorFormatted(String format, Object... args) { Logs.logErrorFormatted(this, format, args);} @Override public void logError(String message) { Logs.logError(this, message);} @Override public String getTag() { return Logs.getTag(this);} @Override public void logVerbose(String message) { Logs.logVerbose(this, message); } @Override public void logWarnThrowable(String message, Throwable ex) { Logs.logWarnThrowable(this, message, ex); } @Override public void logInfoFormatted(String format, Object... args) { Logs.logInfoFormatted(this, format, args);} @Override public String format2(String format, Object... args) { return Logs.format3(this, format, args);} @Override public void logVerboseFormatted(String format, Object... args) { Logs.logVerboseFormatted(this, format, args);} @Override public void logWarn(String message) { Logs.logWarn(this, message); } @Override public void logWarnFormatted(String format, Object... args) { Logs.logWarnFormatted(this, format, args); } @Override public void logErrorThrowable(String message, Throwable ex) { Logs.logErrorThrowable(this, message, ex); } @Override public String formatDate(String format, Date date) { return Logs.format(this, format, date); }



    public final void sortByName(ArrayList<SoundClip> list)
    {
        // Orders by String.compareTo, which is case-sensitive, so "Zebra" sorts before "apple"; a
        // null name throws.
        Collections.sort(list, (o1, o2) -> o1.name.compareTo(o2.name));
    }


    /**
     * Moves clips with isLocal set to the end and sorts each group by name: [a(local), c, b]
     * becomes [b, c, a].
     */
    public final void sortPinnedLast(ArrayList<SoundClip> list)
    {
        ArrayList<SoundClip> pinned = new ArrayList<>();
        for (SoundClip clip : list)
        {
            if (clip.isLocal)
            {
                pinned.add(clip);
            }
        }
        list.removeAll(pinned);
        sortByName(list);
        sortByName(pinned);
        list.addAll(pinned);
    }


    /**
     * Records a catalogue publish date and reports whether it is newer. With 100 stored, 150
     * stores latest 150 and previous 100 and returns true; 100 returns false and changes nothing.
     * A value of 80 stores latest 80 and previous 0 and returns false, so isPrevVersionBefore then
     * treats every positive value as newer.
     */
    public final boolean checkPubDate(long pubDate)
    {
        long prev = prefs.getLatestPubDate();
        if (pubDate > prev)
        {
            prefs.setLatestPubDate(pubDate);
            prefs.setPrevVersionPubDate(prev);
            return true;
        }
        else if (pubDate == prev)
        {
            return false;
        }
        else
        {
            prefs.setLatestPubDate(pubDate);
            prefs.setPrevVersionPubDate(0l);
            return false;
        }
    }


    /**
     * Requests one page and recurses for the next until the accumulated clips reach the reported
     * total; clips and raw JSON items pile up in the lists passed along. With a total of 45 and 20
     * items per page, pages 1, 2 and 3 run and the callback gets 45 clips.
     */
    public final void fetchPage(final ArrayList<SoundClip> clips, final SoundType typeArg,
                           final int pageNum, final JSONArray jsonArray, final SoundListCallback callback)
    {
        ApiManager apiManager = ApiManager.getInstance();
        loader = new SoundClipTask(apiManager,
                typeArg,
                pageNum,
                new SoundClipTask.SoundClipCallback()
                {
                    @Override
                    public void onResult(LocalizedContentResponse response)
                    {
                        // Remembers the language code the catalogue was fetched in, so
                        // SoundListListener can tell whether its cache still applies.
                        accountId = LocaleUtils.getLegacyLanguageCode();
                        // Cleared before any recursive call, which then sets loader to the next
                        // page's task.
                        loader = null;

                        for (int i = 0; i < response.getItemsJson().length(); i++)
                        {
                            try
                            {
                                // A failing item is skipped, which leaves the raw array shorter
                                // than the clip list.
                                jsonArray.put(response.getItemsJson().get(i));
                            }
                            catch(Exception ex)
                            {
                                // skip
                            }
                        }

                        clips.addAll(response.getItems());

                        if (clips.size() < response.getTotalSize())
                        {
                            fetchPage(clips, typeArg, pageNum + 1, jsonArray, callback);
                        }
                        else
                        {
                            // Only the last page checks the publish date, and that result decides
                            // whether groupByCategory clears the seen categories.
                            needsSeenReset = checkPubDate(response.getPublishDate());
                            if (callback != null)
                            {
                                callback.onSuccess(clips);
                            }
                        }
                    }

                    @Override
                    public void onCancel(Void v)
                    {
                        loader = null;

                        if (callback != null)
                        {
                            // Cancellation reaches onError with a null exception.
                            callback.onError(null);
                        }
                    }

                    @Override
                    public void onError(TaskResult taskResult)
                    {
                        loader = null;

                        // Tells the caller which message to show: no network at all, or a failed
                        // connection to the server.
                        if (!App.isNetworkAvailable())
                        {
                            callback.onProgress(R.string.network_not_available);
                        }
                        else
                        {
                            callback.onProgress(R.string.network_connect_to_server_fail);
                        }

                        if (callback != null)
                        {
                            callback.onError(taskResult.getException());
                        }
                    }
                });
        // Page requests go to the main ApiManager instance, while downloads use the one from
        // getAltInstance.
        apiManager.enqueueTask(loader);
    }


    /**
     * Requests cancellation of the download registered under this clip name, and unknown names are
     * ignored. The map entry stays until the listener's onError or onComplete removes it.
     */
    public void cancelDownload(String fileId)
    {
        DownloadTask task = activeDownloads.get(fileId);
        if (task != null)
        {
            task.requestCancel();
        }
    }

    /**
     * Strict comparison: with a previous date of 100, a value of 100 is not newer and 101 is.
     */
    public final boolean isPrevVersionBefore(long pubDate)
    {
        return (prefs.getPrevVersionPubDate() < pubDate);
    }

    /**
     * Decrypts into the target path with height passed as the third argument; any exception prints
     * its stack trace and gives false.
     */
    public final boolean convertAudio(File encrypted, File decrypted, int height)
    {
        boolean success = true;
        try
        {
            AesUtil.decryptFile(encrypted.getAbsolutePath(), decrypted.getAbsolutePath(), height);
        }
        catch (Exception e)
        {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * @return  true when deletion successful,
     *          false when not successful
     */
    public boolean deleteSound(SoundClip clip)
    {
        // The row is deleted first, so it is gone even when the path check below fails and false
        // is returned.
        boolean deletedFromDatabase = DatabaseProvider.getSoundClipDao().deleteItem(clip);

        // The artist becomes a subdirectory, giving zoneDir/artist/name plus the extension of
        // filePath, the same path downloadSound decrypts to.
        String fileName = clip.artist + File.separator + clip.name;

        File localFile = new File(StorageDirs.getDirectorZoneDir(clip.type),
                fileName + extensionOf(clip.filePath));

        // Refuses a path whose canonical form leaves the type's directory, for example a name
        // containing "../".
        if (!isInsideDir(StorageDirs.getDirectorZoneDir(clip.type), localFile))
        {
            return false;
        }

        // True only if both the file and the row were deleted, so a missing file makes it false.
        return localFile.delete() && deletedFromDatabase;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. The added trailing separator stops /zone from matching /zone2/x. A null base is
     * treated as the working directory, and an IOException from either path counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file)
    {
        try
        {
            String basePath = (baseDir == null ? new File("") : baseDir).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Checks the network, builds both target paths under the type's directory, then registers a
     * DownloadTask under the clip name and enqueues it; SoundDownloadListener handles everything
     * after that.
     */
    public void downloadSound(final SoundClip clip, final SoundDownloadCallback callback)
    {
        if (!App.isNetworkAvailable())
        {
            // Without a network the callback gets a message resource id and onFailed, but no
            // onStart or onFinish.
            callback.onProgressPercent(R.string.network_not_available);
            callback.onFailed(new Exception("No network"));
            return;
        }

        ApiManager apiManager = ApiManager.getAltInstance();
        String fileName = clip.artist + File.separator + clip.name;
        // The encrypted download keeps the bare name, and the decrypted copy adds the extension of
        // filePath, which is also the download URI.
        File encryptedFile = new File(StorageDirs.getDirectorZoneDir(clip.type), fileName);

        File audioFile = new File(StorageDirs.getDirectorZoneDir(clip.type),
                fileName + extensionOf(clip.filePath));

        if (!isInsideDir(StorageDirs.getDirectorZoneDir(clip.type), encryptedFile)
                || !isInsideDir(StorageDirs.getDirectorZoneDir(clip.type), audioFile))
        {
            callback.onFailed(new Exception("Invalid file name"));
            return;
        }

        // URI.create throws IllegalArgumentException when filePath is not a valid URI.
        DownloadTask downloadTask = new DownloadTask(URI.create(clip.filePath),
                encryptedFile,
                new SoundDownloadListener(this,
                                        callback,
                                        clip,
                                          encryptedFile,
                                          audioFile));
        // Registered before enqueueing, so hasActiveDownload and cancelDownload see it as soon as
        // this method returns; a second download of the same name replaces the entry.
        activeDownloads.put(clip.name, downloadTask);
        apiManager.enqueueTask(downloadTask);
    }


    public final String extensionOf(String path)
    {
        // Returns from the last dot on, dot included: "a/b.mp3" gives ".mp3" and "a.b/c" gives
        // ".b/c". A path with no dot makes substring(-1) throw.
        return path.substring(path.lastIndexOf("."));
    }

    /**
     * Builds one category per artist value. A category counts as new when any of its clips has a
     * size above the previous publish date and the category is not in the seen list. Icons come
     * from categoryIcons, each category's clips end with local ones last, and the output follows
     * HashMap order, so that order is not fixed.
     */
    public final ArrayList<SoundCategory> groupByCategory(SoundType type, ArrayList<SoundClip> clips)
    {
        Map<String, SoundCategory> map = new HashMap<>();

        ArrayList<String> seenCategories = prefs.getSeenCategories();

        for (SoundClip clip : clips)
        {
            String categoryId = clip.artist;
            boolean categoryNew = isPrevVersionBefore(clip.size);

            // While the flag is set, the seen list is cleared for every clip and ignored; the flag
            // drops only after the loop.
            if (needsSeenReset)
            {
                prefs.clearSeenCategories();
            }
            else if (seenCategories.contains(categoryId))
            {
                categoryNew = false;
            }

            int categorySrc = R.drawable.sound_environment;
            Integer temp = categoryIcons.get(categoryId);

            if (temp == null)
            {
                logVerboseFormatted("Null Sound categoryId = %s",categoryId);
            }
            else
            {
                categorySrc = temp;
            }

            SoundCategory category = map.get(categoryId);
            if (category == null)
            {
                // The category takes the localPath of its first clip.
                category = new SoundCategory(type, clip.localPath, categoryId, categorySrc);
                category.addClip(clip);
                // Later clips can set the flag but never clear it, so one new clip marks the whole
                // category.
                category.setSelected(categoryNew);
                map.put(categoryId, category);
            }
            else
            {
                if (categoryNew)
                {
                    category.setSelected(true);
                }
                category.addClip(clip);
            }
        }

        // Cleared here, so the seen categories are reset only on the first grouping after a newer
        // publish date.
        needsSeenReset = false;
        for (SoundCategory category : map.values())
        {
            sortPinnedLast(category.getClips());
        }
        return new ArrayList<>(map.values());
    }

    public final void saveSound(SoundClip clip, AsyncCallbackTask.Callback<Void> callback)
    {
        DatabaseProvider.getSoundClipDao().saveItemAsync(clip, callback);
    }


    /**
     * Groups only the stored (downloaded) clips of a type, for the picker's downloaded tab.
     */
    public void loadDownloadedCategoryList(final SoundType type, final CategoryCallback callback)
    {
        this.fetchSoundsByType(type, new SoundListCallback()
        {

            @Override
            public void onProgress(int resourceId)
            {
                callback.onProgress(resourceId);
            }

            @Override
            public void onError(Exception ex)
            {
                if (callback != null)
                {
                    callback.onError(ex);
                }
            }

            @Override
            public void onSuccess(ArrayList<SoundClip> list)
            {
                ArrayList<SoundCategory> categories = groupByCategory(type, list);
                // This path always clears the new flags, while loadCategoryList keeps them.
                clearCategoryNew(categories);
                if (callback != null)
                {
                    callback.onSuccess(categories);
                }
            }
        });
    }


    /**
     * Reads the stored clips of one category and returns them with local clips last, each group
     * sorted by name.
     */
    public void loadSoundsOfCategory(final String category, final SoundListCallback callback)
    {
        this.fetchSoundsByCategory(category, new SoundListCallback()
        {
            @Override
            public void onProgress(int resourceId)
            {
                callback.onProgress(resourceId);
            }

            @Override
            public void onError(Exception ex)
            {
                if (callback != null)
                {
                    callback.onError(ex);
                }
            }

            @Override
            public void onSuccess(ArrayList<SoundClip> list)
            {
                sortPinnedLast(list);

                if (callback != null)
                {
                    callback.onSuccess(list);
                }
            }
        });
    }
}
