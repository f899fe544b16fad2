/*
 * Renders a timeline of video and audio clips into one encoded output file, doing all work
 * serially on its own handler thread. requestStart posts a start message: doPrepare checks free
 * space and source files, runs video preprocessing, creates the muxer, starts the GL video
 * renderer and the audio pipeline, and loads the first video clip. Each MSG_PROCESS step then
 * interleaves one audio buffer and at most one rendered frame by comparing their timestamps, and
 * reposts itself until end of stream or cancellation. The renderer's callbacks run on another
 * thread and meet this thread through the volatile init flag and the shared lock. releaseResources
 * stops everything and quits the looper.
 */
package app.media.playback;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import app.audio.mixing.AudioBuffer;
import app.audio.mixing.AudioCutPlayer;
import app.audio.mixing.OutputFormat;
import app.audio.recorder.DebugConfig;
import app.audio.recorder.StringUtils;
import app.exception.ChainedCauseException;
import app.exception.NestedCauseException;
import app.exception.NotFoundException;
import app.exception.TaggedException;
import app.exception.WrappedException;
import app.movie.render.ErrorHandler;
import app.movie.render.ResourceCacheManager;
import app.movie.render.VideoIterator;
import app.movie.render.VideoPreProcessor;
import app.text.layout.StorageUtils;
import app.timeline2.AudioMedia;
import app.timeline2.Cut;
import app.timeline2.ImageMedia;
import app.timeline2.Media;
import app.timeline2.Segment;
import app.timeline2.Segment2;
import app.timeline2.SegmentCut;
import app.timeline2.SegmentParser;
import app.timeline2.VideoMedia;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class ProductionManager {
    private static final String TAG = "n";
    /**
     * Message codes dispatched by MessageCallback on the handler thread.
     */
    private static final int MSG_START_PRODUCTION = 0;
    private static final int MSG_PROCESS = 1;
    private static final int MSG_RELEASE = 2;

    private Handler handler;
    private final EncoderConfig config;
    /**
     * Monitor that doProcess waits on after issuing a frame; onRenderDone notifies it.
     */
    private final Object lock = new Object();
    private MuxerWrapper muxer = null;
    /**
     * Moves to PRODUCING in doPrepare, RELEASE in releaseResources and FINISHED in complete.
     */
    private ProductionStatus status = ProductionStatus.PRODUCTION_STATUS_NONE;
    private ProductionListener listener = null;
    private VideoIterator videoPipeline = null;
    private AudioCutPlayer audioPipeline = null;
    /**
     * Volatile because the renderer callback sets it while doPrepareVideo polls it from the
     * handler thread.
     */
    private volatile boolean renderInitialized = false;
    /**
     * Set by stopProcessing, by a failed disk check and at end of stream; once set, doProcess
     * stops reposting itself.
     */
    private boolean cancelled = false;
    private String outputDir;

    private final List<Segment2> videoClips;
    private final List<Segment2> audioClips;

    private final ResourceCacheManager glRenderer;
    private final Context context;

    /**
     * Index of the video clip currently loaded into the video pipeline.
     */
    private int segmentIndex = 0;
    /**
     * -1 when no clip switch is scheduled, otherwise the index of the next clip to load.
     */
    private int pendingSegmentIndex = -1;
    private long totalDurationUs;
    private boolean endOfStream = false;
    private final boolean hasAudio;
    /**
     * Timestamp of the last audio buffer written; it drives clip scheduling, the end-of-production
     * test and progress.
     */
    private long audioTimeUs = 0;
    private final boolean useGlInput;
    private VideoPreProcessor surfaceEncoder = null;
    private final VideoIterator.VideoRendererListener renderCallback =
            new VideoIterator.VideoRendererListener.VideoRendererListenerAdapter() {
        @Override
        public void onInitDone() {
            ProductionLog.logDebug("onInitDone");
            renderInitialized = true;
        }

        @Override
        public void onSwapBuffers(int surfaceWidth, int surfaceHeight, long presentationTimeUs) {
            // Negative presentation times queue nothing to the muxer.
            if(presentationTimeUs < 0) {
                return;
            }
            ProductionLog.logDebug("onSwapBuffers: presentationTimeUs:"+ presentationTimeUs);
            muxer.queueVideoFrame(surfaceWidth, surfaceHeight, presentationTimeUs);
        }

        @Override
        public void onRenderDone() {
            ProductionLog.logVerbose("onRenderDone");
            // Wakes doProcess, which waits on the same lock after asking for a frame.
            synchronized(lock) {
                lock.notifyAll();
            }
        }
    };
    /**
     * Frames rendered so far; the video timestamp is derived from it rather than accumulated.
     */
    private int frameCount = 0;
    /**
     * Example: at 30 fps, (1/30)*1000000 = 33333.33, truncated to 33333.
     */
    private final long frameDurationUs;
    private long lastSegmentTimeUs;
    /**
     * How long before the current clip ends the switch to the next clip is scheduled.
     */
    private final long leadPrepareTimeUs;
    private final boolean ignoreAudioTrack;

    /**
     * Builds the pipelines and starts the handler thread, but nothing is produced until
     * requestStart.
     */
    public ProductionManager(Context context, EncoderConfig profile,
                      List<Segment2> videoClips, List<Segment2> audioClips, long leadTimeUs,
                      boolean loopIntroAudio, boolean useGlVideoInput, boolean useAudio, boolean glPrepared,
                      boolean ignoreAudioTrack) {
        ProductionLog.logDebug("ProductionManager constructor");
        this.context = context;
        // Must run before the formats are built, because it may round the profile's width and
        // height down in place.
        checkEncoderLimits(profile);
        config = profile;
        glRenderer = new ResourceCacheManager(context, true, profile.frameRate, true);
        glRenderer.setHoldFrame(false);
        segmentIndex = 0;
        pendingSegmentIndex = -1;
        audioTimeUs = 0;
        endOfStream = false;

        final OutputFormat fmt = new OutputFormat();
        fmt.outputSampleRate = profile.audioSampleRate;
        fmt.outputChannelCount = profile.channelCount;
        frameDurationUs = (long) ((1.0 / profile.frameRate) * 1000000);
        videoFormat = MediaFactory.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                profile.width, profile.height,
                profile.bitrate, profile.frameRate, 1);

        audioFormat = MediaFactory.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                profile.audioSampleRate, profile.channelCount,
                128000
        );
        this.useGlInput = useGlVideoInput;

        videoPipeline = new VideoIterator(
                false,
                true,
                useGlInput,
                frameDurationUs,
                glPrepared,
                glRenderer
        );

        audioPipeline = new AudioCutPlayer(
                    fmt,
                    glRenderer,
                    true
                );
        hasAudio = useAudio;

        this.videoClips = videoClips;
        this.audioClips = audioClips;
        // Uses the end time of the last clip in each list, with 0 for an empty list, so the last
        // clip must end latest.
        totalDurationUs = Math.max(
                (videoClips.size() > 0) ? videoClips.get(videoClips.size() - 1).getEndTime() : 0,
                (audioClips.size() > 0) ? audioClips.get(audioClips.size() - 1).getEndTime() : 0
        );
        glRenderer.setTimelineInfo(videoClips.size(), audioClips.size(), totalDurationUs);

        // All start, process and release messages run one at a time on this thread.
        final HandlerThread thread = new HandlerThread("ProductionHandlerCallback");
        thread.start();
        handler = new Handler(thread.getLooper(), new MessageCallback());
        ProductionLog.logDebug("setLeadPrepareTimeUs");
        leadPrepareTimeUs = leadTimeUs;
        this.ignoreAudioTrack = ignoreAudioTrack;
        ProductionLog.logDebug("ProductionManager constructor end");
    }

    /**
     * If free space is short, nothing is built and cancelled stays set, so the following process
     * step reports cancellation instead of producing.
     */
    private void doPrepare() {
        ProductionLog.logDebug("doPrepare");
        ProductionLog.setStartTime(System.nanoTime());
        cancelled = false;
        status = ProductionStatus.PRODUCTION_STATUS_PRODUCING;
        pendingSegmentIndex = -1;

        File out = new File(config.profile);
        // Parent directory of the output path, for example "/a/b/out.mp4" gives "/a/b".
        outputDir = out.getAbsolutePath().substring(0, out.getAbsolutePath().lastIndexOf(File.separator));
        if(checkDiskSpace(outputDir)) {
            checkSourceFiles();

            surfaceEncoder = new VideoPreProcessor(context, videoClips,
                    config.width, config.height, false,
                    ignoreAudioTrack);
            surfaceEncoder.setProgressListener(new VideoPreProcessor.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    if(listener != null) {
                        listener.onEncodeProgress(progress);
                    }
                }
            });
            // Preprocessing runs before the muxer and renderers are created.
            surfaceEncoder.doProcessing();

            muxer = MediaFactory.createMuxer(
                    config.profile,
                    videoFormat,
                    useGlInput,
                    audioFormat,
                    hasAudio
            );
            // IllegalStateException is wrapped the same way for both phases, while other
            // throwables get a separate type per phase, so the type tells which phase failed.
            try {
                doPrepareVideo();
            } catch (IllegalStateException e) {
                throw new WrappedException(e);
            } catch (Throwable t) {
                throw new NestedCauseException(t);
            }
            try {
                startAudioPipeline();
            } catch (IllegalStateException e) {
                throw new WrappedException(e);
            } catch (Throwable t) {
                throw new ChainedCauseException(t);
            }
            muxer.pauseEncoders();
            // Loads the first video clip; videoClips must not be empty here.
            videoPipeline.resetSegment(videoClips.get(segmentIndex));
            if (listener != null && !cancelled) {
                listener.onPrepared();
            }
            ProductionLog.logDebug("doPrepare end");
        }
    }

    /**
     * Each distinct non-empty path of audio, video or image media must be an existing regular
     * file; the first one that is not throws NotFoundException with its cut's timeline start.
     * Other media types are not checked, and the set only skips paths already found to exist.
     */
    private void checkSourceFiles() {
        List<Cut> cuts = SegmentParser.getAllCuts(videoClips);
        cuts.addAll(SegmentParser.getAllCuts(audioClips));
        HashSet<String> checkedFiles = new HashSet<>();
        for(Cut cut : cuts) {
            Media m = cut.getMedia();
            if (m instanceof AudioMedia
                    || m instanceof VideoMedia
                    || m instanceof ImageMedia) {
                String path = m.getPath();
                if (!StringUtils.isEmpty(path) && !checkedFiles.contains(path)) {
                    File file = new File(path);
                    if (file.exists() && file.isFile()) {
                        checkedFiles.add(path);
                    } else {
                        throw new NotFoundException(path, cut.getTimelineStart(),
                                NotFoundException.LoadStage.PREPARE);
                    }
                }
            }
        }
    }

    /**
     * The audio pipeline receives the audio clips and the end of the last video clip, then is
     * rewound to time 0.
     */
    private void startAudioPipeline() {
        audioPipeline.start();
        audioPipeline.setSegment(audioClips, getLastVideoTimeUs());
        audioPipeline.seekTo(0);
        audioPipeline.notifyPlayback();
    }

    /**
     * Points the renderer at the muxer's input surface, so the muxer must already exist. It then
     * busy-waits in 10 ms steps, with no timeout, until onInitDone sets renderInitialized.
     */
    private void doPrepareVideo() {
        videoPipeline.setRendererListener(renderCallback);
        final VideoIterator vp = videoPipeline;
        vp.setViewSize(config.width, config.height);
        vp.setSurface(null, muxer.getInputSurface());
        vp.setRenderEnabled(true);
        vp.startGLRender();
        glRenderer.setViewSize(config.width, config.height);

        while (!renderInitialized) {
            Log.w(TAG, "doPrepareVideo: Video renderer does not initialize correctly... waiting...");
            SystemClock.sleep(10);
        }
    }

    /**
     * One production step: write at most one audio buffer, handle any pending clip switch, render
     * at most one frame and drain the muxer, or do the final drain once audio has reached the
     * total duration. The finally block decides whether to complete, report cancellation or post
     * the next step.
     */
    private void doProcess() throws InterruptedException {
        ProductionLog.logVerbose("doProcess");
        try {
            // The disk check is skipped once end of stream is reached.
            if(!endOfStream && !checkDiskSpace(outputDir)) {
                complete(true);
                return;
            }
            if(cancelled) {
                return;
            }
            // Example: frame 45 at 30 fps gives 45*1000000/30 = 1500000 us; the long literal keeps
            // the product from overflowing int.
            final long videoTimeUs = frameCount * 1000000L / config.frameRate;

            if (audioTimeUs < totalDurationUs) {
                // schedule the next segment once the current one ends within the lead time
                if (videoClips.size() > segmentIndex + 1
                        && pendingSegmentIndex < 0) {
                    // Example: the current clip ends at 10000000, audio is at 9200000 and lead
                    // time is 1000000; 800000 is within the lead, so the next clip becomes
                    // pending.
                    Segment2 remaining = videoClips.get(segmentIndex);
                    if (remaining.getEndTime() - audioTimeUs <= leadPrepareTimeUs) {
                        pendingSegmentIndex = segmentIndex + 1;
                    }
                    // While nothing is pending, this keeps tracking the current clip's end, and
                    // the switch below waits until video time reaches it.
                    lastSegmentTimeUs = remaining.getEndTime();
                }

                ProductionLog.logDebug("Video/Audio/Total production time: "
                        + videoTimeUs
                        + "/"
                        + audioTimeUs
                        + "/"
                        + totalDurationUs);

                // Audio is written only when it is not ahead of video, which keeps the two streams
                // interleaved. A null buffer ends the step early, but the finally block still
                // posts the next one.
                if (audioTimeUs <= videoTimeUs) {
                    AudioBuffer buff = audioPipeline.takeNextBuffer();
                    if (buff == null) {
                        return;
                    }
                    MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
                    // The BufferInfo carries size, timestamp and flags, and the array's read
                    // offset is passed separately.
                    audioBufferInfo.set(0, buff.getCapacity(), buff.timestamp, buff.flags);
                    muxer.writeAudioSamples(buff.getArray(), buff.getReadOffset(), audioBufferInfo);
                    audioTimeUs = buff.timestamp;
                }

                // Repeats until any due clip switch is settled, then renders at most one frame and
                // drains once.
                while (true) {
                    // Index 0 is never pending, since a pending index is always segmentIndex + 1.
                    // Example: clips end at 5s, 6s and 12s, video is at 7s and clip 1 is pending;
                    // clip 1 ends before 7s, so pending becomes 2, and clip 2, ending at 12s, is
                    // loaded.
                    if (pendingSegmentIndex > 0 && videoTimeUs >= lastSegmentTimeUs) {
                        if (videoClips.get(pendingSegmentIndex).getEndTime() >= videoTimeUs) {
                            videoPipeline.resetSegment(videoClips.get(pendingSegmentIndex));
                            segmentIndex = pendingSegmentIndex;
                            pendingSegmentIndex = -1;
                        } else {
                            pendingSegmentIndex++;
                            // Every later clip has already ended, so the last one stays loaded and
                            // segmentIndex becomes videoClips.size(), which stops any further
                            // scheduling.
                            if (pendingSegmentIndex == videoClips.size()) {
                                videoPipeline.resetSegment(videoClips.get(pendingSegmentIndex - 1));
                                segmentIndex = pendingSegmentIndex;
                                pendingSegmentIndex = -1;
                            }
                        }
                        continue;
                    }

                    // A frame is rendered only when video is not ahead of audio and within the
                    // total duration; frameCount is raised first so the next step's video time
                    // moves on.
                    if (videoTimeUs <= audioTimeUs && videoTimeUs <= totalDurationUs) {
                        frameCount++;

                        // Holding the lock from before nextFrame until wait means onRenderDone,
                        // which needs the same lock, cannot notify before this thread waits.
                        synchronized (this.lock) {
                            try {
                                videoPipeline.setRenderTime(videoTimeUs);
                                videoPipeline.prepareNext(videoTimeUs,
                                        false, false, false);
                                videoPipeline.nextFrame(videoTimeUs);
                            } catch (Exception e) {
                                // A renderer IllegalStateException is retagged with the path of
                                // the first cut in the current clip that has media; without such a
                                // cut, or past the last clip, the original is rethrown.
                                if (e instanceof IllegalStateException) {
                                    if (segmentIndex >= videoClips.size()) {
                                        throw e;
                                    }
                                    for(Segment s : videoClips.get(segmentIndex).getSegments()) {
                                        if(s instanceof SegmentCut) {
                                            Media m = ((SegmentCut) s).getCut().getMedia();
                                            if(m != null) {
                                                throw new TaggedException(
                                                        m.getPath(),
                                                        e.getMessage(), e);
                                            }
                                        }
                                    }
                                }
                                throw e;
                            }
                            ProductionLog.logVerbose("waiting... VideoIterator::next");
                            lock.wait();
                        }
                    }

                    try {
                        muxer.drain(videoTimeUs, audioTimeUs, false);
                    } catch (IllegalStateException e) {
                        // On a drain failure everything is released before the exception reaches
                        // MessageCallback.
                        releaseResources();
                        throw e;
                    }
                    break;
                }
            }
            else {
                boolean drained;
                try {
                    // Final drain with end of stream signalled; a false result marks end of stream
                    // and sets cancelled, so the finally block completes instead of posting
                    // another step.
                    drained = muxer.drain(videoTimeUs, audioTimeUs, true);
                } catch (IllegalStateException e) {
                    releaseResources();
                    throw e;
                }
                if(!drained) {
                    ProductionLog.logVerbose("EndOfStream");
                    endOfStream = true;
                    cancelled = true;
                }
            }
            if(status != ProductionStatus.PRODUCTION_STATUS_PRODUCING) {
                synchronized (this.lock) {
                    ProductionLog.logVerbose("waiting... ProductionSession::drain");
                    lock.wait();
                }
            }
            if(listener != null) {
                // Example: audio at 3000000 of 12000000 gives 25; the value is capped at 100.
                listener.onProgress(Math.min((int) (((float)audioTimeUs / totalDurationUs) * 100), 100));
            }
        }
        finally {
            // Runs after returns and exceptions too: end of stream with cancelled completes,
            // cancellation alone calls onCancelled, and otherwise the next step is posted.
            if(endOfStream && cancelled) {
                complete(false);
            }
            else {
                if (cancelled) {
                    ProductionLog.logDebug("doProcess, terminated due to cancellation");
                    if (listener != null) {
                        listener.onCancelled();
                    }
                }
                else if (!cancelled) {
                    handler.sendEmptyMessage(MSG_PROCESS);
                }
            }
            ProductionLog.logVerbose("doProcess end");
        }
    }

    /**
     * Releases only if not already released; on error it deletes the output file, otherwise it
     * calls onComplete only at end of stream.
     */
    private void complete(final boolean errorHappens) {
        ProductionLog.logDebug("doComplete");
        if(status != ProductionStatus.PRODUCTION_STATUS_RELEASE) {
            releaseResources();
            status = ProductionStatus.PRODUCTION_STATUS_FINISHED;
            frameCount = 0;
        }
        if(errorHappens) {
            ProductionLog.logDebug("doComplete, errorHappens... deleting file...");
            File p = new File(config.profile);
            if(p.exists()) {
                p.delete();
            }
        }
        else if(listener != null && endOfStream){
            ProductionLog.logTotalTime(System.nanoTime());
            listener.onComplete();
        }
        ProductionLog.logDebug("doComplete end");
    }

    /**
     * The first process message is posted only after preparation returns, so processing never
     * starts against an unprepared muxer.
     */
    private void doStart() {
        ProductionLog.logDebug("doStart");
        doPrepare();
        handler.sendEmptyMessage(MSG_PROCESS);
        ProductionLog.logDebug("doStart end");
    }

    /**
     * Only flags cancellation and stops preprocessing; the pipelines keep running until
     * releaseResources.
     */
    private void stopProcessing() {
        ProductionLog.logDebug("doStopProcessing");
        cancelled = true;
        if(surfaceEncoder != null) {
            surfaceEncoder.terminateProcessing();
        }
        ProductionLog.logDebug("doStopProcessing end");
    }

    /**
     * Stopped parts are nulled so a repeated call skips them. The looper is quit, quitSafely on
     * API 18 and later, so the handler thread ends and the instance cannot be started again.
     */
    private void releaseResources() {
        ProductionLog.logDebug("doRelease");
        stopProcessing();
        if (videoPipeline != null) {
            videoPipeline.stop();
            videoPipeline = null;
        }
        if (audioPipeline != null) {
            audioPipeline.stop();
            audioPipeline = null;
        }

        if(muxer != null) {
            muxer.stop();
            muxer = null;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handler.getLooper().quitSafely();
        }
        else {
            handler.getLooper().quit();
        }
        status = ProductionStatus.PRODUCTION_STATUS_RELEASE;
        ProductionLog.logDebug("doRelease end");
    }

    private void checkEncoderLimits(EncoderConfig profile) {
        if(StorageUtils.hasEncoder16Limitation()) {
            alignToSixteen(profile);
        }
    }

    /**
     * Example: a height of 1080 has 1080 % 16 = 8, so it becomes 1072, while 1920 stays unchanged.
     */
    private void alignToSixteen(EncoderConfig profile) {
        Log.d(TAG,
                "checkProductionFormat: GLVendorEncoder16Limitation: before: " + profile);
        if (profile.width % 16 > 0) {
            profile.width -= profile.width % 16;
        }
        if (profile.height % 16 > 0) {
            profile.height -= profile.height % 16;
        }
        Log.d(TAG,
                "checkProductionFormat: GLVendorEncoder16Limitation: after: " + profile);
    }

    /**
     * Needs at least 100 MiB (104857600 bytes). Below that it reports STORAGE_FULL, sets cancelled
     * and returns false.
     */
    private boolean checkDiskSpace(String path) {
        long freespace = StorageUtils.getAvailableBytes(path);
        ProductionLog.logVerbose("freeSize: " + path + " " + freespace + " bytes");
        if (freespace < 100 * 1024 * 1024) {
            ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.STORAGE_FULL,
                            ErrorHandler.ErrorExtra.EXTRA_NONE,
                            "Producing fail!",
                            new RuntimeException("Disk available size:" + freespace + " for " + path)));
            cancelled = true;
            return false;
        }
        return true;
    }

    private long getLastVideoTimeUs() {
        return videoClips.size() > 0 ? videoClips.get(videoClips.size() - 1).getEndTime() : 0;
    }

    /**
     * onPrepared, onProgress, onComplete and onCancelled are called from the handler thread.
     */
    public void setListener(ProductionListener l) {
        listener = l;
    }

    /**
     * Only posts the message; preparation and every process step run on the handler thread, not
     * the caller's.
     */
    public void requestStart() {
        // start sequence
        handler.sendEmptyMessage(MSG_START_PRODUCTION);
    }

    /**
     * Ignored once cancelled; otherwise it drops any queued process step before posting the
     * release.
     */
    public void requestRelease() {
        if(!cancelled) {
            handler.removeMessages(MSG_PROCESS);
            handler.sendEmptyMessage(MSG_RELEASE);
        }
    }

    /**
     * onEncodeProgress comes from the preprocessing step and onProgress from the production
     * percentage.
     */
    public interface ProductionListener  {
        void onProgress(int progress);
        void onEncodeProgress(int progress);
        void onComplete();
        void onCancelled();
        void onPrepared();
    }

    public enum ProductionStatus {
        PRODUCTION_STATUS_NONE,
        PRODUCTION_STATUS_PRODUCING,
        PRODUCTION_STATUS_RELEASE,
        PRODUCTION_STATUS_FINISHED
    };

    /**
     * Built in the constructor from the profile after the 16-pixel alignment, then handed to
     * createMuxer.
     */
    private final MediaFormat videoFormat;
    private final MediaFormat audioFormat;

    /**
     * Any throwable from a step goes to ErrorHandler.handle, and the message is then reported as
     * unhandled by returning false, as unknown codes are.
     */
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_START_PRODUCTION:
                        doStart();
                        return true;
                    case MSG_PROCESS:
                        doProcess();
                        return true;
                    case MSG_RELEASE:
                        releaseResources();
                        return true;
                    default:
                        break;
                }
            }
            catch (Throwable t) {
                ErrorHandler.handle(t);
            }
            return false;
        }
    }

    /**
     * logDebug and logVerbose both log at verbose level and only when logcat debugging is
     * configured, while logTotalTime always logs. Example: 2500000000 ns after setStartTime gives
     * "Total time: 2500ms".
     */
    private static class ProductionLog {
        private static long startTimeNs;
        private static final boolean enabled = DebugConfig.hasLogcatConfig();
        private static void logDebug(String message) {
            if(enabled) {
                android.util.Log.v(ProductionManager.getTag(), message);
            }
        }
        private static void logVerbose(String message) {
            if(enabled) {
                android.util.Log.v(ProductionManager.getTag(), message);
            }
        }
        static void logTotalTime(long stopTime) {
            android.util.Log.i(ProductionManager.getTag(), "Total time: "
                    + (stopTime - startTimeNs) / (1000 * 1000) + "ms");
        }

        public static void setStartTime(long startTime) {
            startTimeNs = startTime;
        }
    }

    private static String getTag() {
        return TAG;
    }
}
