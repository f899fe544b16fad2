/*
 * Turns each video-backed virtual cut into a still PNG snapshot taken at the cut's frame time, and
 * caches the snapshots in a ".produce" folder under the app files directory. doProcessing prepares
 * the cache folder and drops cuts whose media is not video. Unless keepOrder is set, it sorts the
 * remaining cuts by path so that cuts from one file share one FrameFetcher. For each cut it reuses
 * a cached file or extracts and saves a frame, swaps the cut's media to an ImageMedia and notifies
 * the cut. FrameFetcher tries up to three extraction backends in turn, creates each one lazily and
 * keeps it until release. terminateProcessing may be called from another thread, and doProcessing
 * checks the volatile flag between its steps.
 */
package app.movie.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import app.audio.recorder.DebugConfig;
import app.audio.recorder.FileUtils;
import app.audio.recorder.IoUtils;
import app.audio.recorder.StringUtils;
import app.editor.MovieEditor;
import app.exception.NotFoundException;
import app.exception.TaggedException;
import app.render.VideoFrameFetcher;
import app.timeline2.ImageMedia;
import app.timeline2.Media;
import app.timeline2.Segment2;
import app.timeline2.SegmentParser;
import app.timeline2.VideoMedia;
import app.timeline2.VirtualCut;
import media.reverse.SnapshotProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class VideoPreProcessor {

    /**
     * Read once when the class loads, so changing the logcat config later does not turn debug
     * logging on or off.
     */
    public final static boolean DEBUG = DebugConfig.hasLogcatConfig();
    public final static String LOG_TAG = "i";

    public final Context context;
    public final List<Segment2> cuts;
    public final int refWidth;
    public final int refHeight;
    public final boolean keepOrder;
    /**
     * When true and the static cacheClearPending is still set, prepareCacheFolder deletes the
     * whole cache folder; otherwise it only trims the folder.
     */
    public boolean clearCache = true;
    public ProgressListener progressListener = null;

    /**
     * Volatile so that a flag set by terminateProcessing on another thread is seen by the loop in
     * doProcessing without further synchronization.
     */
    public volatile boolean terminated = false;

    /**
     * Passed to extractFrame, which treats a single-colour frame as a failure and moves on to the
     * next backend.
     */
    public boolean checkContent = false;

    /**
     * Static, so it is shared by every instance in the process; the first prepareCacheFolder that
     * clears the folder resets it, and nothing here sets it back to true.
     */
    public static transient boolean cacheClearPending = true;

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public VideoPreProcessor(Context context, List<Segment2> cuts, int refWidth, int refHeight, boolean keepOrder, boolean clearCache) {
        this.context = context;
        this.cuts = cuts;
        this.refWidth = refWidth;
        this.refHeight = refHeight;
        this.keepOrder = keepOrder;
        this.clearCache = clearCache;

        logDebug("VideoPreProcessor(), refSize %dx%d", refWidth, refHeight);
        logDebug("  keepOrder %b, clearCache %b", keepOrder, clearCache);
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static String getTag() {
        return LOG_TAG;
    }

    /**
     * Maps the position in the list plus a sub-step fraction to a percentage capped at 99; for
     * example index 2 of 4 with subProgress 0.6667 gives (2.6667 * 100 / 4) = 66.67, truncated to
     * 66.
     */
    public static int computeProgress(final int index, final int listSize, final float subProgress) {
        int p = (int) ((index + Math.min(subProgress, 1.0f)) * 100 / listSize);
        return Math.min(p, 99);
    }

    /**
     * The hashCode prefix lets log lines from concurrent instances be told apart.
     */
    public final void logError(Throwable ex, String format, Object... args) {
        Log.e(LOG_TAG, String.format(Locale.US, "[" + hashCode() + "] " + format, args), ex);
    }

    public final void logDebug(String format, Object... args) {
        if (DEBUG) {
            Log.v(LOG_TAG, String.format(Locale.US, "[" + hashCode() + "] " + format, args));
        }
    }

    public void doProcessing() {
        logDebug("doProcessing(), checkContent %b", checkContent);

        // Null when the files directory is unavailable; in that case no cut is processed or
        // notified.
        File cacheFolder = prepareCacheFolder();
        if (cacheFolder == null) {
            return;
        }

        List<VirtualCut> virtualCuts = SegmentParser.getAllVirtualCuts(cuts);

        // remove cuts which not is video and not need snapshot
        for (int i = virtualCuts.size() - 1; i >= 0; i--) {
            // The loop walks backwards so that removing index i does not shift any entry it has
            // not visited yet.
            VirtualCut vc = virtualCuts.get(i);
            // Cuts that are not video need no snapshot, so they are marked ready at once and taken
            // out of the work list.
            if (!(vc.getMedia() instanceof VideoMedia)) {
                vc.notifyPreProcessingReady();
                virtualCuts.remove(i);
            }
        }

        // re-sort all virtual cut by video file path
        if (!keepOrder) {
            // Sorting puts equal paths next to each other, so each file opens one FrameFetcher;
            // with keepOrder a sequence A, B, A creates three fetchers.
            Collections.sort(virtualCuts, new Comparator<VirtualCut>() {
                @Override
                public int compare(VirtualCut cut1, VirtualCut cut2) {
                    return cut1.getMedia().getPath().compareTo(cut2.getMedia().getPath());
                }
            });
        }

        // collect frame from videos
        String lastVideoFile = null;
        FrameFetcher fetcher = null;

        // terminated is checked here and again after each costly step, so a stop request takes
        // effect between steps but never interrupts an extraction already running.
        for (int i = 0; !terminated && i < virtualCuts.size(); i++) {

            final VirtualCut cut = virtualCuts.get(i);

            // create FrameFetcher if data source change
            if (!StringUtils.isEqual(lastVideoFile, cut.getMedia().getPath())) {
                logDebug("doProcessing(), create FrameFetcher for file \"%s\"", cut.getMedia().getPath());
                lastVideoFile = cut.getMedia().getPath();
                // The previous fetcher is released before a new one is made, so only one file's
                // decoders are held at a time.
                if (fetcher != null) {
                    fetcher.release();
                }
                fetcher = new FrameFetcher(lastVideoFile, refWidth, refHeight);
                updateProgress(computeProgress(i, virtualCuts.size(), 0.3333f));
            } else {
                logDebug("doProcessing(), reuse FrameFetcher for file \"%s\"", lastVideoFile);
            }

            if (terminated) {
                break;
            }


            // fetch frame
            File videoFile = new File(cut.getMedia().getPath());
            // The key combines the absolute path, the modification time, the size and the frame
            // time. Editing or replacing the file therefore yields a new name and the old snapshot
            // is not reused, while the same file at the same time hits the cache.
            String hashFileName = StringUtils.buildKey(
                    videoFile.getAbsolutePath(),
                    String.valueOf(videoFile.lastModified()),
                    String.valueOf(videoFile.length()),
                    String.valueOf(cut.getFrameTime())
            );

            logDebug("doProcessing(), for file \"%s\", time %d, hashFileName \"%s\"", cut.getMedia().getPath(), cut.getFrameTime(), hashFileName);
            File snapshotFile = new File(cacheFolder, hashFileName);

            if (terminated) {
                break;
            }


            // A cached snapshot is reused without opening any decoder.
            if (snapshotFile.exists()) {
                logDebug("doProcessing(), snapshot is existed");
                SystemClock.sleep(0);
            } else {
                try {
                    logDebug("doProcessing(), do snapshot");
                    final Bitmap frameBitmap = fetcher.extractFrame(cut.getFrameTime(), checkContent);
                    // Null or recycled means every backend failed or rejected the frame; any file
                    // is deleted and snapshotFile is nulled so the cut keeps its video media.
                    if ((frameBitmap == null) || (frameBitmap.isRecycled())) {
                        snapshotFile.delete();
                        snapshotFile = null;
                    } else {
                        logDebug("doProcessing(), snapshot size %dx%d", frameBitmap.getWidth(), frameBitmap.getHeight());
                        updateProgress(computeProgress(i, virtualCuts.size(), 0.6667f));
                        saveFrame(snapshotFile, frameBitmap, cut.getMedia().getPath(), cut.getFrameTime());
                    }
                } catch (Exception e) {
                    // Catches the NotFoundException or TaggedException thrown by extractFrame and
                    // any failure in saveFrame, and removes a partly written file.
                    logError(e, "doProcessing(), exception while handling file \"%s\", time %d: \"%s\"", cut.getMedia().getPath(), cut.getFrameTime(), e.getMessage());
                    snapshotFile.delete();
                    snapshotFile = null;
                }
            }

            if (terminated) {
                break;
            }

            // On success the cut's media becomes an ImageMedia that points at the PNG; on failure
            // it stays video. The cut is notified in both branches.
            if (snapshotFile != null) {
                // set video file path to snapshot image
                Media snapshotImage = new ImageMedia();
                snapshotImage.setPath(snapshotFile.getAbsolutePath());
                cut.setMedia(snapshotImage);

                cut.notifyPreProcessingReady();
                logDebug("doProcessing(), set cut %d to image \"%s\"", cut.hashCode(), snapshotFile.getAbsolutePath());
            } else {
                cut.notifyPreProcessingReady();
                logDebug("doProcessing(), null snapshotFile");
            }

            updateProgress(computeProgress(i, virtualCuts.size(), 1.0f));
        }

        // Cuts after the stop point were never reached in the loop, so they are notified here;
        // cuts already handled get a second notification.
        if (terminated) {
            logDebug("doProcessing(), Terminated, call setPreProcessingReady for all virtualCuts");
            for (int i = 0; i < virtualCuts.size(); i++) {
                VirtualCut vc = virtualCuts.get(i);
                vc.notifyPreProcessingReady();
            }
        }

        // Per-cut progress is capped at 99 by computeProgress, so 99 is the last value reported;
        // an empty list reports nothing.
        if (virtualCuts.size() > 0) {
            updateProgress(99);
        }

        // Also runs after termination, so the last file's backends are freed on every path that
        // reaches this point.
        if (fetcher != null) {
            fetcher.release();
        }

        logDebug("doProcessing(), end");
    }

    public void setCheckContent(boolean checkContent) {
        this.checkContent = checkContent;
    }

    /**
     * Writes the bitmap as PNG, where the quality argument of 100 has no effect because the format
     * is lossless. If the file cannot be opened, a NotFoundException with stage TX_CACHE is
     * thrown; if compress returns false, an IllegalStateException is thrown. The stream is closed
     * in both cases.
     */
    public final void saveFrame(final File snapshotFile, Bitmap bitmap, String videoFile, long time) {

        logDebug("persistVideoFrame(), snapshot file \"%s\", for video \"%s\", at time %d", snapshotFile.getAbsolutePath(), videoFile, time);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(snapshotFile);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IllegalStateException("Cannot compress snapshot for " + videoFile + " at " + time);
            }
        } catch (FileNotFoundException ex) {
            throw new NotFoundException(videoFile, time, NotFoundException.LoadStage.TX_CACHE);
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Deletes the folder once per process when clearCache allows it, and otherwise calls
     * FileUtils.trimToSize with a limit of 25000000. Either way it then recreates the folder and
     * calls createNoMediaFile in it.
     */
    public final File prepareCacheFolder() {
        File filesFolder = FileUtils.getFilesDirectory(context);
        if (filesFolder == null) {
            return null;
        }

        File cacheFolder = new File(filesFolder, ".produce");
        if (clearCache && cacheClearPending) {
            logDebug("prepareCacheFolder(), clear cache");
            // The flag is reset before deleting, so later instances in the same process take the
            // trimming branch even if clearCache is true.
            cacheClearPending = false;
            FileUtils.deleteRecursively(cacheFolder);
        } else {
            logDebug("prepareCacheFolder(), clear cache for sizeLimitation");
            FileUtils.trimToSize(cacheFolder, 25000000L);
        }

        FileUtils.createDirectory(cacheFolder);
        FileUtils.createNoMediaFile(cacheFolder);

        return cacheFolder;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Only sets the flag; doProcessing stops at its next check and still notifies and releases
     * what it holds.
     */
    public void terminateProcessing() {
        logDebug("terminateProcessing()");
        terminated = true;
    }

    /**
     * Called on the processing thread, so the listener runs synchronously there.
     */
    public final void updateProgress(final int progress) {
        logDebug("updateProgress(%d)", progress);
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }


    /**
     * Extracts frames from one video path, with up to three backends created on first need and
     * kept for later calls on the same path until release.
     */
    public static class FrameFetcher {

        public String path;
        public int width;
        public int height;

        /**
         * Each backend field stays null until extractFrame first falls through to that backend.
         */
        public VideoFrameFetcher videoFrameFetcher = null;
        public MediaMetadataRetriever metadataRetriever = null;
        public SnapshotProcessor frameFetcherImpl = null;

        public boolean useMetadataRetriever;

        public FrameFetcher(String path, int width, int height) {
            // The MediaMetadataRetriever stage runs first only for the process names "ADD" or
            // "ACD" or on SDK levels up to Q; otherwise extraction starts with VideoFrameFetcher.
            useMetadataRetriever = MovieEditor.getProcessName().equalsIgnoreCase("ADD") || MovieEditor.getProcessName().equalsIgnoreCase("ACD");
            useMetadataRetriever = useMetadataRetriever || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q);

            this.path = path;
            this.width = width;
            this.height = height;
        }

        public final void logError(String format, Object... args) {
            Log.e(getTag(), String.format(Locale.US, "[FrameFetcher " + hashCode() + "] " + format, args));
        }

        public final void logError(Throwable ex, String format, Object... args) {
            Log.e(getTag(), String.format(Locale.US, "[FrameFetcher " + hashCode() + "] " + format, args), ex);
        }

        public final void logDebug(String format, Object... args) {
            if (isDebug()) {
                Log.v(getTag(), String.format(Locale.US, "[FrameFetcher " + hashCode() + "] " + format, args));
            }
        }

        public Bitmap getFrame(long timeMS) {
            return extractFrame(timeMS, false);
        }

        /**
         * Each stage runs only if the previous one left a null or recycled bitmap, and with
         * checkContent a single-colour result is turned into null so the next stage is tried.
         * Returns null when all stages fail.
         */
        public Bitmap extractFrame(long frameTimeMS, boolean checkContent) {

            try {
                long startTime = System.currentTimeMillis();

                Bitmap bitmap = null;

                if (useMetadataRetriever) {

                    bitmap = null;
                    try {
                        if (metadataRetriever == null) {
                            metadataRetriever = new MediaMetadataRetriever();
                            metadataRetriever.setDataSource(path);
                        }

                        logDebug("extractVideoFrame(%d), try MediaMetadataRetriever", frameTimeMS);
                        // OPTION_CLOSEST asks for the frame nearest the given time rather than the
                        // nearest sync frame.
                        bitmap = metadataRetriever.getFrameAtTime(frameTimeMS, MediaMetadataRetriever.OPTION_CLOSEST);

                        if (checkContent && isBlankBitmap(bitmap)) {
                            logError("extract black video frame by MediaMetadataRetriever");
                            bitmap = null;
                        }
                    } catch (Exception ex) {
                        logError(ex, "Cannot extract video frame by MediaMetadataRetriever, exception: %s", ex.getMessage());
                    }
                }

                if ((bitmap == null) || bitmap.isRecycled()) {
                    if (videoFrameFetcher == null) {
                        // A missing file makes this throw FileNotFoundException, which the outer
                        // catch turns into NotFoundException with stage TX_INIT.
                        videoFrameFetcher = createVideoFrameFetcher(path);
                    }

                    try {
                        logDebug("extractVideoFrame(%d), try VideoFrameFetcher", frameTimeMS);
                        bitmap = videoFrameFetcher.getFrameBitmap(frameTimeMS, VideoFrameFetcher.SeekMode.CLOSEST);
                        if (checkContent && isBlankBitmap(bitmap)) {
                            logError("extract black video frame by VideoFrameFetcher");
                            bitmap = null;
                        }
                    } catch (IllegalArgumentException ex) {
                        logError(ex, "Cannot extract video frame by VideoFrameFetcher, exception:  %s", ex.getMessage());
                    } catch (VideoFrameFetcher.EndOfStreamException ex) {
                        long dur = System.currentTimeMillis() - startTime;
                        logError(ex, "Cannot extract video frame cause of timed out %d ms: %s", dur, ex.getMessage());
                    }
                }

                if ((bitmap == null) || bitmap.isRecycled()) {
                    if (frameFetcherImpl == null) {
                        frameFetcherImpl = createFrameFetcherImpl(path);
                    }

                    try {
                        logDebug("extractVideoFrame(%d), try FrameFetcherImpl", frameTimeMS);
                        Bitmap temp = frameFetcherImpl.getFrame(frameTimeMS);

                        // A blank frame from this last stage leaves bitmap null, because no
                        // further backend remains.
                        if (checkContent && isBlankBitmap(temp)) {
                            logError("extract black video frame by FrameFetcherImpl");
                            bitmap = null;
                        } else {
                            bitmap = temp;
                        }
                    } catch (IllegalArgumentException ex) {
                        logError(ex, "Cannot extract video frame by FrameFetcherImpl, exception:  %s", ex.getMessage());
                    }
                }

                if (isDebug()) {
                    if (bitmap != null) {
                        logDebug("extractVideoFrame(%d), done with bitmap size %dx%d", frameTimeMS, bitmap.getWidth(), bitmap.getHeight());
                    } else {
                        logDebug("extractVideoFrame(%d), failed with null bitmap", frameTimeMS);
                    }
                }

                return bitmap;
            } catch (FileNotFoundException ex) {
                throw new NotFoundException(path, frameTimeMS, NotFoundException.LoadStage.TX_INIT);
            } catch (RuntimeException ex) {
                logError("Cannot extract video frame, exception: %s", ex.getMessage());
                if (!new File(path).exists()) {
                    throw new NotFoundException(path, frameTimeMS, NotFoundException.LoadStage.TX_FRAME);
                } else {
                    throw new TaggedException(path, ex.getMessage(), ex);
                }
            }
        }

        // TODO: check video is black by many frame in video
        public final boolean isBlankBitmap(Bitmap bitmap) {
            // Returns true only when every pixel has the same RGB as the first pixel; a null
            // bitmap counts as not blank. For example, a 2x2 image of 0xFF000000 is blank, but
            // changing one pixel to 0xFF010000 makes it not blank, and the scan stops at that
            // pixel.
            if (bitmap == null) {
                return false;
            }

            logDebug("isContentBlank(), in");
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int pix[] = new int[width * height];
            bitmap.getPixels(pix, 0, width, 0, 0, width, height);
            boolean result = true;

            // The mask drops alpha, so pixels that differ only in transparency still count as
            // equal.
            int RGB = pix[0] & 0x00ffffff;

            for (int y = 0, index = 0; y < height; y++) {
                int i = 0;
                for (; i < width; i++, index++) {
                    if ((pix[index] & 0x00ffffff) == RGB) {
                        result = true;
                    } else {
                        result = false;
                    }
                    if (!result) {
                        break;
                    }
                }
                if (!result) {
                    break;
                }
            }

            logDebug("isContentBlank(): %b", result);
            return result;
        }

        /**
         * Fails early with FileNotFoundException when the file is missing; the started processor
         * is stopped in release.
         */
        public final SnapshotProcessor createFrameFetcherImpl(String videoPath) throws FileNotFoundException {
            if (!new File(videoPath).exists()) {
                throw new FileNotFoundException();
            }

            SnapshotProcessor fetcher = new SnapshotProcessor();
            fetcher.setInputPath(videoPath);
            fetcher.startProcess();
            return fetcher;
        }

        public final VideoFrameFetcher createVideoFrameFetcher(String videoPath) throws FileNotFoundException {
            if (!new File(videoPath).exists()) {
                throw new FileNotFoundException();
            }

            // This first fetcher only reads the track's width and height, and the finally block
            // releases it even when start or getTrackFormat throws.
            VideoFrameFetcher sizeProbe = new VideoFrameFetcher.Builder(videoPath)
                    .preferSurface()
                    .build();

            int w;
            int h;
            try {
                sizeProbe.start(0);
                MediaFormat format = sizeProbe.getTrackFormat();
                w = format.getInteger("width");
                h = format.getInteger("height");
            } finally {
                sizeProbe.release();
            }

            // The output limit is 2 pixels smaller than the track in each dimension, so 1920x1080
            // gives 1918x1078. A reported size of 2 or less falls back to the reference size this
            // FrameFetcher was created with.
            if (w > 2) {
                w -= 2;
            } else {
                w = width;
            }

            if (h > 2) {
                h -= 2;
            } else {
                h = height;
            }

            VideoFrameFetcher fetcher = new VideoFrameFetcher.Builder(videoPath)
                    .preferSurface()
                    .setMaxWidth(w)
                    .setMaxHeight(h)
                    .build();

            // The fetcher is started at time 0 before it is returned, so getFrameBitmap can be
            // called at once.
            fetcher.start(0);
            return fetcher;
        }

        /**
         * Frees only the backends that were created; the fields keep their references afterwards.
         */
        public void release() {
            if (metadataRetriever != null) {
                try {
                    metadataRetriever.release();
                } catch (java.io.IOException ignored) {
                    // API 29 declares it; nothing is left to free
                }
            }

            if (videoFrameFetcher != null) {
                videoFrameFetcher.release();
            }

            if (frameFetcherImpl != null) {
                frameFetcherImpl.stopProcess();
            }
        }
    }
}
