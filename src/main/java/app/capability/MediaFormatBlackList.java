package app.capability;

import app.asynctask.DebugLog;
import app.audio.recorder.AppPreferences;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Persists which video paths are mid-extraction, so a path left unfinished by a dead process is
 * skipped on later runs.
 */
public final class MediaFormatBlackList {

    public static final class Companion {
        public Companion() {}

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }

        // Videos still marked as being extracted when this runs never finished, so they join the black list.
        public final List<String> updateBlackList() {
            final String failExtractVideo = MediaFormatBlackList.getCurrentPrefs().getString4("KEY_MEDIA_FORMAT_CURRENT_EXTRACTED_VIDEO", "");
            final String blackListString = MediaFormatBlackList.getBlackListPrefs().getString4("KEY_MEDIA_FORMAT_BLACK_LIST_OF_EXTRACTED_VIDEOS", "");
            // The current marker may itself hold several comma-joined paths, and the split keeps
            // them as separate entries. When the stored list is empty, the result starts with a
            // comma.
            String combine = failExtractVideo.length() > 0 ? blackListString + "," + failExtractVideo : blackListString;
            MediaFormatBlackList.getLogger().log("current media format black list: " + combine);

            MediaFormatBlackList.getBlackListPrefs().putString2("KEY_MEDIA_FORMAT_BLACK_LIST_OF_EXTRACTED_VIDEOS", combine);
            // Cleared only after the merged list is saved, so a crash between the two writes
            // repeats entries instead of losing them.
            MediaFormatBlackList.getCurrentPrefs().putString2("KEY_MEDIA_FORMAT_CURRENT_EXTRACTED_VIDEO", "");
            if (combine.length() > 0) {
                return StringsKt.split(combine, new String[]{","}, false, 0);
            } else {
                return CollectionsKt.emptyList();
            }
        }

        public final boolean shouldIgnore(final String path) {
            Intrinsics.checkNotNullParameter(path, "path");
            // Checks the snapshot built when the class loads. A path that fails during this run is
            // only skipped after the next start.
            final boolean contains = MediaFormatBlackList.getBlackList().contains(path);
            if (contains) {
                MediaFormatBlackList.getLogger().log("ignore extracting video: " + path);
            }
            return contains;
        }

        public final void startExtractVideo(final String path) {
            Intrinsics.checkNotNullParameter(path, "path");
            synchronized (MediaFormatBlackList.getLock()) {
                MediaFormatBlackList.getLogger().log("startExtractVideo: " + path);
                try {
                    // The queue is unbounded, so put does not block. A path started twice is
                    // queued twice and stays recorded until both ends run.
                    MediaFormatBlackList.getCurrentExtractVideos().put(path);
                }catch (final Exception ignore){}
                // Rewrites the whole in-flight set every time, so the stored marker always matches
                // the queue. The lock keeps the two in step.
                MediaFormatBlackList.getCurrentPrefs().putString2("KEY_MEDIA_FORMAT_CURRENT_EXTRACTED_VIDEO", ArraysKt.joinToString(MediaFormatBlackList.getCurrentExtractVideos().toArray(), ",", "", "", -1, "...", null));
            }
        }

        public final void endExtractVideo(final String path) {
            Intrinsics.checkNotNullParameter(path, "path");
            synchronized (MediaFormatBlackList.getLock()) {
                MediaFormatBlackList.getLogger().log("endExtractVideo: " + path);
                // remove drops a single occurrence only.
                MediaFormatBlackList.getCurrentExtractVideos().remove(path);
                MediaFormatBlackList.getCurrentPrefs().putString2("KEY_MEDIA_FORMAT_CURRENT_EXTRACTED_VIDEO", ArraysKt.joinToString(MediaFormatBlackList.getCurrentExtractVideos().toArray(), ",", "", "", -1, "...", null));
            }
        }
    }

    public static final Companion Companion = new Companion(null);
    public static final Object lock = new Object();
    public static final LinkedBlockingQueue<String> currentExtractVideos = new LinkedBlockingQueue<String>();
    public static final AppPreferences blackListPrefs = new AppPreferences();
    public static final AppPreferences currentPrefs = new AppPreferences();
    public static final DebugLog logger = new DebugLog(Companion.getClass().getName(), false);
    /**
     * Must stay after the prefs and logger fields: static initializers run in textual order, and
     * updateBlackList reads them.
     */
    public static final List<String> blackList = Companion.updateBlackList();

    public static final AppPreferences getBlackListPrefs() {
        return blackListPrefs;
    }

    public static final AppPreferences getCurrentPrefs() {
        return currentPrefs;
    }

    public static final LinkedBlockingQueue<String> getCurrentExtractVideos() {
        return currentExtractVideos;
    }

    public static final Object getLock() {
        return lock;
    }

    public static final DebugLog getLogger() {
        return logger;
    }

    public static final List<String> getBlackList() {
        return blackList;
    }

    public static final void endExtractVideo(final String path) {
        Companion.endExtractVideo(path);
    }

    public static final boolean shouldIgnore(final String path) {
        return Companion.shouldIgnore(path);
    }

    public static final void startExtractVideo(final String path) {
        Companion.startExtractVideo(path);
    }
}
