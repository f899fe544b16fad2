/*
 * Drives movie preview playback on a dedicated render thread that paces video frames against the
 * audio clock. The public control methods (prepare, play, pause, seek, stop, requestRender) do not
 * call the renderers themselves. They write a single pending Command through setCommand, and
 * RenderThread takes it with takeCommand, copies the track and segment lists under segmentLock,
 * and runs it while publishing its state under statusLock. While the status is PLAY and no command
 * is pending, each loop pass asks calcAVSyncAction whether to wait, show, drop or re-seek the next
 * video frame, and it preloads the following segment as the audio nears a segment boundary.
 * Results go back through Callback with integer event codes, and doTerminate releases both
 * renderers and ends the loop.
 */
package app.movie.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import lib.common.util.DeviceInfo;
import app.editor.MovieEditor.PreProcessingMode;
import app.audio.mixing.AudioCutPlayer;
import app.audio.mixing.OutputFormat;
import app.timeline2.Cut;
import app.timeline2.Movie;
import app.timeline2.Segment2;

import java.util.List;
import java.util.Locale;

public class VideoRenderEngine {
    public static final String LOG_TAG = "c";

    /**
     * Filled in by the video renderer listener's onSeekTimeout and passed as the data object of
     * event 10. It carries the cut involved and the position and duration reported with the
     * timeout.
     */
    public static class SeekEvent {
        public Cut event;
        public long positionUs;
        public long durationUs;
    }

    /**
     * Receives engine notifications. The int event codes are the literals used at each call site
     * in this class, for example 1 after PREPARE finishes, 2 on play completion and 4 after a
     * seek. The boolean results are ignored by every call here.
     */
    public interface Callback {
        boolean onEvent(VideoRenderEngine engine, Movie track, int event, int extra);

        boolean onEventData(VideoRenderEngine engine, Movie track, int event, int extra, Object obj);
    }

    /**
     * Used both as the render thread's reported state and as the command kinds placed in the
     * Command slot. NONE in the slot means no command is pending. Within this class, SEEK_AND_PLAY
     * comes from setCommand merging a PLAY into a pending seek, and PLAY_COMPLETED comes from
     * onPlayComplete.
     */
    public enum RenderStatus {
        RENDER_STATUS_NONE,
        RENDER_STATUS_PREPARE,
        RENDER_STATUS_READY,
        RENDER_STATUS_PAUSE,
        RENDER_STATUS_PLAY,
        RENDER_STATUS_SEEK,
        RENDER_STATUS_SEEK_VIDEO_ONLY,
        RENDER_STATUS_SEEK_AND_PLAY,
        RENDER_STATUS_TERMINATED,
        RENDER_STATUS_FASTSEEK,
        RENDER_STATUS_PLAY_COMPLETED,
        RENDER_STATUS_SNAPSHOT,
        RENDER_STATUS_SNAPSHOT_CUT
    }

    /**
     * Single-slot mailbox between caller threads and RenderThread. A newer command overwrites an
     * unconsumed one, apart from the merge and drop rules in setCommand, and the object's own
     * monitor is used for every wait and notification on it.
     */
    public static class Command {
        public RenderStatus status = RenderStatus.RENDER_STATUS_NONE;
        public long seekTimeUs = 0;
    }
    
    /**
     * Shared by setCommand, takeCommand, waitNextCommand and waitCommand. A notifyAll on it wakes
     * a render thread that is idling for a command or pacing a frame.
     */
    public final Command command = new Command();

    /**
     * Written by setTracks under segmentLock. The render thread copies them into its own current
     * fields each time it takes a command, so a change reaches playback at the next command.
     * findSegmentIndex and getDurationUs read these fields directly rather than the copies.
     */
    public Movie videoTrack = null;
    public List<Segment2> videoSegments = null;
    public List<Segment2> audioSegments = null;

    public Callback callback = null;

    public ResourceCacheManager displayConfig = null;

    public VideoIterator videoRenderer = null;
    public AudioCutPlayer audioRenderer = null;

    /**
     * segmentLock guards the three track and segment references, and statusLock guards status, so
     * status reads never take segmentLock.
     */
    public final Object segmentLock = new Object();
    public final Object statusLock = new Object();

    /**
     * Preloading starts once the audio position is within this many microseconds of the current
     * video segment's end. At 0, preloadNextSegment preloads only once the audio has reached the
     * segment end.
     */
    public long preloadGapUs = 0;

    /**
     * Set by the video renderer's onInitDone; PREPARE polls it every 10 ms before it touches the
     * renderers.
     */
    public boolean initialized = false;
    public RenderThread renderThread = null;

    public int surfaceWidth = 0;
    public int surfaceHeight = 0;

    /**
     * Monotonic time at which the last frame was issued, used by onSwapBuffers to measure render
     * time. The initial -1 skips that measurement.
     */
    public long lastFrameTimeUs = -1;

    /**
     * avgRenderTimeUs is both the lead subtracted before a WAIT sleep and the half-width of the
     * window in calcAVSyncAction inside which a frame counts as on time.
     */
    public long avgRenderTimeUs;
    public long frameDurationUs;

    /**
     * Set from the first frame position issued by play or prepare only while it is still negative.
     * Every seekVideoTo overwrites it.
     */
    public long lastSeekUs = -1;
    
    /**
     * snapshotPosUs, snapshotFormat and snapshotPath are read by the render thread when it handles
     * SNAPSHOT and are not carried in the command, so they must be assigned before that command is
     * posted. cutSnapshot is delivered with event 9 when the cut snapshot completes and is then
     * cleared.
     */
    public long snapshotPosUs = -1;
    public Bitmap.CompressFormat snapshotFormat;
    public String snapshotPath;
    public Cut cutSnapshot = null;

    /**
     * Written from caller threads and read by the render thread without a lock. stopped ends the
     * snapshot wait in setCommand and the init wait in PREPARE. playing decides whether a seek
     * leaves the engine paused. preparing and seeking make requestRender do nothing. prepareFlag
     * requests synchronous decoding after PREPARE. terminated ends the render loop.
     */
    public boolean stopped = false;
    public boolean playing = false;
    public boolean preparing = false;
    public boolean prepareFlag = false;
    public boolean seeking = false;
    public boolean terminated = false;
    /**
     * Current render state, normally accessed under statusLock through getStatus and setStatus.
     */
    public RenderStatus status = RenderStatus.RENDER_STATUS_NONE;

    /**
     * videoDecoder is the decoder run on the render thread in SYNCHRONOUS mode, and decoderThread
     * is the background one in ASYNCHRONOUS mode. syncLock covers replacing either one, so stop()
     * can cancel whichever is running.
     */
    public VideoPreProcessor videoDecoder = null;
    public Object syncLock = new Object();
    public DecoderPrepareThread decoderThread = null;
    
    public final Context context;
    public final PreProcessingMode renderMode;
    public final boolean decodeAhead;

    /**
     * Builds the shared ResourceCacheManager first because both renderers are constructed with it.
     * It derives frame timing from getFrameRate before the video renderer needs frameDurationUs,
     * starts the audio renderer, installs the listener and launches the render thread last. The
     * thread will not process a PREPARE until onInitDone sets initialized.
     */
    public VideoRenderEngine(Context context, boolean colorMaskSupport, boolean productionEffectSupport, PreProcessingMode mode, boolean decodeAhead, boolean displayMode) {
        this.context = context;
        this.renderMode = mode;
        this.decodeAhead = decodeAhead;

        displayConfig = new ResourceCacheManager(context, displayMode, getFrameRate(), isRenderEnabled());

        // At the fixed 30 fps, 1000000 / 30 = 33333 us per frame, so the average render time
        // starts at 16666 us.
        frameDurationUs = 1000000L / getFrameRate();
        avgRenderTimeUs = frameDurationUs / 2;

        // The result of comparing the device memory size against this threshold is passed as the
        // first VideoIterator argument.
        boolean isLowMemoryDevice = DeviceInfo.getMemorySize(context) <= 131072;

        videoRenderer = new VideoIterator(
            isLowMemoryDevice,
            false,
            colorMaskSupport,
            frameDurationUs,
            productionEffectSupport,
            displayConfig);

        audioRenderer = new AudioCutPlayer(new OutputFormat(), displayConfig, false);
        audioRenderer.createRenderer();
        audioRenderer.startRenderer();
        audioRenderer.start();

        videoRenderer.setRendererListener(new VideoIterator.VideoRendererListener.VideoRendererListenerAdapter() {
            @Override
            public void onSnapshotDone() {
                // -1 marks that no snapshot position is pending.
                snapshotPosUs = -1;
                debugLog("onSnapshotDone()");
                if (callback != null) {
                    callback.onEvent(VideoRenderEngine.this, videoTrack, 7, 0);
                }
            }

            @Override
            public void onCutSnapshotDone() {
                debugLog("onCutSnapshotDone()");
                if (callback != null) {
                    callback.onEventData(VideoRenderEngine.this, videoTrack, 9, 0, cutSnapshot);
                }
                cutSnapshot = null;
            }

            @Override
            public void onSeekTimeout(Cut timeline, long positionUs, long durationUs) {
                debugLog("onSeekTimeout()");
                if (callback != null) {
                    SeekEvent event = new SeekEvent();
                    event.event = timeline;
                    event.positionUs = positionUs;
                    event.durationUs = durationUs;
                    callback.onEventData(VideoRenderEngine.this, videoTrack, 10, 0, event);
                }
            }

            @Override
            public void onSwapBuffers(int surfaceWidth, int surfaceHeight, long currentTime) {
                if (lastFrameTimeUs > 0) {
                    final long renderTimeUs = getCurrentTimeUs() - lastFrameTimeUs;
                    if (renderTimeUs <= avgRenderTimeUs * 2) {
                        avgRenderTimeUs = (avgRenderTimeUs + renderTimeUs) / 2;
                        debugLog("onSwapBuffers(%d), rendering time %d, update avg rendering time as %d", currentTime, renderTimeUs, avgRenderTimeUs);
                    }
                }
            }

            @Override
            public void onInitDone() {
                initialized = true;
            }

        });

        videoRenderer.setRenderEnabled(true);

        // The render thread starts only after every field it reads has been set up.
        start();
    }

    public void attachSurface(SurfaceTexture oesSurfaceTexture, Surface surface) {
        videoRenderer.setSurface(oesSurfaceTexture, surface);
        videoRenderer.startGLRender();
    }

    /**
     * Keeps the renderer, the cache manager and this engine's stored size in step. The stored
     * width and height are the values the VideoPreProcessor decoders are built with.
     */
    public void setSurfaceSize(int width, int height) {
        videoRenderer.setViewSize(width, height);
        displayConfig.setViewSize(width, height);
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * playing is set before the command is queued, so a seek taken by the render thread in the
     * meantime already treats the engine as playing.
     */
    public void play() {
        playing = true;
        postCommand(RenderStatus.RENDER_STATUS_PLAY, 0);
    }

    /**
     * The synchronized method and the null check mean repeated calls create the thread only once;
     * the constructor already calls this.
     */
    public synchronized void start() {
        if (renderThread == null) {
            traceLog("Start RenderEngine");
            renderThread = new RenderThread();
            renderThread.start();
        }
    }

    /**
     * stopped is set first, so setCommand stops waiting behind a snapshot and PREPARE's init wait
     * ends. Decoding is cancelled before TERMINATED is posted, because synchronous decoding keeps
     * the render thread from taking it.
     */
    public void stop() {
        stopped = true;
        playing = false;

        if (PreProcessingMode.ASYNCHRONOUS == renderMode) {
            synchronized (syncLock) {
                if (decoderThread != null) {
                    decoderThread.cancel();
                }
            }
        } else if (PreProcessingMode.SYNCHRONOUS == renderMode) {
            synchronized (syncLock) {
                if (videoDecoder != null) {
                    videoDecoder.terminateProcessing();
                }
            }
        }

        postCommand(RenderStatus.RENDER_STATUS_TERMINATED, 0);
    }

    /**
     * Swaps in a new movie and new segment lists as one step relative to the render thread's copy
     * step. In ASYNCHRONOUS mode, each call cancels the previous DecoderPrepareThread and starts a
     * new one, which reads videoSegments when it runs. getDurationUs re-enters segmentLock, which
     * Java monitors allow. Both lists must be non-null because their sizes are read.
     */
    public void setTracks(Movie movie, List<Segment2> frontSegments, List<Segment2> backSegment) {
        synchronized (segmentLock) {
            videoTrack = movie;
            videoSegments = frontSegments;
            audioSegments = backSegment;
            if (PreProcessingMode.ASYNCHRONOUS == renderMode) {
                synchronized (syncLock) {
                    if (decoderThread != null) {
                        decoderThread.cancel();
                    }
                    decoderThread = new DecoderPrepareThread();
                    decoderThread.start();
                }
            }
            displayConfig.updateTimeStats(
                videoSegments.size(),
                audioSegments.size(),
                getDurationUs());
        }
    }

    /**
     * Blocks the render thread while the slot holds NONE. The loop re-checks the slot after every
     * wake-up, so only a posted command ends the wait.
     */
    public final void waitNextCommand() {
        synchronized (command) {

            while (isCommandIdle(command)) {
                traceLog("waitNextCmd");

                try {
                    command.wait();
                } catch (InterruptedException e) {
                    logException(e, "waitNextCmd(), Interrupted! (exception %s)", e.getMessage());
                    Thread.currentThread().interrupt();
                }

            }

            traceLog("waitNextCmd done");
        }
    }

    /**
     * FASTSEEK seeks the audio normally but passes fast = true to the video seek; like every
     * postCommand, it cancels active cuts.
     */
    public void seekFast(long seekTimeUs) {
        postCommand(RenderStatus.RENDER_STATUS_FASTSEEK, seekTimeUs);
    }

    /**
     * Copies the command and resets the slot to NONE under the same monitor, so a command posted
     * after this is kept for the next loop. notifyAll releases callers waiting in setCommand
     * behind a snapshot.
     */
    public Command takeCommand() {
        synchronized (command) {
            Command cmd = new Command();
            cmd.status = command.status;
            cmd.seekTimeUs = command.seekTimeUs;
            command.status = RenderStatus.RENDER_STATUS_NONE;
            command.notifyAll();
            return cmd;
        }
    }

    /**
     * Reports the audio renderer's playback time as the engine position, or 0 after termination.
     * The renderer reference is copied to a local because doTerminate nulls the field from the
     * render thread.
     */
    public long getCurrentPositionUs() {
        long currAudioPosUs = 0;
        AudioCutPlayer player = audioRenderer;

        if (player != null && !terminated) {
            currAudioPosUs = player.getPlaybackTime();
            long secondaryDurationUs = getDurationUs();

            // Once the audio has ended past the video duration, report the video duration.
            if (currAudioPosUs > secondaryDurationUs && player.isEndOfStream()) {
                // Example: with a 10000000 us movie and audio at 10020000 that has reached end of
                // stream, the result is 10000000.
                currAudioPosUs = secondaryDurationUs;
            }
        }

        return currAudioPosUs;
    }

    /**
     * The movie length is the end time of the last video segment, so longer audio segments do not
     * extend it. It is 0 when no tracks are set, and then PREPARE clamps every request to frame 0.
     */
    public long getDurationUs() {
        synchronized (segmentLock) {
            // Duration is defined by the video segments
            if (videoSegments != null && videoSegments.size() > 0) {
                return videoSegments.get(videoSegments.size() - 1).getEndTime();
            }
        }
        return 0;
    }

    public final RenderStatus getStatus() {
        synchronized (statusLock) {
            return status;
        }
    }

    public final void setStatus(RenderStatus status) {
        synchronized (statusLock) {
            this.status = status;
        }
    }

    public boolean isStatusPlay() {
        synchronized (statusLock) {
            return status == RenderStatus.RENDER_STATUS_PLAY;
        }
    }

    /**
     * Only DISABLE turns rendering off, and the result cannot change because renderMode is final.
     */
    public boolean isRenderEnabled() {
        return renderMode != PreProcessingMode.DISABLE;
    }

    public void pause() {
        playing = false;
        postCommand(RenderStatus.RENDER_STATUS_PAUSE, 0);
    }

    /**
     * decoderProgress is stored in prepareFlag and read when PREPARE runs in SYNCHRONOUS mode to
     * start decoding on the render thread.
     */
    public void prepare(long positionUs, boolean decoderProgress) {
        preparing = true;
        prepareFlag = decoderProgress;
        postCommand(RenderStatus.RENDER_STATUS_PREPARE, positionUs);
    }

    /**
     * Redraws only when idle in READY or PAUSE and not in the middle of preparing or seeking. It
     * asks the video renderer to render, then posts a SEEK to the current audio position so the
     * frame there is decoded again. In any other status only the log call runs.
     */
    public void requestRender() {
        RenderStatus renderStatus = getStatus();
        switch (renderStatus) {
        case RENDER_STATUS_READY:
        case RENDER_STATUS_PAUSE:
            if (videoRenderer != null && preparing == false && seeking == false) {
                videoRenderer.requestRender();
                postCommand(RenderStatus.RENDER_STATUS_SEEK, getCurrentPositionUs());
            }
            break;
        default:
            logDebug("requestRender is not supported under status %s", renderStatus);
            break;
        }
    }

    /**
     * Unlike postCommand, this lets the caller keep active cuts by passing cancelCuts as false.
     */
    public void seek(long seekTimeUs, boolean cancelCuts) {
        setCommand(RenderStatus.RENDER_STATUS_SEEK, seekTimeUs, cancelCuts);
    }

    public void setPreloadGapUs(long preloadGapUs) {
        this.preloadGapUs = preloadGapUs;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setDisplayMode(boolean displayMode) {
        // After doTerminate nulls displayConfig the call does nothing. The local copy means the
        // null check and the use see the same reference.
        ResourceCacheManager config = this.displayConfig;
        if (config != null) {
            config.setHoldFrame(displayMode);
        }
    }

    public final void postCommand(RenderStatus status, long extra) {
        setCommand(status, extra, true);
    }

    /**
     * First waits in 100 ms slices while a snapshot command is still pending, so that command is
     * not overwritten, unless stop() has set stopped. Then a seek identical in kind and time to
     * the pending one is dropped, an accepted seek can cancel active cuts first, and a PLAY
     * arriving while SEEK or FASTSEEK is pending becomes SEEK_AND_PLAY at the pending time.
     * Everything else replaces the slot.
     */
    public final void setCommand(RenderStatus status, long extra, boolean cancelCuts) {
        synchronized (command) {
            while (true) {
                if ((command.status == RenderStatus.RENDER_STATUS_SNAPSHOT ||
                    command.status == RenderStatus.RENDER_STATUS_SNAPSHOT_CUT) && !stopped) {
                    traceLog("setCommand(%s): %s in-progress, wait, mCmd %s", status, this.status, command.status);

                    try {
                        command.wait(100);
                    } catch (InterruptedException e) {
                        logException(e, "setCommand(), Interrupted! (exception %s)", e.getMessage());
                        Thread.currentThread().interrupt();
                    }

                    traceLog("setCommand(%s): wait done, mCmd %s", status, command.status);
                } else {
                    break;
                }
            }

            if (status == RenderStatus.RENDER_STATUS_SEEK ||
                    status == RenderStatus.RENDER_STATUS_FASTSEEK ||
                    status == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY) {
                // Example: two FASTSEEKs to 1500000 posted before the render thread wakes keep
                // only the first. A FASTSEEK to 1500000 after a SEEK to 1500000 still replaces it
                // because the kinds differ.
                if (command.status == status && command.seekTimeUs == extra) {
                    logWarning("setCommand: Seek in-progress, drop new command! %s last: %d, new: %d", status, command.seekTimeUs, extra);
                    return;
                }
                if (cancelCuts) {
                    videoRenderer.cancelActiveCuts();
                }
            }

            RenderStatus actualStatus = status;
            long actualExtra = extra;
            // Example: with seek(2000000, true) still pending, play() posts PLAY with 0, and the
            // slot becomes SEEK_AND_PLAY at 2000000, so neither request is lost.
            if (status == RenderStatus.RENDER_STATUS_PLAY) {
                if (command.status == RenderStatus.RENDER_STATUS_SEEK ||
                        command.status == RenderStatus.RENDER_STATUS_FASTSEEK) {
                    actualStatus = RenderStatus.RENDER_STATUS_SEEK_AND_PLAY;
                    actualExtra = command.seekTimeUs;
                }
            }

            traceLog("setCommand %s %s (actual %s %s)", status, extra, actualStatus, actualExtra);
            command.status = actualStatus;
            command.seekTimeUs = actualExtra;
            // Wakes the render thread whether it is idle in waitNextCommand or pacing a frame in
            // waitCommand.
            command.notifyAll();
            traceLog("setCommand %s %s done", status, extra);
        }
    }

    /**
     * Performs every renderer call during playback. Its fields hold the per-command copy of the
     * track lists, the frame counter, the current and preloaded segment indices, and the audio
     * clock prediction used by calculateAVDiff.
     */
    public class RenderThread extends Thread {
        /**
         * True once the previous frame has been issued, so the next PLAY pass moves on to the
         * following frame. A WAIT pass leaves it false and retries the same frameIndex.
         */
        public boolean frameAdvance = true;

        public Movie currentTrack = null;
        public List<Segment2> currentVideoSegments = null;
        public List<Segment2> currentAudioSegments = null;

        /**
         * Frame counter at getFrameRate from position 0. Positions are derived from it as
         * frameIndex * 1000000 / 30, so frame 45 maps to 1500000 us.
         */
        public int frameIndex = 0;
        /**
         * videoSegmentIndex is the segment being shown. nextSegmentIndex is a segment already
         * handed to the renderer with setNextSegment, or -1 when none is preloaded.
         */
        public int videoSegmentIndex = -1;
        public int nextSegmentIndex = -1;

        /**
         * Audio clock prediction state for calculateAVDiff, where -1 means no reading yet.
         * PREPARE, PLAY and every seek reset both, so timing from before the jump is not reused.
         */
        public long lastAudioPosUs = -1;
        public long audioPredictionUs = -1;

        public RenderThread() {
            super("RenderEngine");
        }

        /**
         * Keeps processing until doTerminate sets terminated. Any Throwable is logged and
         * reported, then answered with pause(), which posts PAUSE so the loop carries on with
         * playback stopped.
         */
        @Override public void run() {

            while (!terminated) {
                try {
                    processCommand();
                } catch (Throwable t) {
                    logException(t, "RenderEngine abandoned!");
                    ErrorHandler.report(ErrorHandler.createError(
                        ErrorHandler.ErrorType.MEDIA_ERROR_UNKNOWN,
                        ErrorHandler.ErrorExtra.EXTRA_NONE,
                        "RenderEngine Throwable!", t));
                    pause();
                }
            }

            traceLog("RenderEngine stopped");
        }

        /**
         * With no pending command, a PLAY status runs one pacing step and any other status blocks
         * until a command arrives; otherwise the pending command is taken and executed. Each call
         * handles at most one frame step or one command, and run repeats it.
         */
        public final void processCommand() {
            
            // no pending command
            if (isCommandIdle(command)) {
                switch (getStatus()) {
                case RENDER_STATUS_PLAY:
                {
                    // Guards the get below against an index left past the end of the list.
                    if (videoSegmentIndex >= currentVideoSegments.size()) {
                        warnLog("RENDER_STATUS_PLAY: currVideoSegmentIndex >= currVideoSegments.size()");
                        return;
                    }

                    debugLog("RENDER_STATUS_PLAY");

                    if (frameAdvance) {
                        frameIndex ++;
                        frameAdvance = false;
                    }

                    // Example at 30 fps: frameIndex 31 gives a current position of 31 * 1000000 /
                    // 30 = 1033333 and a next position of 1066666.
                    long currVideoPosUs = (frameIndex * 1000000L / getFrameRate());
                    long nextVideoPosUs = ((frameIndex + 1) * 1000000L / getFrameRate());

                    long currAudioPosUs = audioRenderer.getPlaybackTime();

                    Segment2 currVideoSegment = currentVideoSegments.get(videoSegmentIndex);
                    boolean audioEOS = audioRenderer.isEndOfStream();

                    // Example with avgRenderTimeUs at 16666 and video at 1033333. Predicted audio
                    // 1010000 gives +23333, so WAIT. Audio 1030000 gives NEXTFRAME. Audio 1100000
                    // gives -66667, so DROPFRAME. Audio 2600000 gives -1566667, past the
                    // threshold, so SEEKVIDEO.
                    int playAction = getPlayAction(currVideoPosUs, currAudioPosUs, audioEOS);

                    debugLog("RENDER_STATUS_PLAY currVideoPosUs = %d, currAudioPosUs = %d, playAction = %d", currVideoPosUs, currAudioPosUs, playAction);
                    if (playAction == PLAY_ACTION_PLAYCOMPLETE) {
                        onPlayComplete();
                        traceLog("RENDER_STATUS_PLAY Playback Complete - currVideoPosUs = %d, currAudioPosUs = %d", currVideoPosUs, currAudioPosUs);
                        break;
                    } else if (playAction == PLAY_ACTION_WAIT) {

                        // Sleeps until the frame is due minus the average render time, capped at 5
                        // ms, so the loop re-evaluates sync and the slot at least that often.
                        // Example: a diff of 20000 minus 16666 is 3334 us, and waitCommand then
                        // sleeps 3 ms.
                        long avsync_diff = calculateAVDiff(currAudioPosUs, currVideoPosUs) - avgRenderTimeUs;

                        if (avsync_diff > 5000) {
                            avsync_diff = 5000;
                        }
                        waitCommand(avsync_diff);
                    } else if (playAction == PLAY_ACTION_NEXTFRAME ||
                            playAction == PLAY_ACTION_DROPFRAME) {

                        // Stamped before the frame is issued, so onSwapBuffers measures the full
                        // render of this frame.
                        lastFrameTimeUs = getCurrentTimeUs();

                        traceLog("issue mVideoIterator.next(%d)", currVideoPosUs);
                        if (lastSeekUs < 0) {
                            lastSeekUs = currVideoPosUs;
                        }

                        videoRenderer.setRenderTime(currVideoPosUs);
                        videoRenderer.nextFrame(currVideoPosUs);

                        long frameDurationUs = 1000000 / getFrameRate();
                        // The one frame just issued is shown, then frameIndex skips ahead one
                        // frame at a time until video is no longer behind the predicted audio.
                        // Example: at -50000, one skip gives -16667, which is still DROPFRAME, and
                        // a second skip gives +16666, which is NEXTFRAME and ends the loop.
                        if (playAction == PLAY_ACTION_DROPFRAME) {
                            do {
                                warnLog("PLAY_ACTION_DROPFRAME v=%d a=%d", currVideoPosUs, currAudioPosUs);

                                frameIndex ++;

                                currVideoPosUs += frameDurationUs;
                                nextVideoPosUs += frameDurationUs;

                                playAction = getPlayAction(currVideoPosUs, currAudioPosUs, audioEOS);
                            } while (playAction == PLAY_ACTION_DROPFRAME);
                        }

                        // Switches to the preloaded segment once the next frame lies past the
                        // current segment's end. A preloaded index is at least trackIndex + 1, so
                        // it is never 0, and > 0 means a preload exists.
                        if (nextSegmentIndex > 0 && nextVideoPosUs > currVideoSegment.getEndTime()) {
                            traceLog("RENDER_STATUS_PLAY mVideoIterator.nextSegment: currVideoSegment: start:%d end:%d", currVideoSegment.getStartTime(), currVideoSegment.getEndTime());

                            videoRenderer.nextSegment();
                            videoSegmentIndex = nextSegmentIndex;
                            nextSegmentIndex = -1;
                        }

                        {
                            // Fallback when no preload happened in time: if the renderer's segment
                            // ends before the next frame, the segment is looked up by position and
                            // reset directly.
                            Segment2 currRendererSegment = videoRenderer.getCurrentSegment();

                            if (currRendererSegment.getEndTime() < nextVideoPosUs) {
                                videoSegmentIndex = findSegmentIndex(nextVideoPosUs);
                                Segment2 nextSegment = currentVideoSegments.get(videoSegmentIndex);
                                videoRenderer.resetSegment(nextSegment);
                            }
                        }

                        // A run of dropped frames can end in PLAYCOMPLETE. In that case no further
                        // frame is prepared and frameAdvance stays false.
                        if (playAction != PLAY_ACTION_PLAYCOMPLETE) {
                            videoRenderer.prepareNext(nextVideoPosUs, true, false, false);
                            frameAdvance = true;
                        }
                    } else {
                        // video is too far behind audio: seek the video only
                        if (playAction == PLAY_ACTION_SEEKVIDEO) {
                            warnLog("PLAY_ACTION_SEEKVIDEO: checkAVSync delay more than %.1fs, pause audio and seek video only", AV_BALANCE_THRESHOLD_US / 1000000.f);
                            // The video-only seek targets the current audio position and leaves
                            // the audio where it is. The SEEK case restarts audio playback
                            // afterwards.
                            postCommand(RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY, currAudioPosUs);
                        }
                    }

                    if (nextSegmentIndex == -1) {
                        // Preloading is attempted on every PLAY pass while none is pending, aiming
                        // one frame past the current audio position.
                        long preloadPosUs = currAudioPosUs + (1000000 / getFrameRate());
                        nextSegmentIndex = preloadNextSegment(videoSegmentIndex, currentVideoSegments, currAudioPosUs, preloadPosUs);
                    }

                    debugLog("RENDER_STATUS_PLAY END - currVideoPosUs = %d, currAudioPosUs = %d", currVideoPosUs, currAudioPosUs);
                    break;
                }
                default:
                    // Every non-PLAY status, including READY, PAUSE and PLAY_COMPLETED, blocks
                    // here until the next command.
                    waitNextCommand();
                    break;
                }

                return;
            }

            // a new command issued
            Command cmd = takeCommand();

            // The lists are copied once per command, so a setTracks call takes effect for playback
            // only after the next command is taken.
            synchronized (segmentLock) {
                currentTrack = videoTrack;
                currentVideoSegments = videoSegments;
                currentAudioSegments = audioSegments;
            }

            switch (cmd.status) {
            case RENDER_STATUS_PREPARE:
                traceLog("RENDER_STATUS_PREPARE, seekTime %d", cmd.seekTimeUs);

                // Polls every 10 ms until the video renderer reports init or stop() sets stopped.
                while (!initialized && !stopped) {
                    warnLog("Video renderer does not initialize correctly... waiting...");
                    SystemClock.sleep(10);
                }

                // A stop during the wait abandons the prepare, and the posted TERMINATED is
                // handled on a later loop.
                if (stopped) {
                    if (!initialized && !terminated) {
                        traceLog(" > Interrupt RenderEngine");
                    }
                    break;
                }

                // align frame seekTime
                frameIndex = (int) (cmd.seekTimeUs * getFrameRate() / 1000000);
                // Example: a seek to 1050000 gives 1050000 * 30 / 1000000 = 31.5, truncated to
                // frame 31, which maps to 1033333, the start of the frame containing the request.
                long prepareSeekUs = frameIndex * 1000000L / getFrameRate();

                // at the end of track
                long secondaryDurationUs = getDurationUs();

                // Example: a 10000000 us movie and a request for 12000000 give frame 300 and
                // 10000000, the last frame boundary not after the end.
                if (prepareSeekUs > secondaryDurationUs) {
                    // clamp to the end of the track
                    frameIndex = (int) (secondaryDurationUs * getFrameRate() / 1000000);
                    prepareSeekUs = frameIndex * 1000000L / getFrameRate();
                }

                // Audio is set up before video: playback is stopped, the audio segments are loaded
                // with the video-defined duration, and the audio is positioned at the aligned
                // time.
                prepareAudio(prepareSeekUs, currentAudioSegments);

                // find trackIndex for video renderer
                int rendererIndex = findSegmentIndex(prepareSeekUs);

                videoSegmentIndex = rendererIndex;

                prepareVideo(frameIndex, rendererIndex, currentVideoSegments);

                // find next trackIndex for video renderer
                long nextSeekUs = cmd.seekTimeUs + 1;
                // Aligns cmd.seekTimeUs + 1 down to a frame boundary to get the preload target,
                // using the unclamped request. Example: 1000000 becomes 1000001, which is frame 30
                // and maps back to 1000000.
                nextSeekUs = (int) (nextSeekUs * getFrameRate() / 1000000) * 1000000L / getFrameRate();
                nextSegmentIndex = preloadNextSegment(rendererIndex, currentVideoSegments, prepareSeekUs, nextSeekUs);

                traceLog("reset audio prediction for prepare");
                lastAudioPosUs = -1;
                audioPredictionUs = -1;

                // READY is published before the optional synchronous decoding, so status reads see
                // READY while decoding still runs, and event 1 is sent only after decoding ends.
                setStatus(RenderStatus.RENDER_STATUS_READY);
                preparing = false;

                // In SYNCHRONOUS mode, decoding runs on the render thread. No commands are taken
                // until doProcessing returns, which is why stop() terminates it through syncLock
                // before posting TERMINATED.
                if (renderMode == PreProcessingMode.SYNCHRONOUS && prepareFlag) {
                    synchronized (syncLock) {
                        // Built from the engine's videoSegments field rather than the copy taken
                        // for this command.
                        videoDecoder = new VideoPreProcessor(context, videoSegments, surfaceWidth, surfaceHeight, true, decodeAhead);
                    }

                    if (videoDecoder != null) {
                        videoDecoder.setProgressListener(new VideoPreProcessor.ProgressListener() {
                            @Override
                            public void onProgress(final int progress) {
                                if (callback != null) {
                                    // Event 8 carries the decoder's progress value as the extra
                                    // argument.
                                    callback.onEvent(VideoRenderEngine.this, currentTrack, 8, progress);
                                }
                            }
                        });
                        videoDecoder.doProcessing();
                    }

                    // Cleared under syncLock, so a later stop() finds no decoder to terminate.
                    synchronized (syncLock) {
                        videoDecoder = null;
                    }

                    prepareFlag = false;
                }

                traceLog("RENDER_STATUS_PREPARE END - currVideoSegmentIndex:%d nextVideoSegmentIndex:%d", rendererIndex, nextSegmentIndex);

                if (callback != null) {
                    callback.onEvent(VideoRenderEngine.this, currentTrack, 1, 0);
                }

                break;
            case RENDER_STATUS_PLAY:
                // Only the audio is started here. Video frames are then paced against the audio
                // clock by the idle-branch PLAY step.
                audioRenderer.startPlayback();
                setStatus(RenderStatus.RENDER_STATUS_PLAY);

                traceLog("reset audio prediction for play");
                lastAudioPosUs = -1;
                audioPredictionUs = -1;

                if (callback != null) {
                    callback.onEvent(VideoRenderEngine.this, currentTrack, 5, 0);
                }
                break;
            case RENDER_STATUS_PAUSE:
                audioRenderer.pausePlayback();
                setStatus(RenderStatus.RENDER_STATUS_PAUSE);
                if (callback != null) {
                    callback.onEvent(VideoRenderEngine.this, currentTrack, 6, 0);
                }
                break;
            case RENDER_STATUS_SEEK:
            case RENDER_STATUS_SEEK_VIDEO_ONLY:
            case RENDER_STATUS_FASTSEEK:
            case RENDER_STATUS_SEEK_AND_PLAY:
                // seeking makes requestRender do nothing for the whole seek.
                seeking = true;

                if (currentVideoSegments == null || currentVideoSegments.size() <= 0) {
                    warnLog("RENDER_STATUS_SEEK: currVideoSegments == null || currVideoSegments.size() <= 0");
                }

                if (currentAudioSegments == null || currentAudioSegments.size() <= 0) {
                    warnLog("RENDER_STATUS_SEEK: currAudioSegments == null || currAudioSegments.size() <= 0");
                }

                traceLog("RENDER_STATUS_SEEK cmd=%s", cmd.status);

                // prevStatus is the status restored after the audio seek. It is PLAY after a
                // completed playback, PAUSE with audio paused when not playing, and PLAY for a
                // merged SEEK_AND_PLAY; otherwise the current status is kept.
                RenderStatus prevStatus = getStatus();
                if (prevStatus == RenderStatus.RENDER_STATUS_PLAY_COMPLETED) {
                    prevStatus = RenderStatus.RENDER_STATUS_PLAY;
                } else if (!playing) {
                    audioRenderer.pausePlayback();
                    prevStatus = RenderStatus.RENDER_STATUS_PAUSE;
                } else {
                    if (cmd.status == RenderStatus.RENDER_STATUS_SEEK_AND_PLAY) {
                        prevStatus = RenderStatus.RENDER_STATUS_PLAY;
                    }
                }
                
                traceLog("reset audio prediction for seek");
                lastAudioPosUs = -1;
                audioPredictionUs = -1;

                // The seek kind is visible through getStatus only while the audio seeks, because
                // the status is restored before the video seek starts.
                setStatus(cmd.status);

                long seekTime = cmd.seekTimeUs;

                // align seekTime
                frameIndex = (int) (seekTime * getFrameRate() / 1000000);
                seekTime = frameIndex * 1000000L / getFrameRate();
                traceLog("RENDER_STATUS_SEEK seekTime:%d currFrameIndex:%d", seekTime, frameIndex);

                // VIDEO_ONLY leaves the audio untouched because its target is already the audio
                // position.
                if (cmd.status != RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY) {
                    seekAudio(seekTime);
                }

                // clear preload index
                nextSegmentIndex = -1;

                setStatus(prevStatus);

                // fast is set for FASTSEEK and VIDEO_ONLY. seekBack is false only for VIDEO_ONLY,
                // which the PLAY step posts when video trails audio by more than
                // AV_BALANCE_THRESHOLD_US.
                boolean fast = cmd.status == RenderStatus.RENDER_STATUS_FASTSEEK || cmd.status == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY;
                boolean seek = cmd.status != RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY;
                videoSegmentIndex = seekVideo(seekTime, frameIndex, currentVideoSegments, fast, seek);

                seeking = false;

                // Event 4 with the aligned seek time is sent for seeks out of range and for plain
                // SEEK and FASTSEEK. VIDEO_ONLY and SEEK_AND_PLAY restart audio playback instead.
                if (videoSegmentIndex == -1) {
                    traceLog("RENDER_STATUS_SEEK END - out of range");
                    if (callback != null) {
                        callback.onEventData(VideoRenderEngine.this, currentTrack, 4, 0, seekTime);
                    }
                } else {
                    traceLog("RENDER_STATUS_SEEK END - currVideoSegmentIndex:%d", videoSegmentIndex);

                    if (cmd.status != RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY && cmd.status != RenderStatus.RENDER_STATUS_SEEK_AND_PLAY) {
                        if (callback != null) {
                            callback.onEventData(VideoRenderEngine.this, currentTrack, 4, 0, seekTime);
                        }
                    }

                    if (cmd.status == RenderStatus.RENDER_STATUS_SEEK_VIDEO_ONLY ||
                            cmd.status == RenderStatus.RENDER_STATUS_SEEK_AND_PLAY) {
                        audioRenderer.startPlayback();
                    }
                }

                break;

            case RENDER_STATUS_SNAPSHOT:
                traceLog("RENDER_STATUS_SNAPSHOT");

                // prevStatus is chosen with the same rules as in the seek case.
                prevStatus = getStatus();
                if (prevStatus == RenderStatus.RENDER_STATUS_PLAY_COMPLETED) {
                    prevStatus = RenderStatus.RENDER_STATUS_PLAY;
                } else if (!playing) {
                    audioRenderer.pausePlayback();
                    prevStatus = RenderStatus.RENDER_STATUS_PAUSE;
                } else {
                    if (cmd.status == RenderStatus.RENDER_STATUS_SEEK_AND_PLAY) {
                        prevStatus = RenderStatus.RENDER_STATUS_PLAY;
                    }
                }

                setStatus(cmd.status);

                // The position comes from snapshotPosUs, not from the command. onSnapshotDone
                // resets it to -1.
                long snapshotSeekTime = snapshotPosUs;

                // align seekTime
                frameIndex = (int) (snapshotSeekTime * getFrameRate() / 1000000);
                snapshotSeekTime = frameIndex * 1000000L / getFrameRate();

                traceLog("RENDER_STATUS_SNAPSHOT seekTime:%d currFrameIndex:%d", snapshotSeekTime, frameIndex);

                // clear preload index
                nextSegmentIndex = -1;

                // The last argument makes seekVideoTo call snapshotFrame with snapshotFormat and
                // snapshotPath after the frame data is prepared.
                videoSegmentIndex = seekVideoTo(snapshotSeekTime, frameIndex, currentVideoSegments, false, true, true);
                seeking = false;

                if (videoSegmentIndex == -1) {
                    traceLog("RENDER_STATUS_SNAPSHOT - out of range");
                } else {
                    traceLog("RENDER_STATUS_SNAPSHOT - currVideoSegmentIndex:%d", videoSegmentIndex);
                    setStatus(prevStatus);

                    traceLog("RENDER_STATUS_SNAPSHOT END, set to prevState %s", prevStatus);
                }

                break;

            case RENDER_STATUS_SNAPSHOT_CUT:
                traceLog("RENDER_STATUS_SNAPSHOT_CUT");

                prevStatus = getStatus();
                if (prevStatus == RenderStatus.RENDER_STATUS_PLAY_COMPLETED) {
                    prevStatus = RenderStatus.RENDER_STATUS_PLAY;
                } else if (!playing) {
                    audioRenderer.pausePlayback();
                    prevStatus = RenderStatus.RENDER_STATUS_PAUSE;
                } else {
                    if (cmd.status == RenderStatus.RENDER_STATUS_SEEK_AND_PLAY) {
                        prevStatus = RenderStatus.RENDER_STATUS_PLAY;
                    }
                }

                setStatus(cmd.status);

                // The cut snapshot reuses the current frameIndex, so it captures the frame the
                // engine is already positioned on, and it does not request snapshotFrame.
                long snapshotCutSeekTime = frameIndex * 1000000L / getFrameRate();
                traceLog("RENDER_STATUS_SNAPSHOT_CUT seekTime:%d currFrameIndex:%d", snapshotCutSeekTime, frameIndex);

                // clear preload index
                nextSegmentIndex = -1;

                videoSegmentIndex = seekVideoTo(snapshotCutSeekTime, frameIndex, currentVideoSegments, false, true, false);
                seeking = false;

                if (videoSegmentIndex == -1) {
                    traceLog("RENDER_STATUS_SNAPSHOT_CUT - out of range");
                } else {
                    traceLog("RENDER_STATUS_SNAPSHOT_CUT - currVideoSegmentIndex:%d", videoSegmentIndex);
                    setStatus(prevStatus);

                    traceLog("RENDER_STATUS_SNAPSHOT_CUT END, set to prevState %s", prevStatus);
                }

                break;

            case RENDER_STATUS_TERMINATED:
                // doTerminate sets terminated, which ends run's loop once this call returns.
                doTerminate();
                break;
            default:
                break;
            }
        }

        /**
         * PLAY_COMPLETED is not PLAY, so the idle branch stops stepping frames and waits for a
         * command. A later seek or snapshot treats the completed state as PLAY again.
         */
        public final void onPlayComplete() {
            debugLog("doPlayComplete");

            setStatus(RenderStatus.RENDER_STATUS_PLAY_COMPLETED);
            if (callback != null) {
                callback.onEvent(VideoRenderEngine.this, currentTrack, 2, 0);
            }
        }

        /**
         * Stops both renderers and drops every reference to them and to displayConfig.
         * getCurrentPositionUs checks terminated and setDisplayMode checks for null, so both still
         * return normally afterwards.
         */
        public final void doTerminate() {
            debugLog("doTerminate");
            terminated = true;

            displayConfig = null;

            if (videoRenderer != null) {
                videoRenderer.stop();
                videoRenderer = null;
            }

            if (audioRenderer != null) {
                audioRenderer.stopPlayback();
                audioRenderer.stop();
                audioRenderer = null;
            }

            debugLog("doTerminate End");
        }

        /**
         * When video trails audio by more than 1.5 s, a video-only seek replaces frame dropping.
         * The action codes are used only inside this thread.
         */
        private static final long AV_BALANCE_THRESHOLD_US = 1500000;
        private static final int PLAY_ACTION_PLAYCOMPLETE = 0;
        private static final int PLAY_ACTION_WAIT = 1;
        private static final int PLAY_ACTION_NEXTFRAME = 2;
        private static final int PLAY_ACTION_DROPFRAME = 3;
        private static final int PLAY_ACTION_SEEKVIDEO = 4;

        /**
         * Completion takes precedence over any sync action.
         */
        public final int getPlayAction(long currVideoPosUs, long currAudioPosUs, boolean audioEOS) {
            if (isAtEnd(currVideoPosUs, audioEOS)) {
                return PLAY_ACTION_PLAYCOMPLETE;
            }
            else {
                return calcAVSyncAction(currVideoPosUs, currAudioPosUs, audioEOS);
            }
        }

        /**
         * Checks if playback has reached the end of the source content.
         */
        public final boolean isAtEnd(long currVideoPosUs, boolean audioEOS) {
            // Both conditions are needed: the video position at or past the last segment's end,
            // and the audio renderer at end of stream. With no segments the duration is 0, so
            // completion then depends on audio end of stream alone.
            return currVideoPosUs >= getDurationUs() && audioEOS;
        }

        /**
         * Calculates the current audio & video position and determines an appropriate action to
         * take (e.g. display the next frame, wait, skip displaying the next frame).
         */
        public final int calcAVSyncAction(long currVideoPosUs, long currAudioPosUs, boolean audioEOS) {
            // With A = avgRenderTimeUs, diff > A gives WAIT, -A ≤ diff ≤ A gives NEXTFRAME, -1.5 s
            // < diff < -A gives DROPFRAME, and anything lower gives SEEKVIDEO. The windows widen
            // or narrow as onSwapBuffers updates A.
            debugLog("calcAVSyncAction: currVideoPosUs:%d, currAudioPosUs:%d", currVideoPosUs, currAudioPosUs);
            long avsync_diff = calculateAVDiff(currAudioPosUs, currVideoPosUs);
            int action;

            if (avsync_diff > avgRenderTimeUs) {
                debugLog("calcAVSyncAction: Diff:%d (V %d, A %d): PLAY_ACTION_WAIT", avsync_diff, currVideoPosUs, currAudioPosUs);
                action = PLAY_ACTION_WAIT;
            } else if (avsync_diff >= -avgRenderTimeUs) {
                debugLog("calcAVSyncAction: Diff:%d (V %d, A %d): PLAY_ACTION_NEXTFRAME", avsync_diff, currVideoPosUs, currAudioPosUs);
                action = PLAY_ACTION_NEXTFRAME;
            } else if (avsync_diff > -AV_BALANCE_THRESHOLD_US) {
                debugLog("calcAVSyncAction: Diff:%d (V %d, A %d): PLAY_ACTION_DROPFRAME", avsync_diff, currVideoPosUs, currAudioPosUs);
                action = PLAY_ACTION_DROPFRAME;
            } else {
                debugLog("calcAVSyncAction: Diff:%d (V %d, A %d): PLAY_ACTION_SEEKVIDEO", avsync_diff, currVideoPosUs, currAudioPosUs);
                action = PLAY_ACTION_SEEKVIDEO;
            }

            return action;
        }

        /**
         * Calculates the difference between the supplied audio and video position
         */
        public final long calculateAVDiff(long currAudioPosUs, long currVideoPosUs) {
            // A positive result means video is ahead of the audio. The audio position is
            // extrapolated: audioPredictionUs is a time anchor, and the predicted audio is the
            // last reading plus the time elapsed since that anchor, capped at one frame (33333
            // us).
            long predictAudioPosUs;
            long diff;
            long prediction;

            // A new reading re-anchors the prediction as the time since the anchor minus the audio
            // advance since the previous reading. After a reset both terms are 0, so the anchor
            // becomes now and the prediction equals the reading. Example: an anchor 100000 us old
            // and audio advanced 90000 give prediction 10000 and predicted audio of reading +
            // 10000.
            if (lastAudioPosUs != currAudioPosUs) {
                long currTimeUs = getCurrentTimeUs();

                long diffPos = 0;
                if (audioPredictionUs >= 0) {
                    diffPos = currTimeUs - audioPredictionUs;
                }
                long lastPos = 0;
                if (lastAudioPosUs >= 0) {
                    lastPos = currAudioPosUs - lastAudioPosUs;
                }
                prediction = diffPos - lastPos;

                lastAudioPosUs = currAudioPosUs;

                // Only the upper bound is capped. A negative prediction, where audio advanced more
                // than wall time, places the prediction below the reading.
                if (prediction > frameDurationUs) {
                    debugLog("calculateAVDiff: prediction:%d is too large, limit it as FrameDuration:%d",prediction, frameDurationUs);
                    prediction = frameDurationUs;
                }

                audioPredictionUs = currTimeUs - prediction;
                predictAudioPosUs = lastAudioPosUs + prediction;

                debugLog("calculateAVDiff: audioPos %d, prediction %d, predictAudioPos %d (currTime %d, diffTime %d, diffPos %d)",
                         currAudioPosUs,
                         prediction,
                         predictAudioPosUs,
                         currTimeUs,
                         diffPos,
                         lastPos);
            } else {
                // Same reading as last time: extrapolate by wall time since the anchor. For
                // example, 12000 us elapsed gives last reading + 12000, and after one frame's
                // worth the prediction stops growing.
                diff = getCurrentTimeUs() - audioPredictionUs;
                if (diff > frameDurationUs) {
                    debugLog("calculateAVDiff: diff:%d is too large, limit it as FrameDuration:%d",diff, frameDurationUs);
                    diff = frameDurationUs;
                }

                predictAudioPosUs = lastAudioPosUs + diff;
            }

            debugLog("calculateAVDiff: predictAudioPosUs:%d", predictAudioPosUs);
            long result = currVideoPosUs - predictAudioPosUs;

            debugLog("calculateAVDiff: result:%d", result);
            return result;
        }

        /**
         * Sleeps on the command monitor, so a posted command cuts the wait short. Microseconds
         * become whole milliseconds, rounded down, with a 1 ms minimum for positive input: 800
         * gives 1 ms, 3334 gives 3 ms, and non-positive input returns at once.
         */
        public final void waitCommand(long timeUs) {
            if (timeUs <= 0) {
                return;
            }

            synchronized (command) {
                try {
                    debugLog("waitCmd sleep %dus", timeUs);

                    if (timeUs <= 1000) {
                        //sleep 1ms
                        command.wait(1);
                    } else {
                        command.wait(timeUs / 1000);
                    }
                } catch (InterruptedException e) {
                    logException(e, "waitCmd(), Interrupted! (exception %s)", e.getMessage());
                    Thread.currentThread().interrupt();
                }
            }
        }

        public final void prepareAudio(long seekTime, List<Segment2> audioSegments) {
            traceLog("doAudioPrepare %d", seekTime);

            // Playback is stopped before the segment list is replaced and the position is set.
            audioRenderer.stopPlayback();

            audioRenderer.setSegment(audioSegments, getDurationUs());

            audioRenderer.seekTo(seekTime);

            traceLog("doAudioPrepare %d END", seekTime);
        }

        /**
         * Only repositions the audio; whether it plays afterwards is decided by the seek case.
         */
        public final void seekAudio(long seekTime) {
            traceLog("doAudioSeek %d", seekTime);

            audioRenderer.seekTo(seekTime);

            traceLog("doAudioSeek %d END", seekTime);
        }

        /**
         * Returns -1, preloading nothing, when trackIndex is invalid or the last index, when the
         * current segment ends more than preloadGapUs after currAudioPosUs, or when every later
         * segment ends before audioPredictTimeUs. Otherwise it skips later segments that end
         * before the predicted time and hands the first remaining one to the video renderer.
         * Example with preloadGapUs 500000: a segment ending at 3000000 with audio at 2600000
         * leaves a 400000 gap, so preloading proceeds.
         */
        public final int preloadNextSegment(int trackIndex, List<Segment2> videoSegments, long currAudioPosUs, long audioPredictTimeUs) {
            if (trackIndex < 0 || trackIndex + 1 >= videoSegments.size()) {
                return -1;
            }

            Segment2 currSegment = videoSegments.get(trackIndex);
            if (currSegment.getEndTime() - currAudioPosUs > preloadGapUs) {
                return -1;
            }

            int nextTrackIndex = trackIndex + 1;
            while (videoSegments.size() > nextTrackIndex && videoSegments.get(nextTrackIndex).getEndTime() < audioPredictTimeUs) {
                nextTrackIndex++;
            }
            if (nextTrackIndex >= videoSegments.size()) {
                return -1;
            }

            Segment2 nextSegment = videoSegments.get(nextTrackIndex);
            videoRenderer.setNextSegment(nextSegment, true);
            traceLog("doVideoPreload mVideoIterator.setNextSegment: nextSegment: start:%d end:%d", nextSegment.getStartTime(), nextSegment.getEndTime());

            return nextTrackIndex;
        }

        /**
         * Resets the renderer to the segment at trackIndex, prepares the frame at curFrame and
         * issues it. With no segments it clears the surface and still issues the same position. In
         * PREPARE, trackIndex comes from findSegmentIndex.
         */
        public final void prepareVideo(long curFrame, int trackIndex, List<Segment2> videoSegments) {
            long currPosUs = (curFrame * 1000000 / getFrameRate());

            traceLog("doVideoPrepare: currPosUs:%d", currPosUs);
            if (videoSegments != null && videoSegments.size() > 0) {
                Segment2 currSegment = videoSegments.get(trackIndex);

                videoRenderer.resetSegment(currSegment);
                videoRenderer.prepareNext(currPosUs, false, false, false);

                lastFrameTimeUs = getCurrentTimeUs();

                traceLog("issue mVideoIterator.next(%d)", currPosUs);
                if (lastSeekUs < 0) {
                    lastSeekUs = currPosUs;
                }

                videoRenderer.setRenderTime(currPosUs);
                videoRenderer.nextFrame(currPosUs);
            } else {
                videoRenderer.clearRenderSurface();

                lastFrameTimeUs = getCurrentTimeUs();

                traceLog("issue mVideoIterator.next(%d)", currPosUs);
                if (lastSeekUs < 0) {
                    lastSeekUs = currPosUs;
                }

                videoRenderer.setRenderTime(currPosUs);
                videoRenderer.nextFrame(currPosUs);
            }

            traceLog("doVideoPrepare: currPosUs:%d END", currPosUs);
        }

        public final int seekVideo(long seekPosUs, long curFrame, List<Segment2> videoSegments, boolean fastSeek, boolean seekBack) {
            return seekVideoTo(seekPosUs, curFrame, videoSegments, fastSeek, seekBack, false);
        }

        /**
         * Returns -1 without touching the renderer when there are no segments. Otherwise it moves
         * the renderer to the segment containing seekPosUs, prepares data at curFrame's time,
         * optionally takes a snapshot, then issues that frame and records it in lastSeekUs. The
         * segment is found from seekPosUs and the media time from curFrame, and callers pass
         * matching aligned values.
         */
        public final int seekVideoTo(long seekPosUs, long curFrame, List<Segment2> videoSegments, boolean fastSeek, boolean seekBack, boolean snapshot) {

            if (videoSegments == null || videoSegments.size() <= 0) {
                return -1;
            }

            traceLog("doVideoSeek %d (Idx %d)", seekPosUs, curFrame);

            int seekToSegmentIndex = findSegmentIndex(seekPosUs);
            if (seekToSegmentIndex == -1) {
                return -1;
            }

            traceLog("doVideoSeek %d seekToSegmentIndex:%d", seekPosUs, seekToSegmentIndex);

            videoRenderer.seekToSegment(videoSegments.get(seekToSegmentIndex));

            long mediaSeek = curFrame * 1000000 / getFrameRate();

            traceLog("doVideoSeek %d mVideoIterator.prepareNext mediaSeek:%d", seekPosUs, mediaSeek);

            videoRenderer.prepareNextData(mediaSeek, false, true, fastSeek, seekBack);

            if (snapshot) {
                videoRenderer.snapshotFrame(snapshotFormat, snapshotPath);
            }

            traceLog("doVideoSeek %d mVideoIterator.next mediaSeek:%d", seekPosUs, mediaSeek);

            lastFrameTimeUs = getCurrentTimeUs();

            traceLog("issue mVideoIterator.next(%d)", mediaSeek);
            lastSeekUs = mediaSeek;

            videoRenderer.setRenderTime(mediaSeek);
            videoRenderer.nextFrame(mediaSeek);

            traceLog("doVideoSeek %d END", seekPosUs);

            return seekToSegmentIndex;
        }

        /**
         * Returns the first segment in list order whose end is at or after posUs, so end times are
         * inclusive. Example with ends 2000000 and 5000000: 2000000 gives 0, 2000001 gives 1, and
         * 9000000 falls back to the last index, 1. It returns -1 only when the engine's
         * videoSegments is null or empty.
         */
        public final int findSegmentIndex(long posUs) {
            synchronized (segmentLock) {
                if (videoSegments != null) {
                    for (int i = 0; i < videoSegments.size(); i++) {
                        Segment2 segment = videoSegments.get(i);
                        final long endUs = segment.getEndTime();

                        if (endUs >= posUs) {
                            return i;
                        }
                    }

                    if (videoSegments.size() > 0) {
                        // Default index, return the last item
                        if (posUs >= 0) {
                            return videoSegments.size() - 1;
                        } else {
                            return 0;
                        }
                    }
                }
            }

            return -1;
        }
    }
    
    /**
     * Background pre-decoding for ASYNCHRONOUS mode. decoderLock keeps creation and cancel from
     * interleaving: a cancel before run creates the decoder prevents creation, and a cancel after
     * it terminates processing. Processing itself runs outside the lock, so cancel() is not held
     * up by it.
     */
    public class DecoderPrepareThread extends Thread {
        public Object decoderLock = new Object();
        public VideoPreProcessor decoder = null;
        public boolean running = true;

        public DecoderPrepareThread() {
        }
        
        public void cancel() {
            synchronized (decoderLock) {
                if (decoder != null) {
                    decoder.terminateProcessing();
                }
                running = false;
            }
        }

        @Override
        public void run() {
            synchronized (decoderLock) {
                if (running) {
                    decoder = new VideoPreProcessor(
                        context,
                        videoSegments,
                        surfaceWidth,
                        surfaceHeight,
                        true,
                        decodeAhead);
                }
            }
            // running is read again after leaving the lock, so a cancel that arrived since
            // creation skips processing.
            if (decoder != null && running) {
                decoder.setCheckContent(true);
                decoder.doProcessing();
            }
        }
    }

    /**
     * NONE is the only idle value; every other status, READY and PLAY included, counts as a
     * pending command.
     */
    public static boolean isCommandIdle(Command cmd) {
        return (cmd.status == RenderStatus.RENDER_STATUS_NONE);
    }

    /**
     * Fixed rate used for every frame and time conversion in this class, for frameDurationUs and
     * for the ResourceCacheManager setup.
     */
    public int getFrameRate() {
        return 30;
    }

    /*
     * Get a monotonic time in microseconds.
     */
    public static long getCurrentTimeUs() {
        return System.nanoTime() / 1000L;
    }

    private static void traceLog(String fmt, Object... args) {
        logTrace(fmt, args);
    }
    
    private static void warnLog(String fmt, Object... args) {
        logWarning(fmt, args);
    }
    
    private static void debugLog(String fmt, Object... args) {
        logDebug(fmt, args);
    }
    
    private static void logException(Throwable e, String fmt, Object... args) {
        logError(e, fmt, args);
    }

    // Trace, warning and debug logging do nothing; only errors are written.
    public static void logTrace(String fmt, Object... args) {
    }
    
    public static void logWarning(String fmt, Object... args) {
    }
    
    public static void logDebug(String fmt, Object... args) {
    }
    
    /**
     * Formats with Locale.US, so numbers in error messages do not vary with the device locale.
     */
    public static void logError(Throwable e, String fmt, Object... args) {
        Log.e(LOG_TAG, String.format(Locale.US, fmt, args), e);
    }

}
