/*
 * Drives a GL render thread over a timeline split into segments, keeping a current and a preloaded
 * next SegmentData that each pair a segment with render objects built by RenderObjectCompiler.
 * resetSegment or seekToSegment makes a segment current, and prepareNextData asks the
 * ResourceCacheManager for a frame of every drawable cut before rendering at a media time.
 * setNextSegment preloads asynchronously: the decoder's completion callback builds the next data
 * under nextDataLock, and nextSegment blocks on that lock until it can promote it. nextFrame
 * blocks until the render thread's onFrameTime callback returns renderState to IDLE. stop wakes
 * every waiter, releases both segments and then nulls the decoder and renderer.
 */
package app.movie.render;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import app.effect2.SurfaceTextureHandler;
import app.effect2.SurfaceHandlerPool;
import app.media.playback.Sample;
import app.text.layout.CutTiming;
import app.media.playback.FrameRequest;
import app.timeline2.ColorPatternMedia;
import app.timeline2.Cut;
import app.timeline2.ImageMedia;
import app.timeline2.Media;
import app.timeline2.MotionGraphicsMedia;
import app.timeline2.ParticleMedia;
import app.timeline2.Segment;
import app.timeline2.Segment2;
import app.timeline2.SegmentCut;
import app.timeline2.VideoMedia;
import gl.render.EGL10Renderer;
import gl.render.EGL14Renderer;
import gl.render.GLRenderObj;
import gl.render.PortraitRenderer;
import gl.render.RenderThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressWarnings("deprecation")
public class VideoIterator {
    private static final String TAG = "VideoIterator";

    /**
     * True below API 18; together with openGLES20 it selects the SurfaceTexture path and the
     * EGL10Renderer.
     */
    private static final boolean legacySdk = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;

    /**
     * Read by initRenderer to pick the renderer class and by setSurface to choose between the
     * SurfaceTexture and Surface hand-off, so both stay consistent.
     */
    private final boolean useSurfaceTexture;
    private boolean isProduction;
    private boolean isPortrait;

    /**
     * Pairs a segment with its compiled GL objects and the cuts still waiting for a decoder
     * callback. Its methods are synchronized because decoder callbacks remove cuts from other
     * threads while prepareNextData polls the set.
     */
    private static final class SegmentData {

        /**
         * Identity-based, so cuts are matched by reference rather than equals; two equal but
         * distinct Cut objects are tracked separately.
         */
        private final Set<Cut> activeCutSet = Collections.newSetFromMap(new IdentityHashMap<Cut, Boolean>());
        private final Segment2  segment;
        private final List<GLRenderObj> glObjects;


        public SegmentData(Segment2 segment, List<GLRenderObj> glObjects) {
            this.segment = segment;
            // A null list becomes an empty one, so getGlObjects and releaseAll never see null.
            this.glObjects = (glObjects == null) ? new ArrayList<GLRenderObj>() : glObjects;
        }

        public synchronized void clearActiveCuts() {
            activeCutSet.clear();
        }
        public synchronized boolean hasNoActiveCuts() {
            return activeCutSet.isEmpty();
        }
        public synchronized void addActiveCut(Cut cut) {
            activeCutSet.add(cut);
        }
        public synchronized void removeActiveCut(Cut cut) {
            activeCutSet.remove(cut);
        }

        public synchronized List<GLRenderObj> getGlObjects() {
            return glObjects;
        }
        public synchronized Segment2 getSegment() {
            return segment;
        }

        /**
         * Clears the same list object that getGlObjects hands out, so any holder of that reference
         * sees it emptied.
         */
        public synchronized void releaseAll() {
            activeCutSet.clear();
            glObjects.clear();
        }

    }

    /**
     * The order matters: useSurfaceTexture, pool and isPortrait must be set before initRenderer
     * reads them to build the renderer. Registering decoderListener lets decoder callbacks release
     * cuts and forward video formats.
     */
    public VideoIterator(boolean openGLES20, boolean forExport, boolean isPortrait, long baseTimeUs, boolean disableFrameBufferTexture, ResourceCacheManager decoder) {
        logDebug("<init> isOpenGLES20: %b isProduction: %b", openGLES20, forExport);
        useSurfaceTexture = legacySdk || openGLES20;

        // One pool shared by the renderer and every decoder load, preload and release call.
        pool = new SurfaceHandlerPool(4);

        this.isProduction = forExport;
        this.isPortrait = isPortrait;
        this.baseTimeUs = baseTimeUs;

        initRenderer(isProduction);

        this.decoder = decoder;
        decoder.addListener(decoderListener);

        viewportManager = new RenderObjectCompiler(disableFrameBufferTexture, isProduction);
    }

    private RenderObjectCompiler viewportManager = null;
    private ResourceCacheManager decoder = null;

    /**
     * Also serves as the monitor for the nextFrame handshake: nextFrame sets RENDER and waits, and
     * onFrameTime sets IDLE and notifies.
     */
    private static final class RenderState {
        private enum RenderStatus {
            IDLE, RENDER
        }

        private RenderStatus status = RenderStatus.IDLE;
    }
    private final RenderState renderState = new RenderState();

    public interface VideoRendererListener {

        void onInitDone();

        void onSnapshotDone();

        void onCutSnapshotDone();

        void onSeekTimeout(Cut cut, long requestFrameTimeUs, long elapsedTime);

        void onSwapBuffers(int surfaceWidth, int surfaceHeight, long endTime);

        void onRenderDone();

        /**
         * onInitDone and onSwapBuffers stay abstract, so subclasses must still implement them.
         */
        abstract class VideoRendererListenerAdapter implements  VideoRendererListener{
            @Override
            public void onSnapshotDone() {
            }

            @Override
            public void onCutSnapshotDone() {
            }

            @Override
            public void onSeekTimeout(Cut cut, long requestFrameTimeUs, long elapsedTime) {
            }

            @Override
            public void onRenderDone() {
            }

        }
    }

    private VideoRendererListener listener = null;
    private RenderThread renderEngine = null;
    private SurfaceHandlerPool pool = null;


    /**
     * Set once by stop; it ends the wait loops in getNextData and nextFrame and makes later
     * preload completions and requestRender calls no-ops.
     */
    private boolean stopped = false;

    private SegmentData currData = null;
    private SegmentData nextData = null;
    /**
     * Set by the preload failure callback and cleared by each setNextSegment; while it is true,
     * nextSegment returns without touching currData.
     */
    private boolean nextSegmentLoadFailed = false;
    /**
     * Last segment whose preload completed. setNextSegment compares by reference and skips a
     * repeat request; resetSegment clears it so the same segment can be preloaded again.
     */
    private Segment2 pendingSegment = null;

    /**
     * FrameRequests currently inside decoder.requestFrame; cancelActiveCuts flags them from
     * another thread. Guarded by its own monitor.
     */
    private final HashSet<FrameRequest> activeCuts = new HashSet<>();
    /**
     * The preview render size is chosen only once per renderer; initRenderer resets this flag.
     */
    private boolean renderSizeSet;
    private long baseTimeUs = 0;

    /**
     * Guards the hand-off of nextData from setNextData, which runs in the decoder callback, to
     * getNextData.
     */
    private final Object nextDataLock = new Object();

    /**
     * Serializes releaseData calls and is also the monitor a blocking release waits on until the
     * decoder callback finishes cleanup.
     */
    private final Object releaseLock = new Object();

    /**
     * Always passes true for drawLastBitmap, which reaches the decoder as the request's
     * previousSync flag.
     */
    public boolean prepareNext(long mediaTimeUs, boolean continuous, boolean stepForward, boolean seeking) {
        return prepareNextData(mediaTimeUs, continuous, stepForward, seeking, true);
    }

    /**
     * Returns false only when no segment is current; otherwise it requests a frame at seekTime for
     * every drawable cut of the current segment, optionally waits, renders, and returns true. Each
     * cut goes through requestCutFrame with addToList false and stepForward true.
     */
    public boolean prepareNextData(final long seekTime, final boolean continuous, boolean stepForward, boolean seeking, final boolean drawLastBitmap) {
        if (currData == null) {
            Log.w(TAG, "prepareNext: mCurrData == null");
            return false;
        }
        logTrace("prepareNext(%d)", seekTime);

        // Drops entries left by earlier requests, so the wait below does not block on them.
        currData.clearActiveCuts();
        List<Cut> cuts = getCutsFromSegment(currData.getSegment());
        boolean result = false;
        for (Cut cut : cuts) {
            requestCutFrame(cut, seekTime, false, true, seeking, drawLastBitmap);
        }
        cuts.clear();

        if (!continuous) {
            logTrace("prepareNext: sync...");
            // Polls every 10 ms; the loop ends only when the set becomes empty, through releaseCut
            // in the decoder callbacks or through releaseAll.
            while (!currData.hasNoActiveCuts()) {
                SystemClock.sleep(10);
            }
            logTrace("prepareNext: sync... END");
        }

        renderEngine.renderSegment(currData.getGlObjects(), seekTime, baseTimeUs, true,false,false, isProduction);

        result = true;
        logTrace("prepareNext(%d), done", seekTime);
        return result;
    }

    /**
     * Hands the segment back to the decoder, and in its callback destroys the segment's GL render
     * nodes and OES texture handlers and empties the SegmentData. With postMode false the caller
     * blocks until that callback notifies; with postMode true it returns right away and cleanup
     * happens whenever the callback runs.
     */
    private void releaseData(SegmentData segmentData, final boolean postMode) {
        if(segmentData == null || segmentData.getSegment() == null){
            return;
        }
        // A final copy is needed because the anonymous listener captures it.
        final SegmentData backupData = segmentData;
        synchronized (releaseLock){
            logDebug("releaseData: %d %d", segmentData.getSegment().getStartTime(), segmentData.getSegment().getEndTime());
            decoder.releaseSegment(backupData.getSegment(), pool, new ResourceCacheManager.PrepareListener() {
                @Override
                public void onRequestComplete(ResourceCacheManager.SegmentRequest request) {
                    // Success and failure run the same cleanup.
                    onRequestFailed(request);
                }

                @Override
                public void onRequestFailed(ResourceCacheManager.SegmentRequest request) {
                    if(!postMode) {
                        SystemClock.sleep(5);
                    }
                    // renderEngine is null after stopGLRender; in that case only the SegmentData
                    // is emptied.
                    if(renderEngine != null){
                        logDebug("releaseData: destroyGLRendererObjList");
                        renderEngine.destroyRenderNodes(backupData.getGlObjects(), false);
                        logDebug("releaseData: releaseOESHandler");
                        if( request != null ) {
                            for( SurfaceTextureHandler oesHandler : request.textureHandlers) {
                                renderEngine.releaseOesHandler(oesHandler, false);
                            }
                        }
                        logDebug("releaseData: releaseOESHandler END");
                    }
                    backupData.releaseAll();
                    logDebug("releaseData: destroyGLRendererObjList END");
                    logDebug("releaseData: %d %d END", backupData.getSegment().getStartTime(), backupData.getSegment().getEndTime());

                    // Wakes the caller blocked in wait below; in post mode nobody waits and the
                    // notify has no effect.
                    synchronized (releaseLock) {
                        releaseLock.notify();
                    }
                }
            });
            if (!postMode) {
                try {
                    logDebug("releaseData... waiting...");
                    // wait releases releaseLock, which lets the callback thread enter its own
                    // synchronized block to notify.
                    releaseLock.wait();
                    logDebug("releaseData... waiting... END");
                } catch (InterruptedException ignore) {
                    ignore.printStackTrace();
                }
            }
        }
    }

    /**
     * Each release blocks until its callback runs, so on return the GL objects of both segments
     * are gone and both references are null.
     */
    private void releaseDataResource() {
        logDebug("releaseDataResource");
        releaseData(currData, false);
        releaseData(nextData, false);
        currData = null;
        nextData = null;
        logDebug("releaseDataResource END");
    }

    /**
     * Same as requestCutFrame with previousSync forced to true.
     */
    private void requestCut(Cut cut, long seekTime, boolean addToList, boolean stepForward, boolean seeking) {
        requestCutFrame(cut, seekTime, addToList, stepForward, seeking, true);
    }

    /**
     * Computes the cut's media-time window and blocks in decoder.requestFrame for it. While the
     * call runs, the FrameRequest sits in activeCuts so cancelActiveCuts can flag it. With
     * addToList the cut joins currData's active set and stays there until a decoder callback
     * releases it.
     */
    private void requestCutFrame(Cut cut, long seekTime, boolean addToList, boolean stepForward, boolean seeking, boolean previousSync) {
        if (currData == null) {
            Log.w(TAG, "nextSegment: mCurrData == null");
            return;
        }
        if (cut == null) {
            Log.w(TAG, "nextSegment: cut == null");
            return;
        }
        final Media media = cut.getMedia();
        if (addToList) {
            currData.addActiveCut(cut);
        }
        if(cut.getMediaStart() < 0) {
            Log.e(TAG, "requestCutFrame: ("+cut+") getMarkInTime < 0");
        }
        // The window runs from mediaSeek for the cut's duration: mediaSeek 2,000,000 with a
        // CutTiming duration of 500,000 gives an end of 2,500,000.
        long mediaSeek = CutTiming.getStartTime(cut, seekTime, addToList, stepForward, true);

        FrameRequest request = FrameRequest.create(mediaSeek, mediaSeek + CutTiming.getDuration(cut, baseTimeUs), seeking, previousSync);
        synchronized (activeCuts) {
            activeCuts.add(request);
        }
        final boolean hasNext = decoder.requestFrame(cut, request);
        synchronized (activeCuts) {
            activeCuts.remove(request);
        }
        // Only step-forward or listed requests report slow seeks; an elapsedUs of 1,200,000 fires
        // onSeekTimeout, while exactly 1,000,000 does not.
        if (stepForward || addToList) {
            final long elapsedTime = request.elapsedUs;
            logTrace("requestCutFrame: timeUS: %d, path: %s, elapsedTime %d", seekTime, media.getPath(), elapsedTime);
            if (elapsedTime > 1000000 && listener != null) {
                logTrace("call VideoRendererListener.onSeekTimeout");
                listener.onSeekTimeout(cut, seekTime, elapsedTime);
            }
        }
        logTrace("requestCutFrame: hasNext: %b timeUS: %d cut.end: %d mediaSeek: %d path: %s", hasNext, seekTime, cut.getTimelineEnd(), mediaSeek, media.getPath());
    }

    /**
     * Becomes a no-op after stop or stopGLRender instead of touching a null renderer.
     */
    public void requestRender(){
        if (stopped || renderEngine == null) {
            return;
        }

        logDebug("requestRender()");
        renderEngine.requestRender();
    }

    /**
     * Releases the preloaded segment with a blocking release before a new preload replaces it.
     */
    private void resetNextData() {
        if (nextData == null) {
            return;
        }
        logDebug("resetNextData");

        releaseData(nextData, false);
        nextData = null;
    }

    /**
     * Makes the given segment current synchronously: it references and loads the segment with the
     * decoder, compiles its GL objects, initializes them and attaches them to the renderer. It
     * does nothing if the segment is already current, compared by reference.
     */
    public void resetSegment(Segment2 segment) {
        if (currData != null && segment == currData.getSegment()) {
            Log.w(TAG, "resetSegment: segment == mCurrData.getSegment()");
            return;
        }
        logDebug("resetSegment");

        decoder.referenceSegment(segment);
        pendingSegment = null;

        // Detaches the render nodes first, so the renderer is no longer pointed at the objects
        // that releaseDataResource destroys next.
        renderEngine.setRenderNodes(null);


        releaseDataResource();
        decoder.loadSegment(segment, pool);
        // The compiler receives renderEngine::create as the factory for each render object.
        currData = new SegmentData(segment, viewportManager.compile(segment, decoder, renderEngine::create));
        logStep("resetSegment: %d %d", currData.getSegment().getStartTime(), currData.getSegment().getEndTime());
        renderEngine.initRenderNodes(currData.getGlObjects(), baseTimeUs, false);
        renderEngine.setRenderNodes(currData.getGlObjects());
        logDebug("resetSegment END");
    }

    /**
     * Does nothing until some segment is current, so the first segment must go through
     * resetSegment. After that it keeps the current segment, promotes a matching preloaded one, or
     * falls back to a full reset.
     */
    public void seekToSegment(Segment2 segment) {
        if (currData == null) {
            Log.w(TAG, "seekToSegment: mCurrData == null");
            return;
        }
        logDebug("seekToSegment");

        if (currData != null && segment == currData.getSegment()) {
            logStep("seekToSegment: do nothing...");
        } else if (nextData != null && segment == nextData.getSegment()) {
            logStep("seekToSegment: next segment...");
            // nextData is already set here, so nextSegment's wait in getNextData returns at once.
            nextSegment();
        } else {
            logStep("seekToSegment: reset segment...");
            resetSegment(segment);
        }
        logDebug("seekToSegment END");
    }

    /**
     * Runs from the preload completion callback. Building the data, requesting first frames for
     * new cuts and initializing render nodes all happen under nextDataLock, so getNextData only
     * sees nextData after the nodes are initialized.
     */
    private void setNextData(final Segment2 segment, boolean initNow) {
        logDebug("setNextData: start: %d end: %d", segment.getStartTime(), segment.getEndTime());
        synchronized (nextDataLock) {
            nextData = new SegmentData(segment, viewportManager.compile(segment, decoder, renderEngine::create));
            // Must follow the assignment because prepareNewCuts reads nextData.
            prepareNewCuts();

            if (nextData != null) {
                logStep("setNextData: initGL...");
                renderEngine.initRenderNodes(nextData.getGlObjects(), baseTimeUs, initNow);
            } else {
                Log.e(TAG, "setNextData mNextData == null");
            }
            nextDataLock.notify();
        }
        logDebug("setNextData: start: %d end: %d END", segment.getStartTime(), segment.getEndTime());
    }

    /**
     * Starts an asynchronous preload; the completion callback builds the next data, and
     * nextSegment later promotes it. Before that it clears the failure flag and releases any
     * earlier next data, which blocks.
     */
    public void setNextSegment(final Segment2 segment, boolean initNow) {
        if (pendingSegment == segment) {
            return;
        }
        logDebug("setNextSegment: start: %d end: %d", segment.getStartTime(), segment.getEndTime());
        nextSegmentLoadFailed = false;
        resetNextData();
        decoder.preloadSegment(segment, pool, new ResourceCacheManager.PrepareListener() {
            @Override
            public void onRequestFailed(ResourceCacheManager.SegmentRequest request) {
                nextSegmentLoadFailed = true;
            }

            @Override
            public void onRequestComplete(ResourceCacheManager.SegmentRequest request) {
                // After stop the completion is dropped, so nothing is compiled against the nulled
                // renderer and decoder.
                if (stopped) {
                    return;
                }
                final Segment2 segment = request.segment;
                setNextData(segment, initNow);
                // Recorded only after setNextData, so a repeat request for this segment is skipped
                // only once its data exists.
                pendingSegment = segment;
                logDebug("setNextSegment: start: %d end: %d END", segment.getStartTime(), segment.getEndTime());
            }
        });

    }

    public void setRenderTime(long mediaTimeUs) {
         renderEngine.setPresentationTime(mediaTimeUs);
    }

    public void setSurface(SurfaceTexture surfaceTexture, Surface surface) {
        logDebug("setSurface");
        if(useSurfaceTexture) {
            renderEngine.onSurfaceTextureAvailable(surfaceTexture);
        } else {
            renderEngine.onSurfaceAvailable(surface);
        }
    }

    public void setRendererListener(VideoRendererListener l) {
        listener = l;
    }

    /**
     * In export portrait mode width and height are swapped for both the renderer and the compiler.
     * Preview mode also chooses a render size once: height 720 for landscape, width 720 for
     * portrait.
     */
    public void setViewSize(int width, int height) {
        logDebug("setViewSize: %dx%d", width, height);
        if (renderEngine == null) {
            logError("setViewSize: GLRenderEngine is null");
            return;
        }

        if (isProduction && isPortrait) {
            renderEngine.setViewSize(height, width);
            viewportManager.setViewSize(height, width);
        } else {
            renderEngine.setViewSize(width, height);
            viewportManager.setViewSize(width, height);
        }
        if (!isProduction && !renderSizeSet) {
            int renderWidth = 0;
            int renderHeight = 720;
            if (!isPortrait) {
                // aspect ratio scaled so that 16:9, 1:1 and 21:9 give whole numbers
                int ratio = Math.round(27f*width/height);
                // A 1920x1080 view gives round(27*1920/1080)=48 and 1280x720; a 2560x1080 view
                // gives round(27*2560/1080)=64 and 1708x720.
                if(48 == ratio){
                    renderWidth = 1280;
                    logDebug("setRenderSize: %dx%d (non-portrait, 16:9)", renderWidth, renderHeight);
                }else if(27 == ratio){
                    renderWidth = 720;
                    logDebug("setRenderSize: %dx%d (non-portrait, 1:1)", renderWidth, renderHeight);
                }else if(64 == ratio){
                    renderWidth = 1708;
                    logDebug("setRenderSize: %dx%d (non-portrait, 21:9)", renderWidth, renderHeight);
                }else {
                    // Scales the width to height 720 and rounds down to a multiple of 4: 1000x700
                    // gives 1028.57/4=257.14, which truncates to 257 and yields 1028.
                    renderWidth = (int)((float)width * renderHeight /height /4)*4;
                    logDebug("setRenderSize: %dx%d (non-portrait, general case)", renderWidth, renderHeight);
                }
                renderEngine.setRenderSize(renderWidth, renderHeight);
            } else {
                // 1080x1920 gives round(36*1920/1080)=64 and 720x1280; 1080x1350 gives 45 and
                // 720x900. Any other ratio scales the height to width 720 and rounds down to a
                // multiple of 4.
                int ratio = Math.round(36f*height/width);
                renderWidth = 720;
                if(64 == ratio){
                    renderHeight = 1280;
                    logDebug("setRenderSize: %dx%d (portrait, 9:16)", renderWidth, renderHeight);
                }else if(45 == ratio){
                    renderHeight = 900;
                    logDebug("setRenderSize: %dx%d (portrait, 4:5)", renderWidth, renderHeight);
                }else {
                    renderHeight = (int)((float)height * renderWidth /width /4)*4;
                    logDebug("setRenderSize: %dx%d (portrait, general case)", renderWidth, renderHeight);
                }
                renderEngine.setRenderSize(renderWidth, renderHeight);
            }
            renderSizeSet = true;
        }
    }

    /**
     * Only queues the request; completion arrives through RendererCallback.onSnapshotDone.
     */
    public void snapshotFrame(Bitmap.CompressFormat format, String path) {
        logDebug("snapshotFrame(), format \"%s\", path \"%s\"", format.name(), path);
        renderEngine.setSnapshotRequest(format, path);


    }

    /**
     * The isAlive check makes repeated calls start the thread only once.
     */
    public void startGLRender() {
        logDebug("startGLRender mGLRenderer: %s", renderEngine);
        if (!renderEngine.isAlive()) {
            renderEngine.start();
        }

    }

    /**
     * stopped is set and waiters are woken first, so getNextData and nextFrame leave their loops.
     * Segments are released while renderEngine still exists, so their callbacks can destroy GL
     * objects; the listener is then detached before the render thread is interrupted.
     */
    public void stop() {
        logDebug("stop");
        stopped = true;
        synchronized (nextDataLock) {
            nextDataLock.notifyAll();
        }
        synchronized (renderState) {
            renderState.notifyAll();
        }
        releaseDataResource();
        decoder.removeListener(decoderListener);
        decoder = null;
        stopGLRender();
        pool = null;
        logDebug("stop End");
    }

    public void stopGLRender() {
        logDebug("stopGLRender mGLRenderer: %s", renderEngine);
        if (renderEngine != null) {
            renderEngine.interrupt();
        }
        logDebug("stopGLRender END mGLRenderer: %s", renderEngine);

        // Cleared after interrupt; requestRender then returns early, while other methods would
        // dereference null.
        renderEngine = null;
    }

    public void setRenderEnabled(boolean enable) {
        renderEngine.setPresentationTimeEnabled(enable);
    }

    /**
     * Only requests still inside decoder.requestFrame are flagged; finished ones were already
     * removed from the set.
     */
    public void cancelActiveCuts() {
        synchronized (activeCuts) {
            for (FrameRequest request : activeCuts) {
                request.cancel.set(true);
            }
        }
    }

    /**
     * Detaches the render nodes from the renderer but keeps the segment data and its GL objects.
     */
    public void clearRenderSurface() {
        renderEngine.setRenderNodes(null);
    }

    public Segment2 getCurrentSegment() {
        return currData == null ? null : currData.getSegment();
    }

    /**
     * Collects cuts from SegmentCut entries whose media is video, image, particle, motion graphics
     * or color pattern; every other entry is skipped. A null segment yields an empty list.
     */
    private List<Cut> getCutsFromSegment(final Segment2 segment) {
        if (segment == null) {
            Log.w(TAG, "getCutsFromSegment: segment == null");
            return Collections.emptyList();
        }

        List<Cut> result = new ArrayList<>();

        for(Segment segItem : segment.getSegments()) {
            if (segItem instanceof SegmentCut) {
                SegmentCut segCut = (SegmentCut) segItem;
                final Cut cut = segCut.getCut();
                final Media media = cut.getMedia();
                if (media instanceof VideoMedia || media instanceof ImageMedia || media instanceof ParticleMedia ||
                        media instanceof MotionGraphicsMedia || media instanceof ColorPatternMedia) {
                    result.add(cut);
                }
            }
        }
        return result;
    }

    /**
     * Decoder callbacks: GL-side updates are queued on the render engine, and ready callbacks
     * remove the cut from the current segment's active set.
     */
    private final ResourceCacheManager.SegmentListener decoderListener = new ResourceCacheManager.SegmentListener() {

        @Override
        public boolean onFormatReady(Cut cut, final SurfaceTextureHandler handler, final MediaFormat format) {
            if (cut.getMedia() instanceof VideoMedia) {
                logDebug("onOutputFormatChanged, for cut %s, format %s", cut, format);

                final int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);

                final int width = format.getInteger(MediaFormat.KEY_WIDTH);
                final int height = format.getInteger(MediaFormat.KEY_HEIGHT);

                int cropLeft = 0;
                int cropRight = width - 1;
                int cropTop = 0;
                int cropBottom = height - 1;

                if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                    cropLeft = format.getInteger("crop-left");
                    cropRight = format.getInteger("crop-right");
                    logDebug("  Get crop(W) (%d, %d)", cropLeft, cropRight);
                    if(cropLeft != 0){
                        logError("Unexpected cropLeft %d", cropLeft);
                    }
                }

                if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                    cropTop = format.getInteger("crop-top");
                    cropBottom = format.getInteger("crop-bottom");
                    logDebug("  Get crop(H) (%d, %d)", cropTop, cropBottom);
                    if(cropTop != 0){
                        logError("Unexpected cropTop %d", cropTop);
                    }
                } else {
                    logDebug("Decide VideoDecodedHeight %d by KEY_HEIGHT", height);
                }

                // Stays -1 when the format carries no display size.
                int displayWidth = -1;
                int displayHeight = -1;


                if (format.containsKey("display-width")) {
                    displayWidth = format.getInteger("display-width");
                }

                if (format.containsKey("display-height")) {
                    displayHeight = format.getInteger("display-height");
                }


                final RectF cropRect = new RectF(cropLeft/(float)width, cropTop/(float)height, (cropRight+1)/(float)width, (cropBottom+1)/(float)height);
                final int capturedDisplayWidth = displayWidth;
                final int capturedDisplayHeight = displayHeight;

                // Queued so that onBufferChanged runs through the render engine's event queue
                // rather than on the decoder's callback thread.
                renderEngine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        handler.onBufferChanged(width, height, capturedDisplayWidth, capturedDisplayHeight, colorFormat, cropRect);
                    }
                }, false);
                return true;
            }
            return false;
        }

        @Override
        public boolean onTextureReady(Cut cut, SurfaceTextureHandler handler) {
            releaseCut(cut);
            return true;
        }

        @Override
        public boolean onFrameReady(Cut cut, final SurfaceTextureHandler handler, final Sample sample) {
            // The buffer is handed over only for video samples on handlers that use a frame buffer
            // texture and whose track index is not -10; every ready frame still releases the cut.
            if (cut.getMedia() instanceof VideoMedia && sample instanceof Sample.VideoSample
                && handler.isUseFrameBufferTexture() && sample.getTrackIndex() != -10) {
                renderEngine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        handler.setMediaBuffer(((Sample.VideoSample)sample).buffer);
                    }
                }, false);
            }
            releaseCut(cut);
            return true;
        }

        // Acts on whatever segment is current when the callback arrives; it is a no-op when none
        // is.
        private void releaseCut(final Cut cut){
            if (currData == null) {
                return;
            }
            currData.removeActiveCut(cut);
        }

    };

    /**
     * Relays render-thread events to the listener: onFirstFrame becomes onInitDone,
     * onFrameRendered becomes onSwapBuffers, and onFrameTime becomes onRenderDone.
     */
    private class RendererCallback implements RenderThread.RenderEngineListener {
        @Override
        public void onSnapshotDone() {
            if (listener != null) {
                logDebug("onSnapshotDone, call VideoRendererListener.onSnapshotDone");
                listener.onSnapshotDone();
            }
            logDebug( "onSnapshotDone(), done");

        }

        @Override
        public void onFirstFrame() {
            logDebug("onInitDone");
            if (listener != null) {
                listener.onInitDone();
            }
        }

        @Override
        public void onFrameRendered(int surfaceWidth, int surfaceHeight, long endTime) {
            if (listener != null) {
                logDebug("onSwapBuffers(), call VideoRendererListener.onSwapBuffers");
                listener.onSwapBuffers(surfaceWidth, surfaceHeight, endTime);
            }
            logDebug("onSwapBuffers(), done");
        }

        @Override
        public void onCutSnapshotDone() {
            if (listener != null) {
                logDebug("onCutSnapshotDone, call VideoRendererListener.onCutSnapshotDone");
                listener.onCutSnapshotDone();
            }
            logDebug("onCutSnapshotDone(), done");
        }

        @Override
        public void onFrameTime(long endTime) {
            logTrace( "onRenderDone: %dms", endTime);
            synchronized (renderState) {
                // Frames not requested through nextFrame leave the state unchanged and do not
                // reach onRenderDone.
                if (renderState.status != RenderState.RenderStatus.RENDER) {
                    return;
                }
                renderState.status = RenderState.RenderStatus.IDLE;
                renderState.notify();
            }
            if (listener != null) {
                listener.onRenderDone();
            }
            logTrace("onRenderDone: %dms, done", endTime);
        }
    }

    /**
     * The SurfaceTexture path uses EGL10Renderer, flipped vertically for export; otherwise export
     * portrait uses PortraitRenderer and everything else uses EGL14Renderer. On-demand mode draws
     * only when asked.
     */
    private void initRenderer(boolean isProduction) {
        logDebug("initRenderer: isProduction %b", isProduction);
        if(useSurfaceTexture) {
            renderEngine = new EGL10Renderer(pool);
            if(isProduction){
                renderEngine.setVerticalFlip(true);
            }
        }else {

            if (isProduction && isPortrait) {
                renderEngine = new PortraitRenderer(pool);
            } else {
                renderEngine = new EGL14Renderer(pool);
            }

        }
        renderSizeSet = false;
        renderEngine.setListener(new RendererCallback());
        renderEngine.setRenderMode(RenderThread.RenderMode.ON_DEMAND);
    }

    /**
     * Always returns true, including when stop ends the wait. The status is set before
     * requestRender so that this frame's onFrameTime is not ignored.
     */
    public boolean nextFrame(long mediaTimeUs) {
        logTrace("next(%d)", mediaTimeUs);

        renderState.status = RenderState.RenderStatus.RENDER;

        renderEngine.requestRender();

        // wait until the render thread reports the frame done, or we are stopped
        synchronized (renderState) {
            while (renderState.status != RenderState.RenderStatus.IDLE && !stopped) {
                try {
                    renderState.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }

        logTrace("next(%d), done", mediaTimeUs);

        return true;
    }

    /**
     * Blocks until the preloaded data is ready or stop is called, then promotes it. The old
     * segment is released in post mode, so the caller does not wait for decoder cleanup. If stop
     * ended the wait, currData becomes null.
     */
    public void nextSegment() {
        if (nextSegmentLoadFailed) {
            Log.w(TAG, "nextSegment: mNextSegmentLoadFailed == true");
            return;
        }
        logDebug( "nextSegment");
        SegmentData reqData = currData;

        currData = getNextData();
        nextData = null;

        releaseData(reqData, true);

        if (currData == null) {
            Log.w(TAG, "nextSegment: mCurrData == null");
            return;
        }

        renderEngine.setRenderNodes(currData.getGlObjects());
        logDebug( "nextSegment: END %d %d", currData.getSegment().getStartTime(), currData.getSegment().getEndTime());

    }

    /**
     * Returns null only when stop ended the wait before any next data arrived.
     */
    private SegmentData getNextData() {
        synchronized (nextDataLock) {
            while (nextData == null && !stopped) {
                try {
                    logTrace( "getNextData: waiting... not ready yet...");
                    nextDataLock.wait();
                    logTrace( "getNextData: waiting... done...");
                } catch (InterruptedException ignore) {
                }
            }
            return nextData;
        }
    }

    /**
     * Requests first frames for next-segment cuts that are neither in the current segment (checked
     * by equals) nor already holding a decoder slot. Each request uses seek time -1 and adds the
     * cut to the current segment's active set.
     */
    private void prepareNewCuts() {
        if (currData == null) {
            Log.w(TAG, "prepareNewVideoImageCut: mCurrData == null");
            return;
        }
        if (nextData == null) {
            Log.w(TAG, "prepareNewVideoImageCut: mNextData == null");
            return;
        }
        logDebug( "prepareNewCut");
        List<Cut> nextCutList = getCutsFromSegment(nextData.getSegment());
        List<Cut> currCutList = getCutsFromSegment(currData.getSegment());
        for (Cut cut : nextCutList) {
            if (currCutList.contains(cut) || decoder.hasSlot(cut)) {
                continue;
            }
            logStep("prepareNewVideoImageCut: nextVideoImage: %s", cut.getMedia().getPath());
            requestCut(cut, -1, true, false, true);
        }
        nextCutList.clear();
        currCutList.clear();
        logDebug( "prepareNewCuts END");
    }

    /**
     * logError is the only logger with output; logTrace, logDebug and logStep have empty bodies,
     * so their messages are never formatted or written.
     */
    static private void logError(String format, Object ...args) {
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    static private void logTrace(String format, Object... args) {
    }

    static private void logDebug(String format, Object... args) {
    }

    static private void logStep(String format, Object... args) {
    }

}
