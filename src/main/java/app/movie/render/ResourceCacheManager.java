/*
 * Keeps media slots from a SlotManager loaded for the cuts of timeline segments, and counts which
 * segments use each slot so a slot is freed only when no segment needs it. Prepare, reference and
 * release requests go into a queue, and one background thread handles them in order: prepare loads
 * each cut or reuses the slot of the same cut or of a cut with the same source, and release drops
 * the segment and frees the slot, handing its surface handler back through the request. Stabilizer
 * processors and title cuts are reference-counted the same way in their own maps. Rendering code
 * reaches slots through requestFrame, nextBuffer, seekCut and getOesHandler. Bitmaps, formats and
 * samples go to the registered SegmentListeners while the listeners lock is held. Every cut key
 * passes through resolveCut before it is stored or looked up.
 */
package app.movie.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import com.torletro.stabilizer.StabilizerGLFX;
import com.torletro.stabilizer.StabilizerProcessor;

import anim.curve.Renderer;
import lib.common.util.DeviceInfo;
import app.audio.recorder.StringUtils;
import app.effect2.BoolParam;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FrameBufferSurfaceHandler;
import app.effect2.SurfaceHandlerPool;
import app.effect2.SurfaceTextureHandler;
import app.exception.NotFoundException;
import app.media.playback.Sample;
import app.media.playback.SampleSink;
import app.media.playback.FrameRequest;
import app.text.layout.StorageUtils;
import app.timeline2.AudioMedia;
import app.timeline2.ColorPattern;
import app.timeline2.ColorPatternMedia;
import app.timeline2.CutMaskTexture;
import app.timeline2.Cut;
import app.timeline2.DrawableMedia;
import app.timeline2.ImageMedia;
import app.timeline2.Media;
import app.timeline2.MediaTitle;
import app.timeline2.MotionGraphicsMedia;
import app.timeline2.ParticleMedia;
import app.timeline2.Segment;
import app.timeline2.Segment2;
import app.timeline2.SegmentCut;
import app.timeline2.VideoMedia;
import app.timeline2.VirtualCut;
import media.slot.BitmapSink;
import media.slot.SlotManager;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResourceCacheManager {
    private final static String TAG = "d";

    private final Context                               context;
    /**
     * When true, loadCut waits for virtual cuts to finish pre-processing, and resolveCut keeps
     * virtual cuts as their own keys instead of mapping them to the previous cut of the same
     * media.
     */
    private final boolean       waitVirtualCuts;

    /**
     * Owns the slots. The ids returned by its add methods are the values stored in cutSlotIds and
     * the keys of slotReferences.
     */
    final private SlotManager   mediaPool;
    /**
     * Marks a cut without a slot. Loaders return it on missing or failed media, and always for
     * titles and unknown visual media types.
     */
    final private int           INVALID_SLOT_ID             = -1;
    /**
     * An identity map, so distinct Cut objects never share an entry even when equals() says they
     * match. The keys are always resolved cuts, because addCutSlotId and removeCutSlotId apply
     * resolveCut themselves.
     */
    final         Map<Cut, Integer> cutSlotIds = Collections.synchronizedMap(new IdentityHashMap<Cut, Integer>());
    /**
     * For each slot, the segments that still use it. The slot is released when its set becomes
     * empty. Only prepareSegment, referenceSegmentCuts and releaseSegmentCuts touch it, and all
     * three run on the prepare thread.
     */
    final private SparseArray<Set<Segment2>> slotReferences = new SparseArray<>();

    /**
     * For each stabilizer processor, the segments that use it. The processor is uninitialized once
     * the last of these segments is released.
     */
    final private Map<StabilizerProcessor, Set<Segment2>>            stabilizerSegments = Collections.synchronizedMap(new IdentityHashMap<StabilizerProcessor, Set<Segment2>>());
    /**
     * The surface handler for each resolved cut, guarded by oesLock. addCutSlotReference can store
     * one handler under several cuts that share a source.
     */
    final private Map<Cut, SurfaceTextureHandler> oesHandlers                   = new IdentityHashMap<>();
    /**
     * Title cuts never get a slot, so the segments that use them are tracked here instead. The cut
     * is released once none remain.
     */
    final         Map<Cut, Set<Segment2>>         titleReferences    = Collections.synchronizedMap(new IdentityHashMap<Cut, Set<Segment2>>());

    /**
     * Futures of image, drawable and color-pattern loads started during one prepareSegment call.
     * Only the prepare thread fills and drains this set.
     */
    private final HashSet<Future<Boolean>> asyncTasks = new HashSet<>();
    private final Object oesLock = new Object();
    private final Object slotLock = new Object();
    private final boolean       production;
    /**
     * Passed only to particle slots.
     */
    private int quality;
    /**
     * Stays 0 until setViewSize is called. It caps image, drawable and color-pattern slots loaded
     * after that call.
     */
    private int maxImageSize = 0;

    /**
     * Read on the prepare thread when a video cut is loaded, so a change affects only videos
     * loaded afterwards.
     */
    private boolean holdFrame = false;
    /**
     * Used only to build status text and the prepare thread's name.
     */
    private long    videoTime = 0, audioTime = 0, lyricsTime = 0;

    public ResourceCacheManager(Context context, boolean production, int quality, boolean waitVirtualCuts) {
        this.context = context;
        this.mediaPool = new SlotManager(context);
        this.production = production;
        this.quality = quality;
        this.waitVirtualCuts = waitVirtualCuts;

        // The thread runs from construction on, so requests can be queued at once. clearCache
        // stops it.
        startPrepareThread();
    }

    /**
     * Called while the listeners lock is held, from whichever thread delivers the bitmap, format
     * or sample. The boolean results are ignored here.
     */
    public interface SegmentListener {
        boolean onFormatReady(Cut cut, SurfaceTextureHandler oesHandler, MediaFormat format);
        boolean onTextureReady(Cut cut, SurfaceTextureHandler oesHandler);
        boolean onFrameReady(Cut cut, SurfaceTextureHandler oesHandler, Sample sample);
    }
    /**
     * Also serves as the lock for every callback dispatch, so addListener and removeListener wait
     * until any dispatch in progress has finished.
     */
    final private List<SegmentListener> listeners = new ArrayList<>();

    /**
     * logDebug and logVerbose do nothing, but Java still evaluates their arguments at each call,
     * including the hashCode and path lookups.
     */
    void logDebug(String format, Object... args) {
    }

    void logVerbose(String format, Object... args) {
    }

    void logError(String format, Object... args) {
        // Locale.US keeps number formatting the same whatever the device locale is.
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    void logException(Throwable t, String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, format, args), t);
    }

    String getMemoryInfo() {
        // Included in the out-of-memory report from prepareSegment.
        return StringUtils.getMemoryUsage() + ", " + getStatusText();
    }

    String getStatusText() {
        // The lyrics time is divided by 1000 before formatting, so 65000 ms is passed on as 65.
        return "A[" + audioTime + "], V[" + videoTime + "], L[" + StringUtils.formatTime(lyricsTime / 1000) + "], S[" + maxImageSize + "]";
    }

    // waited virtual cuts keep their own entry, other cuts map to their previous cut of the same media
    private Cut resolveCut(Cut cut) {
        // Every key in cutSlotIds and oesHandlers goes through here, and the helper methods apply
        // it themselves, so callers may pass the unresolved cut.
        return  (cut instanceof VirtualCut && waitVirtualCuts) ? cut : cut.getPreviousSameMedia();
    }

    /**
     * Creates a frame-buffer handler for the cut, installs a BitmapSink on the slot and submits
     * the slot to be filled in the background. Callers keep any non-null future in asyncTasks,
     * which prepareSegment waits on before it finishes.
     */
    private Future<Boolean> submitImagePrepare(final Cut cut, int slotID, SurfaceHandlerPool handlerPool) {
        logDebug("doImagePrepare: %s", cut);
        final FrameBufferSurfaceHandler handler = handlerPool.createFrameBufferHandler();
        // The handler is registered before the slot is submitted, so getOesHandler finds it even
        // before the first bitmap arrives.
        addOesHandlerForCut(cut, handler);

        BitmapSink sink = new BitmapSink() {
            @Override
            public void onFrame(final Bitmap bmp, int resX, int resY) {
                // Holding the listeners lock makes this upload wait for any format or sample
                // dispatch, and for listener additions or removals, that is in progress.
                synchronized (listeners) {
                    // When the bitmap is null, nothing is uploaded and no listener is notified.
                    if (bmp == null) {
                        return;
                    }
                    // The bitmap size serves as both the texture size and the display size, with a
                    // crop rect covering the whole texture from 0 to 1.
                    handler.setTextureSize(resX, resY, resX, resY, new RectF(0f, 0f, 1f, 1f));
                    if (cut.getMedia() instanceof ImageMedia) {
                        ImageMedia image = (ImageMedia) cut.getMedia();
                        if (image != null) {
                            // Images whose bitmap has an alpha channel are set to loop.
                            image.setLooping(bmp.hasAlpha());
                        }
                    }

                    // For each bitmap that reaches this point on a mask texture cut, a true
                    // "maskTextureUpdated" parameter is added to the cut's mask effect.
                    if (cut instanceof CutMaskTexture) {
                        Effect fx = ((CutMaskTexture) cut).getMaskEffect();
                        EffectParam param = new BoolParam(true);
                        param.setUniformName("maskTextureUpdated");
                        fx.addParameter(param);
                        logVerbose("onSampleRead, cut %s, bmp resolution: %dx%d, set maskTextureUpdated to %s", cut, resX, resY, fx);
                    }

                    // If the upload fails, the failure is only logged, and listeners still receive
                    // onTextureReady.
                    try {
                        handler.updateContent(bmp);
                    }
                    catch (Throwable e) {
                        logException(e, "Exception for updateContent: %s ", e.getMessage());
                    }

                    for (SegmentListener listener: listeners) {
                        listener.onTextureReady(cut, handler);
                    }
                }
            }
        };

        // The finally block only logs, so an exception from setSink or submitSlot still reaches
        // loadCut and is reported there.
        try {
            logDebug("doImagePrepare: %s, prepare", cut);
            mediaPool.setSink(slotID, sink);
            return mediaPool.submitSlot(slotID);
        }
        finally {
            logDebug("doImagePrepare: %s, done", cut);
        }
    }

    /**
     * Takes a surface handler from the pool and opens a video stream trimmed to the cut's media
     * range at its Ken Burns speed. The stream is connected to a ResourceSink that draws into the
     * handler's surface. The Runnable given to connectStream reads the stream's format to size the
     * texture.
     */
    private int loadVideoCut(Cut cut, SurfaceHandlerPool handlerPool, boolean holdFrame) throws IOException {
        logDebug("doLoadCutVideo: %s", cut);

        final SurfaceTextureHandler surfaceHandler = handlerPool.acquire();
        addOesHandlerForCut(cut, surfaceHandler);

        // The flag object goes to the stream and is read again inside the Runnable, so the
        // Runnable uses the value the shared flag holds at that moment, not necessarily the
        // argument passed in.
        final AtomicBoolean holdFrameFlag = new AtomicBoolean(holdFrame);
        final int slotID = mediaPool.addVideoStream(cut.getMedia().getPath(), cut.getMediaStart(), cut.getMediaEnd(), holdFrameFlag, production, cut.getKenBurns().getSpeed());
        mediaPool.connectStream(slotID, new ResourceSink(cut, surfaceHandler.getSurface(), surfaceHandler), new Runnable() {
            @Override
            public void run() {
                surfaceHandler.setUseFrameBufferTexture(holdFrameFlag.get());

                MediaFormat format = mediaPool.getFormat(slotID);
                // The size is applied only when the format has both a width and a height.
                // Otherwise the handler keeps its earlier size.
                if (format != null && format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                    int texWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    int texHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    // The display size is -1 when the format has no "display-width" or
                    // "display-height" key.
                    int dispWidth = format.containsKey("display-width") ? format.getInteger("display-width"): -1;
                    int dispHeight = format.containsKey("display-height") ? format.getInteger("display-height") : -1;
                    RectF cropRect = StorageUtils.getCropRect(texWidth, texHeight, holdFrameFlag.get());

                    surfaceHandler.setTextureSize(texWidth, texHeight, dispWidth, dispHeight, cropRect);
                }
            }
        });
        logDebug("doLoadCutVideo END: %s, slotID %d", cut, slotID);
        return slotID;
    }

    /**
     * A media holding several images becomes one image-sequence slot that spans the media's
     * duration. Any other image becomes a single image-file slot. Both are capped at maxImageSize
     * and filled in the background.
     */
    private int loadImageCut(Cut cut, SurfaceHandlerPool handlerPool) {
        logDebug("doLoadCutImage: %s", cut);

        ImageMedia image = (ImageMedia) cut.getMedia();
        int imageCount = image.getImageCount();
        int slotID;
        // With an image count of 3, the paths at indexes 0 to 2 form the sequence. A count of 1 or
        // 0 takes the single-file path from getPath().
        if (imageCount > 1) {
            List<String> imagePaths = new ArrayList<>();
            for(int index = 0; index < imageCount; index++) {
                imagePaths.add(image.getPathAt(index));
            }

            slotID = mediaPool.addImageSequence(imagePaths, maxImageSize,image.getDuration(), production);
        }
        else {
            slotID = mediaPool.addImageFile(image.getPath(), maxImageSize, production);
        }

        Future<Boolean> task = submitImagePrepare(cut, slotID, handlerPool);
        if (task != null) {
            asyncTasks.add(task);
        }

        logDebug("doLoadCutImage: %s, End", cut);
        return slotID;
    }

    private int loadDrawableCut(Cut cut, SurfaceHandlerPool handlerPool) {
        logDebug("doLoadCutDrawable: %s", cut);

        String drawableName = cut.getMedia().getPath();
        int slotID = mediaPool.addImageResource(drawableName, maxImageSize);
        Future<Boolean> task = submitImagePrepare(cut, slotID, handlerPool);
        if (task != null) {
            asyncTasks.add(task);
        }

        logDebug("doLoadCutDrawable: %s, End", cut);
        return slotID;
    }

    /**
     * Returns INVALID_SLOT_ID without touching the pool when the media is not a color pattern or
     * has no pattern set.
     */
    private int loadColorPatternCut(Cut cut, SurfaceHandlerPool handlerPool) {
        logDebug("doLoadCutColorPattern: %s", cut);
        Media m = cut.getMedia();
        if (m == null || !(m instanceof ColorPatternMedia)) return INVALID_SLOT_ID;

        ColorPattern pattern = ((ColorPatternMedia) m).getColorPattern();
        if (pattern == null) return INVALID_SLOT_ID;

        final int slotID = mediaPool.addColorPattern(pattern, maxImageSize);
        Future<Boolean> task = submitImagePrepare(cut, slotID, handlerPool);
        if (task != null) {
            asyncTasks.add(task);
        }

        logDebug("doLoadCutColorPattern: %s, END", cut);
        return slotID;
    }

    /**
     * Audio needs no surface or texture handler. The ResourceSink only forwards the format and
     * samples to listeners, and no Runnable is passed for completion.
     */
    private int loadAudioCut(Cut cut) throws IOException {
        logDebug("doLoadCutAudio: %s", cut);

        int streamID = mediaPool.addAudioStream(cut.getMedia().getPath(), cut.getMediaStart(), cut.getMediaEnd(), production);
        mediaPool.connectStream(streamID, new ResourceSink(cut, null, null), null);

        logDebug("doLoadCutAudio End: %s", cut);
        return streamID;
    }

    private int loadParticleCut(Cut cut) {
        logDebug("doLoadCutParticle: %s", cut);

        // The slot lasts as long as the cut on the timeline: a start of 2,000,000 and an end of
        // 5,000,000 give 3,000,000. The slot is prepared right here and is not added to
        // asyncTasks.
        long duration = cut.getTimelineEnd() - cut.getTimelineStart();
        int slotID = mediaPool.addParticles((ParticleMedia) cut.getMedia(), duration, quality);
        mediaPool.prepareSlot(slotID);

        logDebug("doLoadCutParticle: %s, End", cut);
        return slotID;
    }


    /**
     * A missing renderer, or a renderer without graphics, is reported as a NotFoundException at
     * the MEDIA stage. The cut then gets no slot, and prepareSegment logs it and moves on.
     */
    private int loadMotionGraphicsCut(Cut cut) {
        logDebug("doLoadCutMotionGraphics: %s", cut);
        boolean result = false;

        Renderer project  = ((MotionGraphicsMedia) cut.getMedia()).getGraphics();
        if (project != null && project.getGraphics() != null) {
            result = true;
        }

        if (!result) {
            logDebug("doLoadCutMotionGraphics: %s, Failed, null project", cut);
            ErrorHandler.reportException(new NotFoundException(cut.getMedia().getPath(), cut.getTimelineStart(), NotFoundException.LoadStage.MEDIA));
            return INVALID_SLOT_ID;
        }

        long duration = cut.getTimelineEnd() - cut.getTimelineStart();
        int slotID = mediaPool.addMotionGraphics((MotionGraphicsMedia) cut.getMedia(), duration);
        mediaPool.prepareSlot(slotID);

        logDebug("doLoadCutMotionGraphics: %s, End", cut);
        return slotID;
    }

    /**
     * Titles never get a slot. Their paths are rebuilt only when missing or when they were built
     * for another view size; viewWidth and viewHeight are 0 before setViewSize. Returning
     * INVALID_SLOT_ID makes prepareSegment record the cut in titleReferences.
     */
    private int loadTitleCut(Cut cut) {
        logDebug("doLoadCutTitle: %s", cut);

        MediaTitle title = (MediaTitle) cut.getMedia();
        if (title.mTitlePaths == null || title.getRefWidth() != viewWidth || title.getRefHeight() != viewHeight)
            title.preparePath(viewWidth, viewHeight);

        logDebug("doLoadCutTitle: %s, done", cut);
        return INVALID_SLOT_ID;
    }

    /**
     * First checks that the media exists, then picks a loader by media type. Failures from the
     * loaders are reported through ErrorHandler and rethrown, so they end up in the prepare
     * thread's catch blocks and fail the request.
     */
    private int loadCut(Cut cut, SurfaceHandlerPool handlerPool, boolean holdFrame) throws IOException, InterruptedException {
        if (cut instanceof VirtualCut && waitVirtualCuts) {
            VirtualCut virtualCut = (VirtualCut) cut;
            logDebug("doLoadCut, wait for CutVirtual %s", virtualCut);

            // wait until the virtual cut is ready
            virtualCut.waitForPreProcessing();

            logDebug("doLoadCut, wait for CutVirtual %s, done ", virtualCut);
        }

        boolean mediaExists = false;
        Media media = cut.getMedia();
        NotFoundException.LoadStage source = NotFoundException.LoadStage.MEDIA;
        if ( (media instanceof AudioMedia)
                || (media instanceof VideoMedia)
                || (media instanceof ImageMedia) ) {
            mediaExists = new File(media.getPath()).exists();
        }
        else if (media instanceof DrawableMedia) {
            String drawableName = media.getPath();
            source = NotFoundException.LoadStage.DRAWABLE;
            if (!TextUtils.isEmpty(drawableName) && drawableName.startsWith("drawable://")) {
                String resourceName = drawableName.substring("drawable://".length());
                int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                // getIdentifier returns 0 when no resource has that name, so an unknown name
                // leaves mediaExists false.
                if (resId != 0) {
                    mediaExists = true;
                }
            }
        }
        else {
            mediaExists = true;
        }
        // Missing media is reported and the cut gets no slot, but no exception is thrown, so the
        // rest of the segment still loads.
        if (!mediaExists) {
            ErrorHandler.reportException(new NotFoundException(media.getPath(), cut.getTimelineStart(), source));
            return INVALID_SLOT_ID;
        }

        try {
            // MusicAudio is checked first, so its failures take the reported-and-rethrown path
            // below, unlike other audio.
            if (media instanceof AudioMedia.MusicAudio) {
                return loadAudioCut(cut);
            }
            else if (!(media instanceof AudioMedia)) {
                if (media instanceof VideoMedia) {
                    return loadVideoCut(cut, handlerPool, holdFrame);
                }
                else if (media instanceof ImageMedia) {
                    return loadImageCut(cut, handlerPool);
                }
                else if (media instanceof ColorPatternMedia) {
                    return loadColorPatternCut(cut, handlerPool);
                }
                else if (media instanceof DrawableMedia) {
                    return loadDrawableCut(cut, handlerPool);
                }
                else if (media instanceof ParticleMedia) {
                    return loadParticleCut(cut);
                }
                else if (media instanceof MotionGraphicsMedia) {
                    return loadMotionGraphicsCut(cut);
                }
                else if (media instanceof MediaTitle) {
                    return loadTitleCut(cut);
                }
                // A visual media type that none of the checks above matches gets no slot.
                return INVALID_SLOT_ID;
            }
        }
        catch (IOException e) {
            Log.e(TAG, "IOException caught!", e);
            ErrorHandler.report(ErrorHandler.createAssetError(ErrorHandler.ErrorType.MEDIA_ERROR_IO, TAG + " doLoadCut", media, e));
            throw e;
        }
        catch (InvalidParameterException e) {
            Log.e(TAG, "InvalidParameterException caught!", e);
            ErrorHandler.report(ErrorHandler.createAssetError(ErrorHandler.ErrorType.MEDIA_ERROR_UNSUPPORTED, TAG + " doLoadCut InvalidParameterException!", media, e));
            throw e;
        }
        catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException caught!", e);
            ErrorHandler.report(ErrorHandler.createAssetError(ErrorHandler.ErrorType.MEDIA_ERROR_DECODER, TAG + " doLoadCut IllegalStateException!", media, e));
            throw e;
        }
        catch (NotFoundException e) {
            Log.e(TAG, "MediaNotFoundException caught!", e);
            ErrorHandler.report(ErrorHandler.createAssetError(ErrorHandler.ErrorType.MEDIA_NOT_FOUND, TAG + " doLoadCut MediaNotFoundException", media, e));
            throw e;
        }
        catch (Exception e) {
            Log.e(TAG, "Exception caught!", e);
            ErrorHandler.report(ErrorHandler.createAssetError(ErrorHandler.ErrorType.MEDIA_ERROR_DECODER, TAG + " doLoadCut Exception!", media, e));
            throw e;
        }
        // other audio media: any failure only yields an empty slot
        try {
            // Only AudioMedia that is not MusicAudio reaches this point, because every other case
            // has already returned or thrown.
            return loadAudioCut(cut);
        }
        catch (Throwable e) {
            return INVALID_SLOT_ID;
        }
    }

    /**
     * Returns false for non-title media so callers know the cut was not tracked. The first
     * reference creates the cut's set, which compares segments with equals(), unlike the identity
     * sets used for slots.
     */
    private boolean addTitleReference(Segment2 segment, Cut cut) {
        if (!(cut.getMedia() instanceof MediaTitle)) return false;

        Set<Segment2> references = titleReferences.get(cut);
        if (references == null) {
            references = new HashSet<>();
            titleReferences.put(cut, references);

            logDebug("addReferenceSegmentIfTitleCut: for title cut:%s", cut);
        }

        references.add(segment);
        return true;
    }

    /**
     * cut.release() runs whenever no segment is left, including when the cut never had an entry.
     * Non-title cuts return false and are left alone.
     */
    private boolean removeTitleReference(Segment2 segment, Cut cut) {
         if (!(cut.getMedia() instanceof MediaTitle)) return false;

         Set<Segment2> references = titleReferences.get(cut);
         if (references != null) {
             references.remove(segment);

             logDebug("removeReferenceSegmentAndReleaseMediaForTitleCut: for title cut:%s", cut);
         }

         if (references == null || references.isEmpty()) {
             cut.release();

             logDebug("removeReferenceSegmentAndReleaseMediaForTitleCut: release title cut:%s", cut);
         }
         return true;
     }

    // blocking call
    private void prepareSegment(Segment2 segment, SurfaceHandlerPool handlerPool) throws IOException, InterruptedException {
        logDebug("doPrepareSegment: [Segment %d, %d~%d]", segment.hashCode(), segment.getStartTime(), segment.getEndTime());

        // Only SegmentCut entries carry a cut; all other segment kinds are skipped.
        for (Segment seg: segment.getSegments()) {
            if (!(seg instanceof SegmentCut)) continue;

            Cut cut = resolveCut(((SegmentCut) seg).getCut());
            Cut refCut = null;

            // check reference to other clip
            Integer slotID = getSlotId(cut);
            if (INVALID_SLOT_ID == slotID) {
                // The next cut is searched for among the cached cuts. A cached cut equal to it, or
                // whose own next cut equals it, counts as sharing its source, and that cut's slot
                // is reused.
                refCut = findCutWithSameSource(cut.getNext());
                if (refCut != null) {
                    slotID = cutSlotIds.get(resolveCut(refCut));
                }
            }

            logDebug("doPrepareSegment(): checking cut %d, virtual %b, refCut: %d, slotID %d",
                    cut.hashCode(), cut instanceof VirtualCut, cut.getNext() != null ?
                    cut.getNext().hashCode() : 0, slotID
            );

            // A slot is reused only if it has an id and its reference set still exists. Otherwise
            // the cut is loaded afresh.
            if (INVALID_SLOT_ID != slotID && slotReferences.get(slotID) != null) {
                slotReferences.get(slotID).add(segment);

                // When the slot belongs to another cut, this cut shares that cut's surface
                // handler, and the slot's sink is told to switch its output to this cut.
                // releaseSegmentCuts completes the switch through getOutput.
                if (refCut != null) {
                    addCutSlotReference(cut, refCut);

                    SampleSink sink = mediaPool.getChannel(slotID);
                    if (sink != null) {
                        sink.setOutputListener(cut);
                    }
                }
            }
            else {
                // An OutOfMemoryError is reported rather than thrown. The cut then goes through
                // the checks below with the slotID it had before.
                try {
                    // load cut if not found
                    slotID = loadCut(cut, handlerPool, holdFrame);
                }
                catch (OutOfMemoryError e) {
                    DeviceInfo.freeMemory();
                    ErrorHandler.report(ErrorHandler.createError(ErrorHandler.ErrorType.MEDIA_ERROR_MALFORMED, ErrorHandler.ErrorExtra.EXTRA_NONE, "PrepareSegment: OutOfMemory: " + getMemoryInfo(), e));
                }

                // A cut without a slot is tracked in titleReferences if it is a title. Any other
                // cut is logged and skipped, so it never enters cutSlotIds.
                if (slotID == INVALID_SLOT_ID) {
                    if (!addTitleReference(segment, cut)) {
                        logError("doPrepareSegment: Cannot load cut %s", cut);
                    }
                    continue;
                }
                // create reference list
                slotReferences.put(slotID, Collections.newSetFromMap(new IdentityHashMap<Segment2, Boolean>()));
                // The new set compares segments by identity, so each Segment2 object counts once,
                // whatever its equals() says.
                slotReferences.get(slotID).add(segment);
            }
            // The stabilizer reference is taken whether the slot was reused or newly loaded. The
            // first segment creates the processor's set.
            if (cut.isStabilized()) {
                StabilizerProcessor sp = cut.getStabilizer().getStabilizerProcessor();
                if (stabilizerSegments.containsKey(sp)) {
                    stabilizerSegments.get(sp).add(segment);
                    logDebug("doPrepareSegment(): segment %s, checking cut %s, virtual %b, stabilizer %d, add case, size %d",
                            segment, cut, cut instanceof VirtualCut, sp.hashCode(), stabilizerSegments.get(sp).size());
                }
                else {
                    Set<Segment2> refList = Collections.newSetFromMap(new IdentityHashMap<Segment2, Boolean>());
                    refList.add(segment);
                    stabilizerSegments.put(sp, refList);
                    logDebug("doPrepareSegment(): segment %s, checking cut %s, virtual %b, stabilizer %d, new case, size %d",
                            segment, cut, cut instanceof VirtualCut, sp.hashCode(), stabilizerSegments.get(sp).size());
                }
            }
            // Records the resolved cut with its slot, whether reused or new. This is also the
            // entry that a later switch in releaseSegmentCuts relies on.
            addCutSlotId(cut, slotID);
        }

        // complete all async task
        blockAndCompleteAsyncTasks();

        logDebug("doPrepareSegment: [Segment %d, %d~%d], END", segment.hashCode(), segment.getStartTime(), segment.getEndTime());
    }

    /**
     * Adds the segment to reference sets that already exist and loads nothing. A cut without a
     * slot goes to titleReferences; for non-titles that call does nothing. A stabilizer is
     * referenced only if it already has a set.
     */
    private void referenceSegmentCuts(Segment2 segment) {
        logDebug("doReferenceSegment: %s", segment);

        for (Segment seg : segment.getSegments()) {
            if (!(seg instanceof SegmentCut)) continue;
            Cut cut = resolveCut(((SegmentCut) seg).getCut());

            Integer slotID = getSlotId(cut);
            if (INVALID_SLOT_ID != slotID && slotReferences.get(slotID) != null) {
                logDebug("doReferenceSegment: reference %s cut:%s at slotID %d", (cut.getMedia() instanceof AudioMedia) ? "Audio" : "Video/Image", cut, slotID);
                slotReferences.get(slotID).add(segment);
            }
            else {
                addTitleReference(segment, cut);
            }
            if (cut.isStabilized()) {
                StabilizerProcessor sp = cut.getStabilizer().getStabilizerProcessor();

                Set<Segment2> refList = stabilizerSegments.get(sp);
                if (refList != null) {
                    refList.add(segment);
                    logDebug("doReferenceSegment: segment %s, reference cut:%s to stabilizerProcessor:%d, size %d", segment, cut, sp.hashCode(), refList.size());
                }
            }
        }
        logDebug("doReferenceSegment End: %s", segment);
    }

    /**
     * Removes the segment from the reference set of each of its cuts. An emptied slot is released,
     * its mapping and set are dropped, and its surface handler is handed to the request. A slot
     * that is still in use may instead switch to the cut waiting on its channel.
     */
    private void releaseSegmentCuts(Segment2 segment, SegmentRequest request) {
        logDebug("doReleaseSegment: %s", segment);

        for (Segment seg : segment.getSegments()) {
            if (!(seg instanceof SegmentCut)) continue;
            Cut cut = ((SegmentCut) seg).getCut();

            final Integer slotID = getSlotId(cut);
            // This cut has empty slot
            if (INVALID_SLOT_ID == slotID) {
                removeTitleReference(segment, cut);
                continue;
            }

            Set<Segment2> references = slotReferences.get(slotID);
            logDebug("doReleaseSegment: slotID:%d, refList count %d", slotID, references == null ? -1 : references.size());

            if (references != null) {
                references.remove(segment);
                // When the last segment leaves, the pool slot, the cut's mapping and the reference
                // set all go.
                if (references.isEmpty()) {
                    logDebug("doReleaseSegment: release slotID:%d %s %s", slotID,
                            (cut.getMedia() instanceof AudioMedia)? "Audio ": "Video/Image ", cut);

                    mediaPool.releaseSlot(slotID);
                    removeCutSlotId(cut);
                    slotReferences.remove(slotID);

                    // hand the oes handler of the released slot to the request
                    SurfaceTextureHandler oesHandler = getOesHandler(cut);
                    if (oesHandler != null) {
                        // The listener reads this list in onRequestComplete, and the prepare loop
                        // clears it right afterward.
                        request.textureHandlers.add(oesHandler);
                    }
                    removeOesHandlerForCut(cut);
                }
                else {
                    logDebug("doReleaseSegment: keep slotID:%d %s %s", slotID,
                            (cut.getMedia() instanceof AudioMedia)? "Audio ": "Video/Image ", cut);

                    // move slot cut reference from previous one to later one when there is a switch
                    SampleSink channel = mediaPool.getChannel(slotID);
                    // getOutput hands over the cut that prepareSegment queued and makes it
                    // current. The old cut's mapping is dropped and the stream is re-trimmed to
                    // the new cut's media range; prepareSegment has already mapped the new cut.
                    if (channel != null) {
                        Cut newCut = channel.getOutput();
                        if (newCut != null) {
                            logDebug("doReleaseSegment: slotID:%d updated for %s %s", slotID,
                                    (cut.getMedia() instanceof AudioMedia)? "Audio ": "Video/Image ", newCut);

                            removeCutSlotId(cut);
                            mediaPool.setTrimRange(slotID, newCut.getMediaStart(), newCut.getMediaEnd());
                        }
                    }
                }
            }

            // A stabilizer processor is uninitialized and forgotten when its last segment leaves.
            // One that other segments still use is kept.
            if (cut.isStabilized()) {
                StabilizerProcessor sp = cut.getStabilizer().getStabilizerProcessor();
                Set<Segment2> refList = stabilizerSegments.get(sp);

                logDebug("doReleaseSegment: segment %s, stabilizerProcessor:%d, refList count %d, for cut %s",
                        segment, sp.hashCode(), (refList == null) ? -1 : refList.size(), cut);

                if (refList != null) {
                    refList.remove(segment);

                    if (refList.isEmpty()) {
                        logDebug("doReleaseSegment: release stabilizerProcessor:%d for cut %s, refList count %d", sp.hashCode(), cut, refList.size());
                        sp.uninitializeProcess();
                        stabilizerSegments.remove(sp);
                    }
                    else {
                        logDebug("doReleaseSegment: keep stabilizerProcessor:%d for cut %s, refList count %d", sp.hashCode(), cut, refList.size());
                    }
                }
            }
        }
        logDebug("doReleaseSegment END: %s", segment);
    }

    /**
     * done and failed are set by the prepare thread before the listener is called; loadSegment
     * waits on done.
     */
    public static class SegmentRequest {
        final Segment2 segment;
        /**
         * The handler pool passed in by the caller. It is null for reference requests and the stop
         * request.
         */
        final SurfaceHandlerPool params;
        final RequestType type;
        final PrepareListener listener;
        /**
         * When true, the prepare loop ends as soon as it takes this request. All other fields of a
         * stop request are null.
         */
        final boolean stopSignal;
        /**
         * Filled by release requests with the surface handlers of freed slots.
         */
        final List<SurfaceTextureHandler> textureHandlers = new ArrayList<>();

        /**
         * done and failed are set only for requests that have a listener. loadSegment reads them
         * after the listener's synchronized notify.
         */
        boolean failed;
        boolean done;

        SegmentRequest(Segment2 segment, SurfaceHandlerPool params, RequestType type, PrepareListener listener, boolean stopSignal) {
            this.segment = segment;
            this.params = params;
            this.type = type;
            this.listener = listener;
            this.stopSignal = stopSignal;
        }

        enum RequestType {
            PREPARE, RELEASE, REFERENCE
        }
    }

    /**
     * Connects one pool stream to this manager's listeners. It keeps the cut the stream currently
     * feeds and a pending cut that a later segment will take over.
     */
    private class ResourceSink implements SampleSink {
        private Cut currentCut;
        private Cut waitingCut;
        private final SurfaceTextureHandler textureHandler;
        private final Surface surface;

        public ResourceSink(Cut cut, Surface surface, SurfaceTextureHandler textureHandler) {
            this.currentCut = cut;
            this.surface = surface;
            this.textureHandler = textureHandler;
        }

        @Override
        public void setOutputListener(Cut waitingCut) {
            if (this.waitingCut != null) {
                logError("ResourceSink %d.addWaitingCut when there is already a waiting cut...", this.hashCode());
            }
            if (currentCut != waitingCut) {
                this.waitingCut = waitingCut;
                logDebug("ResourceSink %d.addWaitingCut %s", this.hashCode(), waitingCut);
            }
            else {
                logDebug("ResourceSink %d.addWaitingCut, already the current cut %s", this.hashCode(), waitingCut);
            }
        }

        @Override
        public Cut getOutput() {
            if (this.waitingCut != null) {
                if (!(currentCut.equals(waitingCut))) {
                    logDebug("ResourceSink %d.updateWaitingCut, update cut from %s to %s", this.hashCode(), currentCut, waitingCut);
                    currentCut = waitingCut;
                    waitingCut = null;
                    return currentCut;
                }
                else {
                    logDebug("ResourceSink %d.updateWaitingCut, same waiting cut %s", this.hashCode(), currentCut);
                    waitingCut = null;
                }
            }
            else {
                logDebug("ResourceSink %d.updateWaitingCut, no waiting cut, keep current cut %s", this.hashCode(), currentCut);
            }
            return null;
        }

        @Override
        public void setEnabled(boolean enable) {
            // Audio sinks have no texture handler, so for them this does nothing.
            if (textureHandler != null) textureHandler.enableWaitForFrameAvailable(enable);
        }

        @Override
        public Surface getInputSurface() {
            return surface;
        }

        @Override
        public void finish() {
            if (textureHandler != null) {
                logVerbose("ResourceSink %d.awaitTextureUpdated in", this.hashCode());
                textureHandler.awaitTextureUpdated();
                logVerbose("ResourceSink %d.awaitTextureUpdated out", this.hashCode());
            }
        }

        @Override
        public void setFormat(MediaFormat format) {
            // Dispatched with currentCut, so after a switch in getOutput the format and samples
            // are attributed to the new cut.
            synchronized (listeners) {
                for (SegmentListener listener: listeners) {
                    listener.onFormatReady(currentCut, this.textureHandler, format);
                }
            }
        }

        @Override
        public void writeSample(Sample sample) {
            synchronized (listeners) {
                for (SegmentListener listener: listeners) {
                    listener.onFrameReady(currentCut, this.textureHandler, sample);
                }
            }
        }

        @Override
        public void seekTo(long timeUs) {
            // Records the time in the current cut's stabilizer, if the cut has one.
            logVerbose("updateSampleTime(), sample time %d", timeUs);
            StabilizerGLFX stabilizerGLFX = currentCut.getStabilizer();
            if (stabilizerGLFX != null) {
                stabilizerGLFX.setLastSampleTime(timeUs);
            }
        }
    }

    /**
     * Both methods are called on the prepare thread, after done and failed are set.
     */
    public interface PrepareListener {
        void onRequestFailed(SegmentRequest request);
        void onRequestComplete(SegmentRequest request);
    }

    /**
     * Read by loadTitleCut. Both are 0 until setViewSize is called.
     */
    private int viewWidth, viewHeight;
    public void setViewSize(int width, int height) {
        // production uses max texture size
        // preview uses min(max(width, height), default max texture size)
        if (production) {
            maxImageSize = SurfaceTextureHandler.getMaxTextureSize();
        }
        else {
            // A 1920x1080 preview view gives 1920, unless the default maximum texture size is
            // smaller, in which case that smaller value is used. Only slots loaded afterwards see
            // the new cap.
            int min = Math.min(Math.max(width, height), SurfaceTextureHandler.getDefaultMaxTextureSize());
            maxImageSize = min;
        }
        this.viewWidth = width;
        this.viewHeight = height;

        logDebug("setViewSize: %dx%d, %s mode, maxImageSize %d", width, height, production ? "Production" : "Preview", maxImageSize);
    }

    public void setHoldFrame(boolean holdFrame) {
        this.holdFrame = holdFrame;
    }

    /** Production tells what it is about to render; kept in the log only. */
    public void setTimelineInfo(int videoClipCount, int audioClipCount, long durationUs) {
        logDebug("setTimelineInfo: %d video, %d audio clips, %d us", videoClipCount, audioClipCount, durationUs);
    }

    /**
     * The prepare thread is renamed so its name shows the current status text.
     */
    public void updateTimeStats(long videoMs, long audioMs, long lyricsMs) {
        this.videoTime = videoMs;
        this.audioTime = audioMs;
        this.lyricsTime = lyricsMs;

        Thread thread = prepareThread;
        if (thread != null) {
            thread.setName("ResourceCacheManager: " + getStatusText());
        }
    }

    /**
     * Set only by the prepare thread when it takes a stop request.
     */
    boolean stopRequested = false;
    Thread prepareThread = null;
    /**
     * Unbounded, so offer always succeeds and never blocks the caller.
     */
    private final BlockingQueue<SegmentRequest> requestQueue = new LinkedBlockingQueue<SegmentRequest>();
    /**
     * Does nothing if the thread already exists. The loop takes one request at a time, in the
     * order they were queued.
     */
    private void startPrepareThread() {
        if (prepareThread == null) {
            stopRequested = false;
            prepareThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stopRequested) {
                        final SegmentRequest request;
                        try {
                            request = requestQueue.take();
                        } catch (InterruptedException e) {
                            logException(e, "PrepareThread(), Interrupted! (exception %s)", e.getMessage());
                            Thread.currentThread().interrupt();
                            continue;
                        }
                        // A stop request ends the loop before anything else is done, so requests
                        // queued after it are never handled.
                        if (request.stopSignal) {
                            stopRequested = true;
                            break;
                        }

                        try {
                            if (SegmentRequest.RequestType.PREPARE == request.type) {
                                prepareSegment(request.segment, request.params);
                            }
                            else if (SegmentRequest.RequestType.RELEASE == request.type) {
                                releaseSegmentCuts(request.segment, request);
                            }
                            else if (SegmentRequest.RequestType.REFERENCE == request.type) {
                                referenceSegmentCuts(request.segment);
                            }

                            // Requests without a listener, such as reference requests, never have
                            // done or failed set.
                            if (request.listener != null) {
                                request.failed = false;
                                request.done = true;
                                request.listener.onRequestComplete(request);
                            }

                            // drop the handlers collected for the listener
                            request.textureHandlers.clear();
                        } catch (InvalidParameterException e) {
                            // Any exception from the handling marks the request failed and
                            // notifies its listener, and the thread goes on to the next request.
                            Log.e(TAG, "", e);
                            if (request.listener != null) {
                                request.failed = true;
                                request.done = true;
                                request.listener.onRequestFailed(request);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                            if (request.listener != null) {
                                request.failed = true;
                                request.done = true;
                                request.listener.onRequestFailed(request);
                            }
                        }
                    }

                    logDebug("ResourceCacheManager END");
                }
            }, "ResourceCacheManager");
            prepareThread.start();
        }
    }


    /**
     * Waits for every future in turn. A failed task is only logged, and an interrupt is logged and
     * the flag restored. The set is cleared afterward in every case.
     */
    private void blockAndCompleteAsyncTasks() {
        if (asyncTasks.isEmpty()) return;

        logDebug("blockAndCompleteAsyncTask, in");
        for (Future<Boolean> task: asyncTasks) {
            try {
                task.get(); // block if the task was not completed
            } catch (ExecutionException e) {
                logException(e, "blockAndCompleteAsyncTask(), task failed! (exception %s)", e.getMessage());
            } catch (InterruptedException e) {
                logException(e, "blockAndCompleteAsyncTask(), Interrupted! (exception %s)", e.getMessage());
                Thread.currentThread().interrupt();
            }
        }
        asyncTasks.clear();
        logDebug("blockAndCompleteAsyncTask, out");
    }

    /**************************** public methods ***************************************************
     * Most of public methods are offloaded to prepareThread.
     ************************************************************************************************/

    public void preloadSegment(Segment2 segment, SurfaceHandlerPool handlerPool, PrepareListener listener) {
        // Returns at once. The listener hears about the outcome on the prepare thread.
        logDebug("preloadSegment: %s", segment);
        enqueueRequest(segment, handlerPool, SegmentRequest.RequestType.PREPARE, listener);
    }

    /**
     * The request is returned so loadSegment can poll its done flag.
     */
    private SegmentRequest enqueueRequest(Segment2 segment, SurfaceHandlerPool handlerPool, SegmentRequest.RequestType requestType, PrepareListener listener) {
        final SegmentRequest request = new SegmentRequest(segment, handlerPool, requestType, listener, false);
        requestQueue.offer(request);
        return request;
    }

    /**
     * Blocks the caller until the prepare thread has handled this request, so it must never be
     * called from the prepare thread itself. The lock is held while enqueuing, and the listener
     * has to take it before notifying, so the notify cannot come before wait() has released it.
     * An exception on the prepare thread makes this return false.
     */
    public boolean loadSegment(Segment2 seg, SurfaceHandlerPool handlerPool) {
        // A new lock for each call, shared only with this call's listener.
        final Object lock = new Object();
        synchronized(lock) {
            logDebug("loadSegment: %s", seg);
            SegmentRequest request = enqueueRequest(seg, handlerPool, SegmentRequest.RequestType.PREPARE, new PrepareListener() {
                @Override
                public void onRequestComplete(SegmentRequest request) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
                @Override
                public void onRequestFailed(SegmentRequest request) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            });

            // wait until prepare is done
            while(!request.done) {
                try {
                    // The loop checks done again after every wakeup, so a spurious wakeup does not
                    // end the wait.
                    lock.wait();
                }
                catch (InterruptedException e) {
                    logException(e, "loadSegment(), Interrupted! (exception %s)", e.getMessage());
                    Thread.currentThread().interrupt();
                }
            }
            logDebug("loadSegment: %s, done", seg);
            return !request.failed;
        }
    }

    /**
     * Queued with no handler pool and no listener. The caller is never told when it has been
     * handled.
     */
    public void referenceSegment(Segment2 seg) {
        logDebug("referenceSegment: %s", seg);
        enqueueRequest(seg, null, SegmentRequest.RequestType.REFERENCE, null);
    }

    public void releaseSegment(Segment2 segment, SurfaceHandlerPool handlerPool, PrepareListener listener) {
        logDebug("releaseSegment: %s", segment);
        // On completion, the listener finds the surface handlers of the freed slots in
        // request.textureHandlers.
        enqueueRequest(segment, handlerPool, SegmentRequest.RequestType.RELEASE, listener);
    }

    public void clearCache() {
        // The pool shuts down first. The stop request is queued behind any pending requests, which
        // still run after the shutdown.
        mediaPool.shutdown();
        stopPrepareThread();
    }

    /**
     * Returns true, meaning an update is needed, when the cut has no slot or when the pool asks
     * for one. A slot of 3 uses the pool's answer, while -1 gives true. An IOException is
     * reported, and needUpdate stays true.
     */
    public boolean requestFrame(Cut clip, FrameRequest request) {
        boolean needUpdate = true;

        boolean hasSlot = false;
        Integer slot = getSlotId(clip);
        if (slot != null) {
            if (INVALID_SLOT_ID != slot) {
                hasSlot = true;
                logVerbose("requestFrame %d - %d %s", slot, request.startTimeUs, clip);
                try {
                    needUpdate = mediaPool.requestFrame(slot, request);
                } catch (IOException e) {
                    Media m = clip.getMedia();
                    logException(e, "requestFrame IOException: %s ", e.getMessage());
                    ErrorHandler.report(ErrorHandler.createAssetError(ErrorHandler.ErrorType.MEDIA_ERROR_IO, "requestFrame IOException!", m, e));
                }
                logVerbose("requestFrame done %d - %d %s", slot, request.startTimeUs, clip);
            }
        }
        if (!hasSlot) {
            if (needUpdate) {
                logVerbose("requestFrame, error, EMPTY_SLOT_ID for cut %s", clip);
            }
            needUpdate = true;
        }
        return needUpdate;
    }

    /**
     * Returns true for a cut without a slot, so such cuts never hold back playback. Otherwise it
     * returns the pool's readiness for the slot.
     */
    public boolean nextBuffer(Cut clip) throws IOException {
        boolean ready = true;

        Integer slot = getSlotId(clip);
        if (slot != null) {
            if (INVALID_SLOT_ID != slot) {
                ready = mediaPool.isReady(slot);
                logVerbose("Next buffer - %d", slot);
            }
        }
        return ready;
    }

    public void seekCut(Cut clip, long timeUS) throws IOException {
        // Does nothing for a cut without a slot.
        Integer slotID = getSlotId(clip);
        if (INVALID_SLOT_ID!= slotID) {
            mediaPool.seekStream(slotID, timeUS);
        }
    }

    /**
     * Looks up the handler under the resolved cut, which may be shared with a cut of the same
     * source. Returns null for a null cut or when no handler is registered.
     */
    public SurfaceTextureHandler getOesHandler(Cut cut) {
        SurfaceTextureHandler handler = null;

        synchronized (oesLock) {
            if (cut != null) {
                handler = oesHandlers.get(resolveCut(cut));
            }
        }
        return handler;
    }

    /**
     * Uses the same lock as the callback dispatch, so the change waits for any dispatch in
     * progress.
     */
    public void addListener(SegmentListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    public void removeListener(SegmentListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Queues the stop request and forgets the thread reference without waiting for the thread to
     * exit.
     */
    private void stopPrepareThread() {
        logDebug("stopPrepareThread");

        if (prepareThread != null) {
            SegmentRequest request = new SegmentRequest(null, null, SegmentRequest.RequestType.RELEASE, null, true);
            requestQueue.offer(request);
            prepareThread = null;
        }

        logDebug("stopPrepareThread END");
    }

    /**
     * Returns INVALID_SLOT_ID for a null cut or a cut with no mapping.
     */
    private int getSlotId(Cut cut) {
        synchronized (slotLock){
            if (cut == null) return INVALID_SLOT_ID;

            Integer i = cutSlotIds.get(resolveCut(cut));
            if (i == null) {
                return INVALID_SLOT_ID;
            }
            return i;
        }
    }

    /**
     * Replaces any handler already registered under the resolved cut.
     */
    private void addOesHandlerForCut(Cut cut, SurfaceTextureHandler handler) {
        synchronized (oesLock) {
            logDebug("addOESHandlerForCut %d(%s) for oesHanlder %d (%s, texID %d)", cut.hashCode(), resolveCut(cut).getMedia().getPath(), handler.hashCode(), handler.getLabel(), handler.getTextureId());
            oesHandlers.put(resolveCut(cut), handler);
        }
    }

    private void removeOesHandlerForCut(Cut cut) {
        synchronized (oesLock) {
            logDebug("removeOESHandlerForCut %d(%d)", cut.hashCode(), resolveCut(cut).hashCode());
            oesHandlers.remove(resolveCut(cut));
        }
    }

    /**
     * A null cut or slot id is logged and not stored.
     */
    private void addCutSlotId(Cut cut, Integer slotID) {
        synchronized (slotLock) {
            if (cut != null && slotID != null) {
                cutSlotIds.put(resolveCut(cut), slotID);
                logDebug("addCutSlotId(%s, %d)", cut, slotID);
            }
            else {
                Log.e(TAG, "addCutSlotId null cut");
            }
        }
    }

    private void removeCutSlotId(Cut cut) {
        synchronized (slotLock) {
            cutSlotIds.remove(resolveCut(cut));
            logDebug("removeCutSlotId(%s)", cut);
        }
    }

    /**
     * Acts only when the cut has no slot of its own. A video cut then shares the same-source cut's
     * surface handler. The slot mapping itself is added later by prepareSegment.
     */
    private void addCutSlotReference(Cut cut, Cut cutWithSameSource) {
        Integer slotId = getSlotId(cut);
        if (INVALID_SLOT_ID == slotId) {
            Integer cutWithSameSourceId = getSlotId(cutWithSameSource);
            logDebug("addCutSlotReference, cut %d (virtual %b) to Cut %d (virtual %b), slot %d",
                    cut.hashCode(), cut instanceof VirtualCut, cutWithSameSource.hashCode(), cutWithSameSource instanceof VirtualCut, cutWithSameSourceId);

            if (cut.getMedia() instanceof VideoMedia) {
                SurfaceTextureHandler oesHandler = getOesHandler(cutWithSameSource);
                addOesHandlerForCut(cut, oesHandler);
            }
        }
        else {
            logDebug("addCutSlotReference, cut %s has already a slot %d", cut, slotId);
        }
    }

    /**
     * Scans the cached keys under slotLock and compares them with equals(). The first match in the
     * identity map's iteration order wins.
     */
    private Cut findCutWithSameSource(Cut cutWithNextPtr) {
        synchronized (slotLock) {
            if (cutWithNextPtr == null) {
                return null;
            }
            for (Cut cut : cutSlotIds.keySet()) {
                if (cutWithNextPtr.equals(cut) || cutWithNextPtr.equals(cut.getNext())) {
                    return cut;
                }
            }
            return null;
        }
    }

    public boolean hasSlot(Cut cut) {
        synchronized (slotLock) {
            // True when the resolved cut has a mapping, whatever slot id it holds.
            return cutSlotIds.containsKey(resolveCut(cut));
        }
    }

    public boolean hasSourceSlot(Cut cut) {
        // The next cut's slot is checked first, then the cut's own. If the next cut holds slot 5,
        // the result is true without checking the cut itself; if both are -1, it is false.
        final int slotId1 = getSlotId(cut.getNext());
        final int slotId2 = INVALID_SLOT_ID == slotId1 ? getSlotId(cut) : slotId1;
        return INVALID_SLOT_ID != slotId2;
    }
}
