/*
 * Compiles a timeline segment into the list of GLRenderObj chains that the GL renderer draws.
 * RenderObjectCompiler.compile checks the view size and makes a fresh SegmentCompiler for each
 * call. That constructor walks the child segments in order. Each video or image cut appends one
 * chain to renderObjects: snapshot, stabilizer, rotation, ROI or InstaFill, the cut's effects and
 * an optional KenBurns step. Titles, particles, motion graphics, transitions, layer effects and
 * blendings look up their children's chains in segmentRenderObjects, take them out of the list and
 * put one combining object in the slot of the earliest. Every object comes from
 * RenderObjectBuilder.Builder and the RenderObjectCreator callback, and the builder adds crop,
 * rotation and orientation uniforms and fits vertices to the screen aspect where asked.
 */
package app.movie.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.Log;

import com.torletro.stabilizer.StabilizerGLFX;

import app.effect.loader.EffectManager;
import app.effect2.BoolParam;
import app.effect2.BoundingBoxParam;
import app.effect2.ColorParam;
import app.effect2.Effect;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.effect2.ParamTexture;
import app.effect2.SurfaceTextureHandler;
import app.timeline2.ColorPatternMedia;
import app.timeline2.Cut;
import app.timeline2.CutBackground;
import app.timeline2.CutMaskTexture;
import app.timeline2.DrawableMedia;
import app.timeline2.EffectMask;
import app.timeline2.ImageMedia;
import app.timeline2.Media;
import app.timeline2.MediaTitle;
import app.timeline2.MotionGraphicsMedia;
import app.timeline2.ParticleMedia;
import app.timeline2.PipCut;
import app.timeline2.Segment;
import app.timeline2.SegmentBlending;
import app.timeline2.SegmentCut;
import app.timeline2.Segment2;
import app.timeline2.SegmentLayerEffect;
import app.timeline2.SegmentTransition;
import app.timeline2.TitleCut;
import app.timeline2.VideoMedia;
import app.title.TitleData;
import gl.render.GLRenderObj;
import gl.render.GLShape;
import gl.render.ShapeContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the view size and two flags between calls and hands each compile call to a new
 * SegmentCompiler. The static helpers build the timeline effect items that SegmentCompiler turns
 * into chain steps.
 */
public class RenderObjectCompiler {
    /**
     * Tag used by logError, which is the only log helper here that writes to the Android log.
     */
    public static final String TAG = "g";

    /**
     * Both sizes start at zero, so compile returns the empty list until setViewSize has given two
     * positive values.
     */
    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * Copied into each SegmentCompiler. When true, a cut with an ROI goes through the
     * combined-rotation path of compileEffectList instead of the path with a separate orientation
     * step and a separate ROI step.
     */
    public final boolean alphaRecovery;
    /**
     * When true, no snapshot step is put at the head of any chain, even for a cut that has a
     * timeline effect.
     */
    public final boolean skipSnapshot;

    public RenderObjectCompiler(boolean enableAlphaRecovery, boolean skipSnapshot) {
        alphaRecovery = enableAlphaRecovery;
        this.skipSnapshot = skipSnapshot;
    }

    /**
     * Compile a Segment into GLRenderObj chains.
     *
     * @param segment  segment content
     * @param factory  resource cache manager
     * @param creator  creator callback for logical module
     * @return empty list for invalid parameters or view size, a list of GLRenderObj for other cases, never returns null
     */
    public List<GLRenderObj> compile(Segment2 segment, ResourceCacheManager factory, RenderObjectCreator creator) {

        // Any null argument ends the call with the shared empty list before any compilation
        // starts.
        if (segment == null || factory == null || creator == null) {
            logError("Invalid parameter");
            return SegmentCompiler.getEmptyList();
        }

        // SegmentCompiler divides viewWidth by viewHeight for screen aspect ratios, so both must
        // be positive. A 1080 x 0 view returns the empty list.
        if (viewWidth <= 0 || viewHeight <= 0) {
            logError("Invalid view size: %d x %d", viewWidth, viewHeight);
            return SegmentCompiler.getEmptyList();
        }

        // All the work happens in the SegmentCompiler constructor, and each call gets a new
        // instance, so no render objects or segment lookups carry over between calls. The view
        // size and both flags are read at this moment.
        SegmentCompiler builder = new SegmentCompiler(
                segment, factory, creator, viewWidth, viewHeight, alphaRecovery, skipSnapshot);
        // Returns the compiler's own list rather than a copy.
        return builder.getRenderObjects();
    }

    /**
     * Nothing is checked here; compile rejects a non-positive size when it runs.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Resets the effect's "ROI" bounding box to the full frame, 0,0 to 1,1. A missing parameter is
     * created with that box. An existing one loses its keyframes and has all four edges
     * overwritten. compileEffectList calls this for InstaFill when the cut has no ROI. A null
     * effect is ignored.
     */
    public static void setRoiParameter(Effect effect) {
        if (effect == null) return;

        // default roi value
        Cut.RoiEffect.Roi roiData = new Cut.RoiEffect.Roi(0.0F, 0.0F, 1.0F, 1.0F);
        // Any "ROI" parameter already on the effect is assumed to be a BoundingBoxParam.
        BoundingBoxParam roiParam = (BoundingBoxParam) effect.getParameter("ROI");
        if (roiParam == null) {
            roiParam = new BoundingBoxParam(roiData.getLeft(), roiData.getTop(), roiData.getRight(), roiData.getBottom());
            roiParam.setUniformName("ROI");
            effect.addParameter(roiParam);
        } else {
            // Keyframes are dropped so that the parameter is left with only the static edges set
            // below.
            roiParam.clearKeyframes();
        }

        roiParam.setLeft(roiData.getLeft());
        roiParam.setTop(roiData.getTop());
        roiParam.setRight(roiData.getRight());
        roiParam.setBottom(roiData.getBottom());
    }

    /**
     * Formats with Locale.US, so numbers in the message look the same whatever the device locale
     * is.
     */
    public static void logError(String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, format, args));
    }

    /**
     * Wraps the "Default" definition from EffectManager in a timeline item spanning startTime to
     * endTime. It fills an empty effect list, and it heads a list when Handle_Alpha_Recovery has
     * to be set.
     */
    public static app.timeline2.Effect newEffectItem(long startTime, long endTime) {
        app.timeline2.Effect effectItem = new app.timeline2.Effect();
        effectItem.setEffectDef(EffectManager.getEffect("private_", "Default"));
        effectItem.setStartTime(startTime);
        effectItem.setEndTime(endTime);
        return effectItem;
    }

    /**
     * Builds the effect list for a cut's chain in this order: the Cut's own effects, skipped when
     * null, and then the segment's sources, which must not be null. When both are empty, a single
     * Default item spanning the cut's timeline range is added. The result is never empty, and
     * compilePInPEffectList relies on that when it reads element 0.
     */
    public static List<app.timeline2.Effect> collectEffects(SegmentCut segmentCut, ResourceCacheManager factory) {

        List<app.timeline2.Effect> list = new ArrayList<>();

        List<app.timeline2.Effect> cutEffectList = segmentCut.getCut().getEffects();
        if (cutEffectList != null) {
            list.addAll(cutEffectList);
        }

        List<app.timeline2.Effect> fxEffectList = segmentCut.getSources();
        if (!fxEffectList.isEmpty()) {
            list.addAll(fxEffectList);
        }

        // No Effect Item, add a default one.
        if (list.isEmpty()) {
            // Example: a cut at timeline 2000 to 5000 with no effects and no sources gets one
            // Default item spanning 2000 to 5000.
            list.add(newEffectItem(segmentCut.getCut().getTimelineStart(), segmentCut.getCut().getTimelineEnd()));
        }

        return list;
    }

    /**
     * Wraps the given definition in a timeline item for the InstaFill step. A null effect falls
     * back to the "InstaFill" definition from EffectManager.
     */
    public static app.timeline2.Effect createInstaFillItem(long startTime, long endTime, Effect effect) {
        if (effect == null) {
            effect = EffectManager.getEffect("private_", "InstaFill");
        }

        app.timeline2.Effect keyFrameEffectItem = new app.timeline2.Effect();

        keyFrameEffectItem.setEffectDef(effect);
        keyFrameEffectItem.setStartTime(startTime);
        keyFrameEffectItem.setEndTime(endTime);

        return keyFrameEffectItem;
    }

    /**
     * Builds the KenBurns item used for a frozen cut without an ROI and adds four uniform
     * FloatParams to its definition: translateOption, translate, scaleOffset and scaleRange. The
     * call site passes cut.isLocked() as useKB, and that flag picks the scale values.
     */
    public static app.timeline2.Effect createKenBurnsEffect(long startTime, long endTime, int rotationCase, boolean useKB) {
        app.timeline2.Effect kenBurnsEffectItem = new app.timeline2.Effect();
        Effect kenBurnsEffect = EffectManager.getEffect("private_", "KenBurns");

        kenBurnsEffectItem.setEffectDef(kenBurnsEffect);
        kenBurnsEffectItem.setStartTime(startTime);
        kenBurnsEffectItem.setEndTime(endTime);

        // compileEffectList adds 10 for portrait frames, and translateOption keeps it, so option
        // 3 gives 3 in landscape and 13 in portrait.
        int translateCase = rotationCase;
        // The rotation case is stored as a float, so 13 becomes 13.0.
        FloatParam translateOption = new FloatParam(1.0F, 0.0F, translateCase);
        // Every parameter here gets BindMode.UNIFORM through setInterpolation and uses the same
        // string as its name and its uniform name.
        EffectParam.BindMode bindMode = EffectParam.BindMode.UNIFORM;
        translateOption.setInterpolation(bindMode);
        translateOption.setName("translateOption");
        translateOption.setUniformName("translateOption");
        kenBurnsEffect.addParameter(translateOption);

        // This value is fixed and does not depend on any input.
        FloatParam translateParam = new FloatParam(1.0F, 0.0F, 0.037499994F);
        translateParam.setInterpolation(bindMode);
        translateParam.setName("translate");
        translateParam.setUniformName("translate");
        kenBurnsEffect.addParameter(translateParam);

        FloatParam scaleParam = new FloatParam(1.0F, 0.0F, useKB ? 1.0F : 0.85F);
        scaleParam.setInterpolation(bindMode);
        scaleParam.setName("scaleOffset");
        scaleParam.setUniformName("scaleOffset");
        kenBurnsEffect.addParameter(scaleParam);

        // Example: useKB true gives scaleOffset 1.0 and scaleRange -0.07499999. useKB false gives
        // 0.85 and 0.07499999.
        FloatParam scaleRangeParam = new FloatParam(1.0F, 0.0F, useKB ? -0.07499999F : 0.07499999F);
        scaleRangeParam.setInterpolation(bindMode);
        scaleRangeParam.setName("scaleRange");
        scaleRangeParam.setUniformName("scaleRange");
        kenBurnsEffect.addParameter(scaleRangeParam);

        // The parameters were added to the definition itself, so they come with the returned item
        // through getEffectDef.
        return kenBurnsEffectItem;
    }

    /**
     * Wraps the "KenBurnsNew" definition in a timeline item and binds the cut's ROI to it through
     * setRoiOnEffect. compileEffectList places this step after any rotation step in ROI chains.
     */
    public static app.timeline2.Effect createRoiEffect(long startTime, long endTime, Cut.RoiEffect roi) {
        app.timeline2.Effect roiEffectItem = new app.timeline2.Effect();
        Effect roiEffectDef = EffectManager.getEffect("private_", "KenBurnsNew");
        roiEffectItem.setEffectDef(roiEffectDef);
        roiEffectItem.setStartTime(startTime);
        roiEffectItem.setEndTime(endTime);
        // logVerbose does nothing, but Java still evaluates its arguments, including the two
        // toString calls.
        logVerbose("getROIEffect(), KenBurnsNew %s, ROIEffect %s", roiEffectDef, roi);

        setRoiOnEffect(roiEffectDef, roi);

        return roiEffectItem;
    }

    /**
     * Timeline item around the "Rotation" definition. The angles are not set here; the builder's
     * setRotation adds them later through addAdjustParams.
     */
    public static app.timeline2.Effect createRotationItem(long startTime, long endTime) {
        app.timeline2.Effect keyFrameEffectItem = new app.timeline2.Effect();
        keyFrameEffectItem.setEffectDef(EffectManager.getEffect("private_", "Rotation"));
        keyFrameEffectItem.setStartTime(startTime);
        keyFrameEffectItem.setEndTime(endTime);
        return keyFrameEffectItem;
    }

    /**
     * Compares the name exactly and case-sensitively. A null name returns false, and a null effect
     * throws NullPointerException.
     */
    public static boolean isParticleSnow(Effect glfxEffect) {
        if ("ParticleSnow".equals(glfxEffect.getName()))
            return true;
        return false;
    }

    /**
     * The effect is handed to the ROI object through roi.setGlfxEffect; no values are copied into
     * the effect here.
     */
    public static void setRoiOnEffect(Effect effect, Cut.RoiEffect roi) {
        roi.setGlfxEffect(effect);
    }

    // Verbose logging is disabled.
    public static void logVerbose(String format, Object... args) {}

    /**
     * Callback that turns an effect definition into a GLRenderObj. Each create method in
     * RenderObjectBuilder gets its object from this callback, passing the effect the builder
     * holds.
     */
    public interface RenderObjectCreator {
        GLRenderObj create(Effect effect);
    }

    /**
     * Does the whole compilation inside its constructor. renderObjects is both the output and the
     * working area: cut chains are appended to it, and combining segments remove their children's
     * entries and reuse the earliest slot. segmentRenderObjects maps each compiled segment to its
     * top object so that later segments can find it.
     */
    public static class SegmentCompiler {

        /**
         * Shared empty list from Collections.emptyList. It is immutable, so adding to it throws
         * UnsupportedOperationException.
         */
        public static final List<GLRenderObj> EMPTY_LIST = Collections.emptyList();
        public final List<GLRenderObj> renderObjects = new ArrayList<>();
        /**
         * IdentityHashMap keys by reference, so two segments that are equal under equals but are
         * distinct objects keep separate entries.
         */
        public final Map<Segment, GLRenderObj> segmentRenderObjects = new IdentityHashMap<>();
        /**
         * Unmodifiable view over the Segment2's list, taken once in the constructor.
         */
        public final List<Segment> segments;
        public final ResourceCacheManager factory;
        public final RenderObjectCreator creator;
        public final int viewWidth;
        public final int viewHeight;
        public final boolean alphaRecovery;
        public final boolean skipSnapshot;

        /**
         * Stores the settings and compiles at once, so renderObjects already holds the finished
         * result when the constructor returns.
         */
        public SegmentCompiler(Segment2 segment, ResourceCacheManager resourceCacheManager, RenderObjectCreator rendererObjectCreator, int width, int height, boolean isEnable, boolean skipSnapshot) {

            segments = Collections.unmodifiableList(segment.getSegments());
            factory = resourceCacheManager;
            creator = rendererObjectCreator;
            viewWidth = width;
            viewHeight = height;
            alphaRecovery = isEnable;
            this.skipSnapshot = skipSnapshot;

            // Order matters. A transition, layer effect, blending or cut with children can only
            // find children listed before it, because the parse methods skip any child that has no
            // entry in segmentRenderObjects yet.
            for (Segment segmentItem : segments) {
                if (segmentItem instanceof SegmentCut) {
                    SegmentCut segmentCut = (SegmentCut) segmentItem;
                    compileSegmentCut(segmentCut);
                } else if (segmentItem instanceof SegmentTransition) {
                    SegmentTransition segmentTransition = (SegmentTransition) segmentItem;
                    // Transitions and blendings span the whole Segment2's start and end times.
                    // Layer effects use the time range of their own effect item.
                    compileSegmentTransition(segmentTransition, segment.getStartTime(), segment.getEndTime());
                } else if (segmentItem instanceof SegmentLayerEffect) {
                    SegmentLayerEffect segmentLayerEffect = (SegmentLayerEffect) segmentItem;
                    app.timeline2.Effect layerEffect = segmentLayerEffect.getEffect();
                    compileSegmentLayerEffect(segmentLayerEffect, layerEffect.getStartTime(), layerEffect.getEndTime());
                } else if (segmentItem instanceof SegmentBlending) {
                    SegmentBlending segmentBlending = (SegmentBlending) segmentItem;
                    // Segments of any other type are passed over and compile to nothing.
                    compileSegmentBlending(segmentBlending, segment.getStartTime(), segment.getEndTime());
                }
            }

            logDebug("SegmentCompiler, for segment %s, done", segment);
        }

        /**
         * The raw return type lets compile return the shared list as a List<GLRenderObj>.
         */
        public static List getEmptyList() {
            return EMPTY_LIST;
        }

        /**
         * Moves the chains of the blending's children into blendingList in child order and removes
         * all of them except the earliest from renderObjects. Returns that earliest index for
         * compileSegmentBlending to overwrite, or -1 when no child has an entry. Each pass calls
         * indexOf again, and of the current index and the kept index it removes the later one, so
         * the other stays valid. Example: [A, B, C] with children C then A: C gives 2; A gives 0,
         * so index 2 is removed, leaving [A, B], returning 0, with blendingList [C, A].
         */
        public final int parseBlending(SegmentBlending segmentBlending, List<GLRenderObj> blendingList) {
            logDebug("parseBlending, for %s", segmentBlending);

            int lastBlendingRoIndex = -1;
            if (!segmentBlending.getSegments().isEmpty()) {
                for (Segment segmentItem : segmentBlending.getSegments()) {
                    int segmentRoIndex = renderObjects.indexOf(segmentRenderObjects.get(segmentItem));

                    if (segmentRoIndex < 0) continue; // skip the item not in current trunk

                    GLRenderObj targetRenderObject = renderObjects.get(segmentRoIndex); // retrieve renderObject from cache
                    logDebug("parseBlending, find renderObject %s, from index %d: %s", targetRenderObject, segmentRoIndex, segmentItem);

                    blendingList.add(targetRenderObject);
                    if (lastBlendingRoIndex != -1) {
                        // The new child sits at or after the kept index, so removing it does not
                        // shift the kept index.
                        if (segmentRoIndex >= lastBlendingRoIndex) {
                            logDebug("parseBlending: removeRO %d, %s", segmentRoIndex, renderObjects.get(segmentRoIndex));
                            renderObjects.remove(segmentRoIndex);
                            continue;
                        }
                        logDebug("parseBlending: removeRO %d: %s", lastBlendingRoIndex, renderObjects.get(lastBlendingRoIndex));
                        // The new child sits earlier, so the previously kept later entry is
                        // removed and this child's index is kept instead.
                        renderObjects.remove(lastBlendingRoIndex);
                    }
                    lastBlendingRoIndex = segmentRoIndex;
                }
            } else {
                logWarning("parseBlending: blending with no segmentItemList!");
            }

            logDebug("parseBlending, done with Index: %d", lastBlendingRoIndex);
            return lastBlendingRoIndex;
        }

        /**
         * Same merge as parseBlending, applied to the layer effect's children. Their chains go
         * into layerList in child order, all but the earliest are removed from renderObjects, and
         * the earliest index is returned, or -1 when none is found.
         */
        public final int parseLayerEffect(SegmentLayerEffect segmentLayerEffect, List<GLRenderObj> layerList) {
            logDebug("parseLayerEffect, for %s", segmentLayerEffect);

            int lastLayerEffectIndex = -1;
            if (!segmentLayerEffect.getChildren().isEmpty()) {
                for (Segment segmentItem : segmentLayerEffect.getChildren()) {
                    int segmentRoIndex = renderObjects.indexOf(segmentRenderObjects.get(segmentItem));

                    if (segmentRoIndex < 0) continue; // skip the item not in current trunk

                    GLRenderObj targetRenderObject = renderObjects.get(segmentRoIndex); // retrieve renderObject from cache
                    logDebug("parseLayerEffect, find renderObject %s, from index %d: %s", targetRenderObject, segmentRoIndex, segmentItem);

                    layerList.add(targetRenderObject);
                    if (lastLayerEffectIndex != -1) {
                        if (segmentRoIndex >= lastLayerEffectIndex) {
                            logDebug("parseLayerEffect: removeRO %d, %s", segmentRoIndex, renderObjects.get(segmentRoIndex));
                            renderObjects.remove(segmentRoIndex);
                            continue;
                        }
                        logDebug("parseLayerEffect: removeRO %d: %s", lastLayerEffectIndex, renderObjects.get(lastLayerEffectIndex));
                        renderObjects.remove(lastLayerEffectIndex);
                    }
                    lastLayerEffectIndex = segmentRoIndex;
                }
            } else {
                logWarning("parseLayerEffect: layer effect with no segmentItemList");
            }

            logDebug("parseLayerEffect, done with Index: %d", lastLayerEffectIndex);
            return lastLayerEffectIndex;
        }

        /**
         * Same merge as parseBlending, applied to the transition's children. The order of
         * transitionList decides which child becomes u_texture0 and which becomes u_texture1 in
         * createTransitionRenderObj.
         */
        public final int parseTransitionCuts(SegmentTransition segmentTransition, List<GLRenderObj> transitionList) {

            logDebug("parseTransitionCuts, for %s", segmentTransition);
            int lastGlfxRoIndex = -1;
            if (!segmentTransition.getChildren().isEmpty()) {
                for (Segment segmentItem : segmentTransition.getChildren()) {
                    int segmentRoIndex = renderObjects.indexOf(segmentRenderObjects.get(segmentItem));
                    if (segmentRoIndex < 0) continue; // skip the item not in current trunk
                    GLRenderObj targetRenderObject = renderObjects.get(segmentRoIndex); // retrieve renderObject from cache
                    logDebug("parseTransitionCuts, find renderObject %s, from index %d: %s", targetRenderObject, segmentRoIndex, segmentItem);
                    transitionList.add(targetRenderObject); // prepare RO for transition
                    if (lastGlfxRoIndex != -1) {
                        if (segmentRoIndex >= lastGlfxRoIndex) {
                            logDebug("parseTransitionCuts: removeRO %d, %s", segmentRoIndex, renderObjects.get(segmentRoIndex));
                            renderObjects.remove(segmentRoIndex);
                            continue;
                        }
                        logDebug("parseTransitionCuts: removeRO %d, %s", lastGlfxRoIndex, renderObjects.get(lastGlfxRoIndex));
                        renderObjects.remove(lastGlfxRoIndex);
                    }
                    lastGlfxRoIndex = segmentRoIndex;
                }
            } else {
                logWarning("parseTransitionCuts: Transition with no cuts!");
            }
            logDebug("parseTransitionCuts, done with Index: %d", lastGlfxRoIndex);
            return lastGlfxRoIndex;
        }

        /**
         * Puts source before target in a chain. Source becomes a sub object of target and renders
         * to a frame buffer. Target stops reading OES input, which overrides the flag set by
         * createGLFXRenderObj or createStabilizerRenderObj when target was given a media handler.
         * Both objects must already exist, so callers build the later step first and then attach
         * the earlier one.
         */
        public final void addFxObj(GLRenderObj source, GLRenderObj target) {
            target.addSubRenderObj(source);
            source.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
            target.setIsOESInput(false);
            logDebug("addFxObj: add %s to %s", source.getEffect().getName(), target.getEffect().getName());
        }

        /**
         * A particle object is attached as a child that renders into its parent, not as a sub
         * object with its own frame buffer.
         */
        public final void addParticleObj(GLRenderObj parent, GLRenderObj particle) {
            parent.addChildRenderObj(particle);
            particle.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_PARENT);
            logDebug("addParticleObj: add %s to %s", particle.getEffect().getName(), parent.getEffect().getName());
        }

        /**
         * Builds the render object chain for a Cut and its effects.
         * The cut here could be PIP background, main-trunk background, etc.
         *
         * @return the last render object of the chain
         */
        public final GLRenderObj compileEffectList(Cut cut, List<app.timeline2.Effect> effectList, SurfaceTextureHandler oesHandler, boolean hasAlpha) {

            // Builds the chain for an ordinary cut and returns its last object. There are two
            // paths: an ROI without alpha recovery, and everything else. Each path has an
            // InstaFill variant. A snapshot and a stabilizer step can head any chain, and a frozen
            // cut without an ROI ends with a KenBurns step. Only the first step present reads OES,
            // so each builder call checks whether any step came before it.
            logDebug("compileEffectList, for Cut %s, effect count %d, AlphaRecovery %b", cut, effectList.size(), hasAlpha);

            // Holds the snapshot step, which is the first step of the chain when it exists.
            GLRenderObj afterRotationRenderObject = null;
            GLRenderObj lastRenderObject;

            // Set cutWidth and cutHeight by Media.
            int cutWidth;
            int cutHeight;
            Media media = cut.getMedia();
            // Defaults to the view size and is replaced only when the media path decodes as an
            // image.
            cutWidth = viewWidth;
            cutHeight = viewHeight;
            if ((media != null) && (media.getPath() != null) && (media.getPath().length() > 0)) {
                // With inJustDecodeBounds, decodeFile reads only the header into outWidth and
                // outHeight and allocates no pixels. A file that does not decode as an image, such
                // as a video, leaves the view size in place.
                BitmapFactory.Options mediaOption = new BitmapFactory.Options();
                mediaOption.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(media.getPath(), mediaOption);
                if ((mediaOption.outWidth > 0) && (mediaOption.outHeight > 0)) {
                    cutWidth = mediaOption.outWidth;
                    cutHeight = mediaOption.outHeight;
                }
            }

            Cut.UserRotation userRotation = cut.getRotation();
            Media.Orientation nativeOrientation = media.getOrientation();
            int rotationFlipType = userRotation.getFlipType();
            int rotationAngle = userRotation.getDegree();

            logDebug("  rotation FlipType %d, rotationAngle %d", rotationFlipType, rotationAngle);

            // Flip type 2 mirrors the user angle: (360 - 90) % 360 = 270, 180 stays 180, and 0
            // gives 360 % 360 = 0.
            if (rotationFlipType == 2) {
                rotationAngle = (360 - userRotation.getDegree()) % 360;
                logDebug("  rotationFlip, adjust rotationAngle from %d to %d", userRotation.getDegree(), rotationAngle);
            }

            int nativeOrientationAngle;
            // Maps the media's stored orientation to degrees. Any value not listed counts as 0.
            switch (nativeOrientation) {
                case ORIENTATION_90:
                    nativeOrientationAngle = 90;
                    break;
                case ORIENTATION_180:
                    nativeOrientationAngle = 180;
                    break;
                case ORIENTATION_270:
                    nativeOrientationAngle = 270;
                    break;
                default:
                    nativeOrientationAngle = 0;
                    break;
            }

            // The Ken Burns option, raised by 10 when the frame appears in portrait on screen. It
            // is used only by the KenBurns step of a frozen cut at the end.
            int finalRotationCase = cut.getKenBurnsOption();
            // Total turn of user rotation and media orientation. For example, user 90 plus native
            // 270 gives 0.
            int angleZ = (rotationAngle + nativeOrientationAngle) % 360;

            // Upright (0 or 180) and taller than wide: a 1080 x 1920 image with option 3 at angleZ
            // 0 gives 13.
            if (((angleZ == 0) || (angleZ == 180)) && (cutWidth < cutHeight)) {
                finalRotationCase = cut.getKenBurnsOption() + 10;
            }

            // Turned sideways (90 or 270) and wider than tall also appears in portrait: a 1920 x
            // 1080 image with option 3 at angleZ 90 gives 13.
            if (((angleZ == 90) || (angleZ == 270)) && (cutWidth > cutHeight)) {
                finalRotationCase = cut.getKenBurnsOption() + 10;
            }

            // The first effect's times span the helper steps (rotation, ROI, InstaFill and an
            // inserted Default). An empty list falls back to the cut's timeline range.
            long segmentCutStart = effectList.size() > 0 ? effectList.get(0).getStartTime() : cut.getTimelineStart();
            long segmentCutEnd = effectList.size() > 0 ? effectList.get(0).getEndTime() : cut.getTimelineEnd();

            // Makes sure the list starts with a Default effect whose Handle_Alpha_Recovery is
            // true. A new Default is inserted at index 0 when the head is something else;
            // otherwise the existing Default head gets the parameter. This changes the caller's
            // list, and the KenBurns step below reads the times of the new head.
            if (hasAlpha) {
                if (effectList.size() <= 0 || !effectList.get(0).getEffectDef().getName().equalsIgnoreCase("Default")) {
                    logDebug("compileEffectList, generate DEFAULT for rotation or AlphaRecovery");
                    app.timeline2.Effect defaultEffect = newEffectItem(segmentCutStart, segmentCutEnd);
                    BoolParam param = new BoolParam(true);
                    param.setUniformName("Handle_Alpha_Recovery");
                    defaultEffect.getEffectDef().addParameter(param);
                    effectList.add(0, defaultEffect);
                } else {
                    app.timeline2.Effect defaultEffect = effectList.get(0);
                    logDebug("compileEffectList, ask \"%s\" to handle AlphaRecovery", defaultEffect.getEffectDef().getName());
                    BoolParam param = new BoolParam(true);
                    param.setUniformName("Handle_Alpha_Recovery");
                    defaultEffect.getEffectDef().addParameter(param);
                }
            }

            Cut.RoiEffect roi = cut.getRoiEffect();
            logDebug("compileEffectList, ROI %b, ADR %b", roi != null, alphaRecovery);

            // First path: an ROI without alpha recovery. Media orientation and user rotation
            // become two separate rotation steps, with the ROI step between them.
            if (roi != null && !alphaRecovery) {
                logDebug("compileEffectList, non-ADR ROI case, orientation %d", nativeOrientationAngle);

                float orientationRotationZ_f;
                boolean isRotated;
                boolean orientationRotation;
                // The media orientation is undone by turning the other way: 90 gives 270, 270
                // gives 90, and 180 stays 180. isRotated marks the quarter turns, for which the
                // ROI step swaps width and height when it computes the media aspect.
                if (nativeOrientationAngle == 90) {
                    orientationRotationZ_f = 270.0F;
                    isRotated = true;
                    orientationRotation = true;
                } else if (nativeOrientationAngle == 180) {
                    orientationRotationZ_f = 180.0F;
                    isRotated = false;
                    orientationRotation = true;
                } else if (nativeOrientationAngle == 270) {
                    orientationRotationZ_f = 90.0F;
                    isRotated = true;
                    orientationRotation = true;
                } else {
                    orientationRotationZ_f = 0.0F;
                    isRotated = false;
                    orientationRotation = false;
                }

                // Without InstaFill the chain is: snapshot, stabilizer, orientation rotation, ROI,
                // user rotation, then the cut's effects. Any step that is not needed is left out.
                if (!cut.usesInstaFill()) {
                    // Snapshot
                    if (!skipSnapshot) {
                        logDebug("compileEffectList, create Snapshot");
                        app.timeline2.Effect snapshotEffect = cut.getTimelineEffect();
                        if (snapshotEffect != null) {
                            afterRotationRenderObject = generateSnapshotRenderObj(oesHandler, snapshotEffect);
                        }
                    }

                    GLRenderObj renderObjectRotation;
                    if (cut.isStabilized()) {
                        logDebug("compileEffectList, create Stabilization");
                        StabilizerGLFX stabilizerGLFX = cut.getStabilizer();
                        app.timeline2.Effect stabilizerEffect = new app.timeline2.Effect();
                        stabilizerEffect.setEffectDef(stabilizerGLFX);
                        stabilizerEffect.setStartTime(cut.getTimelineStart());
                        stabilizerEffect.setEndTime(cut.getTimelineEnd());
                        // The stabilizer reads OES only when no snapshot comes before it. With a
                        // null handler it takes its input from the snapshot attached below.
                        renderObjectRotation = generateStabilizerRenderObj(afterRotationRenderObject == null ? oesHandler : null, stabilizerEffect);

                        if (afterRotationRenderObject != null) {
                            addFxObj(afterRotationRenderObject, renderObjectRotation);
                        }
                    } else {
                        renderObjectRotation = afterRotationRenderObject;
                    }

                    // isRoiEnable true sends this step through the original-size mode of
                    // generateRotationRenderObj. It records the display size and does no vertex
                    // fitting, and the media-aspect flag is not read in that mode.
                    if (orientationRotation) {
                        logDebug("compileEffectList, create Rotation for orientation (%f, %f, %f)", 0.0F, 0.0F, orientationRotationZ_f);
                        GLRenderObj tmpRenderObject = generateRotationRenderObj(
                                0.0F, 0.0F, orientationRotationZ_f,
                                true, renderObjectRotation == null, oesHandler,
                                createRotationItem(segmentCutStart, segmentCutEnd), true);
                        if (renderObjectRotation != null) {
                            addFxObj(renderObjectRotation, tmpRenderObject);
                        }
                        renderObjectRotation = tmpRenderObject;
                    }

                    logDebug("compileEffectList, create ROIEffect (KenBurnsNew), for ROI %s", roi);
                    // The ROI step fits the media aspect (width and height swapped when isRotated
                    // is true) to the screen ratio. It reads OES only when no earlier step exists.
                    GLRenderObj roiRenderObject = generateROIRenderObj(cut, nativeOrientationAngle, renderObjectRotation == null,
                            oesHandler, createRoiEffect(segmentCutStart, segmentCutEnd, roi), true, isRotated);
                    if (renderObjectRotation != null) {
                        addFxObj(renderObjectRotation, roiRenderObject);
                    }

                    // User rotation uses the same reversal: 90 becomes 270. A flip (type 2) adds a
                    // 180 turn around Y and forces this step even at 0 degrees.
                    float mediaRotationZ_f;
                    boolean rotation;
                    if (rotationAngle == 90) {
                        mediaRotationZ_f = 270.0F;
                        rotation = true;
                    } else if (rotationAngle == 180) {
                        mediaRotationZ_f = 180.0F;
                        rotation = true;
                    } else if (rotationAngle == 270) {
                        mediaRotationZ_f = 90.0F;
                        rotation = true;
                    } else {
                        mediaRotationZ_f = 0.0F;
                        rotation = false;
                    }

                    float mediaRotationY_f;
                    if (rotationFlipType == 2) {
                        mediaRotationY_f = 180.0F;
                        rotation = true;
                    } else {
                        mediaRotationY_f = 0.0F;
                    }

                    if (rotation) {
                        logDebug("compileEffectList, create Rotation for mediaRotation (%f, %f, %f)", 0.0F, mediaRotationY_f, mediaRotationZ_f);
                        // This step never reads OES. With isMediaAspectRatio false its media ratio
                        // equals the screen ratio, and with isRoiEnable false it goes through
                        // vertex fitting.
                        GLRenderObj tmpRenderObject = generateRotationRenderObj(
                                0.0F, mediaRotationY_f, mediaRotationZ_f,
                                false, false, oesHandler,
                                createRotationItem(segmentCutStart, segmentCutEnd), false);
                        addFxObj(roiRenderObject, tmpRenderObject);
                        // The first general effect still gets oesHandler as its media handler, but
                        // addFxObj then clears its OES-input flag because it reads from this
                        // rotation step.
                        lastRenderObject = generateFxEffectsRenderObj(effectList, tmpRenderObject, oesHandler);
                    } else {
                        // With no user rotation and no flip, the effects follow the ROI step
                        // directly.
                        lastRenderObject = generateFxEffectsRenderObj(effectList, roiRenderObject, oesHandler);
                    }
                } else {
                    // Snapshot
                    if (!skipSnapshot) {
                        logDebug("compileEffectList, create Snapshot");
                        app.timeline2.Effect snapshotEffect = cut.getTimelineEffect();
                        if (snapshotEffect != null) {
                            afterRotationRenderObject = generateSnapshotRenderObj(oesHandler, snapshotEffect);
                        }
                    }

                    GLRenderObj renderObjectRotation;
                    if (cut.isStabilized()) {
                        logDebug("compileEffectList, create Stabilization");
                        StabilizerGLFX stabilizerGLFX = cut.getStabilizer();
                        app.timeline2.Effect stabilizerEffect = new app.timeline2.Effect();
                        stabilizerEffect.setEffectDef(stabilizerGLFX);
                        stabilizerEffect.setStartTime(cut.getTimelineStart());
                        stabilizerEffect.setEndTime(cut.getTimelineEnd());
                        renderObjectRotation = generateStabilizerRenderObj(afterRotationRenderObject == null ? oesHandler : null, stabilizerEffect);

                        if (afterRotationRenderObject != null) {
                            addFxObj(afterRotationRenderObject, renderObjectRotation);
                        }
                    } else {
                        renderObjectRotation = afterRotationRenderObject;
                    }

                    logDebug("compileEffectList, create InstaFill for orientation (%f, %f, %f)", 0.0F, 0.0F, orientationRotationZ_f);
                    // The InstaFill step is built through generateRotationRenderObj in aspect mode
                    // with the orientation turn. When its effect is named InstaFill,
                    // setAspectRatio stores sourceAspectRatio instead of scaling vertices. A null
                    // cut.getGlfxEffect() gives the default InstaFill definition.
                    GLRenderObj instaFillRenderObject = generateRotationRenderObj(
                            0.0F, 0.0F, orientationRotationZ_f,
                            true, renderObjectRotation == null, oesHandler,
                            createInstaFillItem(segmentCutStart, segmentCutEnd, cut.getGlfxEffect()), false);

                    // applyBackgroundBlur follows cut.isInstaFill(), which is a separate flag from
                    // usesInstaFill, the one that chose this branch.
                    BoolParam instaFillBlurParam = new BoolParam(cut.isInstaFill());
                    instaFillBlurParam.setUniformName("applyBackgroundBlur");
                    instaFillRenderObject.getEffect().addParameter(instaFillBlurParam);

                    GLRenderObj backgroundTexture = null;
                    CutBackground cutBackground = cut.getBackground();
                    if (cutBackground != null) {
                        // compileVideoImage stored this chain on the CutBackground. It is removed
                        // from the top-level list so that it is drawn only as this step's
                        // u_background0 input, rendered to a frame buffer.
                        backgroundTexture = cutBackground.getSource();
                        logDebug("  CutBackground %s, renderObj %s", cutBackground, backgroundTexture);

                        int index = renderObjects.indexOf(backgroundTexture);
                        if (index >= 0) {
                            renderObjects.remove(index);
                        }

                        backgroundTexture.setTextureName("u_background0");
                        backgroundTexture.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                    }

                    boolean drawBackgroundMedia = backgroundTexture != null;
                    BoolParam drawBackgroundMediaParam = new BoolParam(drawBackgroundMedia);
                    drawBackgroundMediaParam.setUniformName("drawBackgroundMedia");
                    instaFillRenderObject.getEffect().addParameter(drawBackgroundMediaParam);

                    // The background aspect comes from the originalWidth and originalHeight params
                    // that compileSimpleMedia's rotation step received through setOriginalSize.
                    // For example, 1920 and 1080 give about 1.78. If either param is missing, no
                    // backgroundAspectRatio is added.
                    if (drawBackgroundMedia) {
                        Effect backgroundEffect = backgroundTexture.getEffect();
                        IntParam originalWidthParam = (IntParam) backgroundEffect.getParameter("originalWidth");
                        IntParam originalHeightParam = (IntParam) backgroundEffect.getParameter("originalHeight");

                        if (originalWidthParam != null && originalHeightParam != null) {
                            float aspectRatio = (float) originalWidthParam.getValue() / originalHeightParam.getValue();

                            FloatParam aspectRatioParam = new FloatParam(16.0F, 0.0F, aspectRatio);
                            aspectRatioParam.setUniformName("backgroundAspectRatio");
                            instaFillRenderObject.getEffect().addParameter(aspectRatioParam);
                            logDebug("compileEffectList, config InstaFill with backgroundAspectRatio %f", aspectRatio);
                        }

                        instaFillRenderObject.addSubRenderObj(backgroundTexture);
                    }
                    logDebug("compileEffectList, config InstaFill as applyBackgroundBlur %b, drawBackgroundMedia %b",
                            cut.isInstaFill(), drawBackgroundMedia);

                    logDebug("compileEffectList, set ROIEffect to instaFill");
                    // The ROI is bound to the InstaFill effect instead of to a separate ROI step.
                    setRoiOnEffect(instaFillRenderObject.getEffect(), roi);

                    // InstaFill rotates to the user rotation after applying the effect.
                    float mediaRotationZ_f;
                    // Same mapping as the non-InstaFill path: 90 becomes 270, 270 becomes 90, and
                    // a flip adds 180 around Y. The values become postRotate uniforms on InstaFill
                    // rather than a separate rotation step.
                    if (rotationAngle == 90) {
                        mediaRotationZ_f = 270.0F;
                    } else if (rotationAngle == 180) {
                        mediaRotationZ_f = 180.0F;
                    } else if (rotationAngle == 270) {
                        mediaRotationZ_f = 90.0F;
                    } else {
                        mediaRotationZ_f = 0.0F;
                    }

                    float mediaRotationY_f;
                    if (rotationFlipType == 2) {
                        mediaRotationY_f = 180.0F;
                    } else {
                        mediaRotationY_f = 0.0F;
                    }

                    logDebug("compileEffectList, set mediaRotation (%f, %f, %f) to InstaFill", 0.0F, mediaRotationY_f, mediaRotationZ_f);
                    Effect effect = instaFillRenderObject.getEffect();
                    FloatParam rotateAngleZParam = new FloatParam(1.0F, 0.0F, mediaRotationZ_f);
                    rotateAngleZParam.setUniformName("postRotateAngleZ");
                    effect.addParameter(rotateAngleZParam);

                    FloatParam rotateAngleXParam = new FloatParam(1.0F, 0.0F, 0.0F);
                    rotateAngleXParam.setUniformName("postRotateAngleX");
                    effect.addParameter(rotateAngleXParam);

                    FloatParam rotateAngleYParam = new FloatParam(1.0F, 0.0F, mediaRotationY_f);
                    rotateAngleYParam.setUniformName("postRotateAngleY");
                    effect.addParameter(rotateAngleYParam);

                    // A snapshot or stabilizer head, if present, feeds InstaFill. Otherwise
                    // InstaFill reads OES itself, as set when it was built.
                    if (renderObjectRotation != null) {
                        addFxObj(renderObjectRotation, instaFillRenderObject);
                    }

                    // The effects follow InstaFill. The first general effect gets oesHandler as
                    // its media handler, and addFxObj then turns off its OES input.
                    lastRenderObject = generateFxEffectsRenderObj(effectList, instaFillRenderObject, oesHandler);
                }
            } else {
                // Second path: no ROI, or an ROI with alpha recovery. Orientation and user
                // rotation are combined into a single turn by angleZ.
                logDebug("compileEffectList, ADR or ROI case, angleZ %d, rotationFlipType %d", angleZ, rotationFlipType);

                float mediaRotationZ_f;
                boolean rotation;
                boolean isRotated;
                // Example: native 90 plus user 0 gives angleZ 90 and a 270 step. Native 90 plus
                // user 270 gives 0, which needs no turn unless the image is flipped.
                if (90 == angleZ) {
                    mediaRotationZ_f = 270.0F;
                    rotation = true;
                    isRotated = true;
                } else if (180 == angleZ) {
                    mediaRotationZ_f = 180.0F;
                    rotation = true;
                    isRotated = false;
                } else if (270 == angleZ) {
                    mediaRotationZ_f = 90.0F;
                    rotation = true;
                    isRotated = true;
                } else {
                    mediaRotationZ_f = 0.0F;
                    rotation = false;
                    isRotated = false;
                }

                float mediaRotationY_f;
                if (rotationFlipType == 2) {
                    mediaRotationY_f = 180.0F;
                    rotation = true;
                } else {
                    mediaRotationY_f = 0.0F;
                }

                if (!cut.usesInstaFill()) {
                    // An ROI with alpha recovery: any rotation step keeps the original size, and a
                    // separate ROI step follows it.
                    boolean adrRoi = roi != null && alphaRecovery;

                    // Snapshot
                    if (!skipSnapshot) {
                        logDebug("compileEffectList, create Snapshot");
                        app.timeline2.Effect snapshotEffect = cut.getTimelineEffect();
                        if (snapshotEffect != null) {
                            afterRotationRenderObject = generateSnapshotRenderObj(oesHandler, snapshotEffect);
                        }
                    }

                    GLRenderObj renderObjectRotation;
                    if (cut.isStabilized()) {
                        logDebug("compileEffectList, create Stabilization");
                        StabilizerGLFX stabilizerGLFX = cut.getStabilizer();
                        app.timeline2.Effect stabilizerEffect = new app.timeline2.Effect();
                        stabilizerEffect.setEffectDef(stabilizerGLFX);
                        stabilizerEffect.setStartTime(cut.getTimelineStart());
                        stabilizerEffect.setEndTime(cut.getTimelineEnd());
                        renderObjectRotation = generateStabilizerRenderObj(afterRotationRenderObject == null ? oesHandler : null, stabilizerEffect);

                        if (afterRotationRenderObject != null) {
                            addFxObj(afterRotationRenderObject, renderObjectRotation);
                        }
                    } else {
                        renderObjectRotation = afterRotationRenderObject;
                    }

                    // Without an ROI a rotation step is always made, even at zero angles, and with
                    // isRoiEnable false it is the step that fits the media aspect to the screen.
                    // With the ROI it is made only for a real turn or flip, and it leaves the
                    // fitting to the ROI step.
                    if (rotation || !adrRoi) {
                        logDebug("compileEffectList, create Rotation for mediaRotation (%f, %f, %f)", 0.0F, mediaRotationY_f, mediaRotationZ_f);

                        GLRenderObj tmpRenderObject = generateRotationRenderObj(
                                0.0F, mediaRotationY_f, mediaRotationZ_f,
                                true, renderObjectRotation == null, oesHandler,
                                createRotationItem(segmentCutStart, segmentCutEnd), adrRoi);
                        if (renderObjectRotation != null) {
                            addFxObj(renderObjectRotation, tmpRenderObject);
                        }
                        renderObjectRotation = tmpRenderObject;
                    }

                    if (adrRoi) {
                        logDebug("compileEffectList, create ROIEffect (KenBurnsNew)");

                        // The ROI step reads OES only when no snapshot, stabilizer or rotation
                        // step comes before it. Here isRotated follows angleZ, not the media
                        // orientation alone.
                        GLRenderObj tmpRenderObject = generateROIRenderObj(cut, nativeOrientationAngle, renderObjectRotation == null,
                                oesHandler, createRoiEffect(segmentCutStart, segmentCutEnd, roi), true, isRotated);

                        if (renderObjectRotation != null) {
                            addFxObj(renderObjectRotation, tmpRenderObject);
                        }

                        // With a null handler, nothing after the ROI step reads OES.
                        lastRenderObject = generateFxEffectsRenderObj(effectList, tmpRenderObject, null);
                    } else {
                        // In this branch renderObjectRotation is never null, because the condition
                        // above always builds the rotation step when adrRoi is false. So the
                        // effects get no handler.
                        lastRenderObject = generateFxEffectsRenderObj(effectList, renderObjectRotation, renderObjectRotation == null ? oesHandler : null);
                    }
                } else {
                    // Snapshot
                    if (!skipSnapshot) {
                        logDebug("compileEffectList, create Snapshot");
                        app.timeline2.Effect snapshotEffect = cut.getTimelineEffect();
                        if (snapshotEffect != null) {
                            afterRotationRenderObject = generateSnapshotRenderObj(oesHandler, snapshotEffect);
                        }
                    }

                    GLRenderObj renderObjectRotation;
                    if (cut.isStabilized()) {
                        logDebug("compileEffectList, create Stabilization");
                        StabilizerGLFX stabilizerGLFX = cut.getStabilizer();
                        app.timeline2.Effect stabilizerEffect = new app.timeline2.Effect();
                        stabilizerEffect.setEffectDef(stabilizerGLFX);
                        stabilizerEffect.setStartTime(cut.getTimelineStart());
                        stabilizerEffect.setEndTime(cut.getTimelineEnd());
                        renderObjectRotation = generateStabilizerRenderObj(afterRotationRenderObject == null ? oesHandler : null, stabilizerEffect);

                        if (afterRotationRenderObject != null) {
                            addFxObj(afterRotationRenderObject, renderObjectRotation);
                        }
                    } else {
                        renderObjectRotation = afterRotationRenderObject;
                    }

                    // InstaFill with the combined turn of orientation and user rotation, applied
                    // through its rotate uniforms rather than postRotate ones.
                    logDebug("compileEffectList, create instaFill for mediaRotation (%f, %f, %f)", 0.0F, mediaRotationY_f, mediaRotationZ_f);
                    GLRenderObj instaFillRenderObject = generateRotationRenderObj(
                            0.0F, mediaRotationY_f, mediaRotationZ_f,
                            true, renderObjectRotation == null, oesHandler,
                            createInstaFillItem(segmentCutStart, segmentCutEnd, cut.getGlfxEffect()), false);

                    BoolParam instaFillBlurParam = new BoolParam(cut.isInstaFill());
                    instaFillBlurParam.setUniformName("applyBackgroundBlur");
                    instaFillRenderObject.getEffect().addParameter(instaFillBlurParam);

                    GLRenderObj backgroundTexture = null;
                    CutBackground cutBackground = cut.getBackground();
                    if (cutBackground != null) {
                        backgroundTexture = cutBackground.getSource();
                        int index = renderObjects.indexOf(backgroundTexture);
                        if (index >= 0) {
                            renderObjects.remove(index);
                        }

                        backgroundTexture.setTextureName("u_background0");
                        backgroundTexture.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                    }

                    boolean drawBackgroundMedia = backgroundTexture != null;
                    BoolParam drawBackgroundMediaParam = new BoolParam(drawBackgroundMedia);
                    drawBackgroundMediaParam.setUniformName("drawBackgroundMedia");
                    instaFillRenderObject.getEffect().addParameter(drawBackgroundMediaParam);

                    if (drawBackgroundMedia) {
                        Effect backgroundEffect = backgroundTexture.getEffect();
                        IntParam originalWidthParam = (IntParam) backgroundEffect.getParameter("originalWidth");
                        IntParam originalHeightParam = (IntParam) backgroundEffect.getParameter("originalHeight");

                        if (originalWidthParam != null && originalHeightParam != null) {
                            float aspectRatio = (float) originalWidthParam.getValue() / originalHeightParam.getValue();

                            FloatParam aspectRatioParam = new FloatParam(16.0F, 0.0F, aspectRatio);
                            aspectRatioParam.setUniformName("backgroundAspectRatio");
                            instaFillRenderObject.getEffect().addParameter(aspectRatioParam);
                            logDebug("compileEffectList, config InstaFill with backgroundAspectRatio %f", aspectRatio);
                        }

                        instaFillRenderObject.addSubRenderObj(backgroundTexture);
                    }
                    logDebug("compileEffectList, config InstaFill as applyBackgroundBlur %b, drawBackgroundMedia %b",
                            cut.isInstaFill(), drawBackgroundMedia);

                    // In this path the ROI is either absent or paired with alpha recovery, so
                    // exactly one branch runs: either the ROI is bound, or the ROI parameter is
                    // reset to the full frame.
                    if (roi != null && alphaRecovery) {
                        logDebug("compileEffectList, set ROIEffect to instaFill");
                        setRoiOnEffect(instaFillRenderObject.getEffect(), roi);
                    } else if (roi == null) {
                        logDebug("compileEffectList, clear ROIEffect of instaFill");
                        setRoiParameter(instaFillRenderObject.getEffect());
                    }

                    if (renderObjectRotation != null) {
                        addFxObj(renderObjectRotation, instaFillRenderObject);
                    }

                    lastRenderObject = generateFxEffectsRenderObj(effectList, instaFillRenderObject, oesHandler);
                }
            }

            // A frozen cut without an ROI gets a KenBurns step after all of its effects, and that
            // step is returned instead of the last effect. It spans the first effect's times and
            // uses finalRotationCase and the cut's lock flag.
            if (roi == null && cut.isFrozen()) {
                logDebug("compileEffectList, create original KenBurns effect");
                app.timeline2.Effect kenBurnsEffect = createKenBurnsEffect(effectList.get(0).getStartTime(), effectList.get(0).getEndTime(), finalRotationCase, cut.isLocked());
                // It is built with oesHandler as its media handler, and addFxObj then makes it
                // read the chain output instead of OES.
                GLRenderObj tmpRenderObject = generateKenBurnsRenderObj(media, oesHandler, kenBurnsEffect);
                addFxObj(lastRenderObject, tmpRenderObject);

                logDebug("compileEffectList, return KenBurnsRenderObj %s", tmpRenderObject);
                return tmpRenderObject;
            }

            logDebug("compileEffectList, return last RenderObj %s", lastRenderObject);
            return lastRenderObject;
        }

        /**
         * Builds a motion graphics object for the cut, with the chains of the cut's child segments
         * as its background inputs.
         */
        public final void compileMotionGraphics(SegmentCut segmentCut) {
            logDebug("compileMotionGraphics %s", segmentCut);

            Cut cut = segmentCut.getCut();
            long segmentCutStart = cut.getTimelineStart();
            long segmentCutEnd = cut.getTimelineEnd();
            MotionGraphicsMedia motionGraphicsMedia = (MotionGraphicsMedia) cut.getMedia();

            logDebug("compileMotionGraphics, startTime=%d, endTime=%d", segmentCutStart, segmentCutEnd);

            ArrayList<GLRenderObj> childList = new ArrayList<>();
            // All child chains leave renderObjects except the earliest, whose slot the new object
            // takes. If no child is found, the object is appended instead.
            int lastGlfxRoIndex = parseBackground(segmentCut, childList);

            RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.MOTION_GRAPHICS,
                    creator, segmentCutStart, segmentCutEnd).setMotionMedia(motionGraphicsMedia).setRenderObjects(childList);
            RenderObjectBuilder motionGraphicsBuilder = builder.build();
            GLRenderObj motionGraphicsRenderObj = motionGraphicsBuilder.getRenderObject();

            if (motionGraphicsRenderObj != null) {
                if (-1 != lastGlfxRoIndex)
                    renderObjects.set(lastGlfxRoIndex, motionGraphicsRenderObj);
                else
                    renderObjects.add(motionGraphicsRenderObj);
                // Recorded so that a later combining segment can find this cut.
                segmentRenderObjects.put(segmentCut, motionGraphicsRenderObj);
            }
            logDebug("compileMotionGraphics %s, done", segmentCut);
        }

        /**
         * Builds the render object chain for a PIP Cut, ending with its blending effect.
         *
         * @return the render object of the blending effect
         */
        public final GLRenderObj compilePInPEffectList(Cut cut, app.timeline2.Effect blendingEffect, List<app.timeline2.Effect> effectList, SurfaceTextureHandler oesHandler, boolean hasAlpha) {

            // Builds the chain for a picture-in-picture cut and returns the blending effect's
            // object, which is always its last step. Before it come the snapshot and stabilizer
            // head and then either the effect list, whose first effect applies the combined turn,
            // or nothing. Orientation and user rotation are combined as in the second path of
            // compileEffectList.
            logDebug("compilePInPEffectList, for Cut %s, blending effect %s, effect count %d, AlphaRecovery %b", cut, blendingEffect, effectList.size(), hasAlpha);

            GLRenderObj afterStabilizerRenderObject = null;
            GLRenderObj lastRenderObject;
            GLRenderObj renderObjectFx;

            Media media = cut.getMedia();
            Cut.UserRotation userRotation = cut.getRotation();
            Media.Orientation nativeOrientation = media.getOrientation();
            int rotationFlipType = userRotation.getFlipType();
            // Flip type 2 mirrors the user angle first, so 90 becomes 270.
            int rotationAngle = rotationFlipType == 2 ? (360 - userRotation.getDegree()) % 360 : userRotation.getDegree();
            int nativeOrientationAngle;
            switch (nativeOrientation) {
                case ORIENTATION_90:
                    nativeOrientationAngle = 90;
                    break;
                case ORIENTATION_180:
                    nativeOrientationAngle = 180;
                    break;
                case ORIENTATION_270:
                    nativeOrientationAngle = 270;
                    break;
                default:
                    nativeOrientationAngle = 0;
                    break;
            }

            int angleZ = (rotationAngle + nativeOrientationAngle) % 360;
            float mediaRotationZ_f;
            if (90 == angleZ) {
                mediaRotationZ_f = 270.0F;
            } else if (180 == angleZ) {
                mediaRotationZ_f = 180.0F;
            } else if (270 == angleZ) {
                mediaRotationZ_f = 90.0F;
            } else {
                mediaRotationZ_f = 0.0F;
            }

            float mediaRotationY_f;
            if (rotationFlipType == 2) {
                mediaRotationY_f = 180.0F;
            } else {
                mediaRotationY_f = 0.0F;
            }

            // Snapshot
            if (!skipSnapshot) {
                logDebug("compilePInPEffectList, create Snapshot");
                app.timeline2.Effect snapshotEffect = cut.getTimelineEffect();
                if (snapshotEffect != null) {
                    afterStabilizerRenderObject = generateSnapshotRenderObj(oesHandler, snapshotEffect);
                }
            }

            if (cut.isStabilized()) {
                logDebug("compilePInPEffectList, create Stabilization");
                StabilizerGLFX stabilizerGLFX = cut.getStabilizer();
                app.timeline2.Effect stabilizerEffect = new app.timeline2.Effect();
                stabilizerEffect.setEffectDef(stabilizerGLFX);
                stabilizerEffect.setStartTime(cut.getTimelineStart());
                stabilizerEffect.setEndTime(cut.getTimelineEnd());
                // The stabilizer reads OES only when no snapshot comes before it. lastRenderObject
                // stays null when neither step exists.
                lastRenderObject = generateStabilizerRenderObj(afterStabilizerRenderObject == null ? oesHandler : null, stabilizerEffect);

                if (afterStabilizerRenderObject != null) {
                    addFxObj(afterStabilizerRenderObject, lastRenderObject);
                }
            } else {
                lastRenderObject = afterStabilizerRenderObject;
            }

            // Needs a non-empty list, which collectEffects guarantees by adding a Default item.
            boolean isDefaultEffect = effectList.get(0).getEffectDef().getName().equalsIgnoreCase("Default");
            // True for a list holding only a Default item, such as the one collectEffects adds for
            // a cut with no effects.
            boolean skipAlphaRecoverySet = (effectList.size() == 1) && isDefaultEffect;

            // Parsed as (non-empty and not only Default) or hasAlpha, so a lone Default still
            // takes this branch when alpha recovery is needed.
            if (effectList.size() > 0 && !skipAlphaRecoverySet || hasAlpha) {
                logDebug("compilePInPEffectList, generatePInPRenderObj with other effects");

                // Here the blending object neither turns nor reads OES; the effect chain built
                // below does both.
                renderObjectFx = generatePInPRenderObj(
                        0.0F, 0.0F, 0.0F,
                        0, oesHandler,
                        blendingEffect, false);

                // Media aspect after the turn: a 1920 x 1080 display turned by 90 or 270 gives
                // 1080 / 1920 = 0.5625, and any other angle gives 1920 / 1080.
                float displayLength;
                int displayBase;
                if (0.0F != mediaRotationZ_f && 180.0F != mediaRotationZ_f) {
                    displayLength = oesHandler.getDisplayHeight();
                    displayBase = oesHandler.getDisplayWidth();
                } else {
                    displayLength = oesHandler.getDisplayWidth();
                    displayBase = oesHandler.getDisplayHeight();
                }
                float mediaAspectRatio = displayLength / displayBase;

                // When rotation or alpha is needed, a Default effect ends up at the head of the
                // list. It receives the rotation in generateFxEffectsRenderObj, and
                // Handle_Alpha_Recovery is set true on it in both cases.
                if (mediaRotationY_f != 0.0F || mediaRotationZ_f != 0.0F || hasAlpha) {
                    if (!isDefaultEffect) {
                        logDebug("compilePInPEffectList, generate DEFAULT for rotation (%f, %f, %f) or AlphaRecovery (%b)",
                                0.0F, mediaRotationY_f, mediaRotationZ_f, hasAlpha);
                        app.timeline2.Effect defaultEffect = newEffectItem(effectList.get(0).getStartTime(), effectList.get(0).getEndTime());
                        BoolParam alphaRecoveryParam = new BoolParam(true);
                        alphaRecoveryParam.setUniformName("Handle_Alpha_Recovery");
                        defaultEffect.getEffectDef().addParameter(alphaRecoveryParam);
                        effectList.add(0, defaultEffect);
                    } else {
                        app.timeline2.Effect defaultEffect = effectList.get(0);
                        logDebug("compilePInPEffectList, ask \"%s\" to handle AlphaRecovery", defaultEffect.getEffectDef().getName());
                        BoolParam alphaRecoveryParam = new BoolParam(true);
                        alphaRecoveryParam.setUniformName("Handle_Alpha_Recovery");
                        defaultEffect.getEffectDef().addParameter(alphaRecoveryParam);
                    }
                }

                // The first effect applies the turn. It gets the OES handler only when no snapshot
                // or stabilizer comes first. The turned media aspect is offered to each effect as
                // targetAspectRatio, which only effects lacking that parameter take.
                GLRenderObj tmpRenderObject = generateFxEffectsRenderObj(effectList, 0.0F, mediaRotationY_f, mediaRotationZ_f, mediaAspectRatio, oesHandler, lastRenderObject);
                // The end of the effect chain becomes the input of the blending object.
                addFxObj(tmpRenderObject, renderObjectFx);
            } else {
                logDebug("compilePInPEffectList, generatePInPRenderObj without effect (effectList count %d, onlyDefault %b)",
                        effectList.size(), skipAlphaRecoverySet);

                // With no effects to run, the blending object itself applies the turn and the
                // media orientation, and it reads OES when nothing comes before it.
                renderObjectFx = generatePInPRenderObj(
                        0.0F, mediaRotationY_f, mediaRotationZ_f,
                        nativeOrientationAngle, oesHandler,
                        blendingEffect, lastRenderObject == null);

                if (lastRenderObject != null) {
                    addFxObj(lastRenderObject, renderObjectFx);
                }
            }

            logDebug("compilePInPEffectList, return RenderObj %s", renderObjectFx);

            return renderObjectFx;
        }

        /**
         * Works like compileMotionGraphics, but the renderer comes from the particle media's
         * effect and the child chains become u_background inputs.
         */
        public final void compileParticle(SegmentCut segmentCut) {
            logDebug("compileParticle %s", segmentCut);

            Cut cut = segmentCut.getCut();
            long segmentCutStart = cut.getTimelineStart();
            long segmentCutEnd = cut.getTimelineEnd();
            ParticleMedia particleMedia = (ParticleMedia) cut.getMedia();

            logDebug("compileParticle, startTime=%d, endTime=%d", segmentCutStart, segmentCutEnd);

            ArrayList<GLRenderObj> childList = new ArrayList<>();
            int lastGlfxRoIndex = parseBackground(segmentCut, childList);

            RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.PARTICLE,
                    creator, segmentCutStart, segmentCutEnd).setParticleMedia(particleMedia).setRenderObjects(childList);
            RenderObjectBuilder particleBuilder = builder.build();
            GLRenderObj particleRenderObject = particleBuilder.getRenderObject();

            if (particleRenderObject != null) {
                if (-1 != lastGlfxRoIndex)
                    renderObjects.set(lastGlfxRoIndex, particleRenderObject);
                else
                    renderObjects.add(particleRenderObject);
                segmentRenderObjects.put(segmentCut, particleRenderObject);
            }
            logDebug("compileParticle %s, done", segmentCut);
        }

        /**
         * Combines the children of a blending segment into one blending object placed in the slot
         * of the earliest child. With no effect, nothing is done and the children stay in
         * renderObjects.
         */
        public final void compileSegmentBlending(SegmentBlending segmentBlending, long startTime, long endTime) {
            Effect effect = segmentBlending.getEffect();
            logDebug("compileSegmentBlending %s, glfx %s", segmentBlending, effect == null ? "null" : effect.getName());
            if (effect == null) {
                logDebug("compileSegmentBlending: null glfx in segmentBlending");
                return;
            }

            ArrayList<GLRenderObj> childList = new ArrayList<>();
            int lastBlendingRoIndex = parseBlending(segmentBlending, childList);

            RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.BLENDING,
                    creator, startTime, endTime).setEffect(effect).setRenderObjects(childList);
            RenderObjectBuilder blendingBuilder = builder.build();
            GLRenderObj blendingRenderObject = blendingBuilder.getRenderObject();

            // If no child was found, the new object is dropped and nothing was removed. The
            // segment then has no map entry, so a later parent skips it.
            if (blendingRenderObject != null && lastBlendingRoIndex != -1) {
                renderObjects.set(lastBlendingRoIndex, blendingRenderObject);
                segmentRenderObjects.put(segmentBlending, blendingRenderObject);
            } else {
                logWarning("compileSegmentBlending: null BlendingRO");
            }

            logDebug("compileSegmentBlending %s, done", segmentBlending);
        }

        /**
         * Picks the compile route by media type. VideoMedia, ImageMedia, ColorPatternMedia and
         * DrawableMedia share one path. Any other type, including null media, produces nothing.
         */
        public final void compileSegmentCut(SegmentCut segmentCut) {
            Media media = segmentCut.getCut().getMedia();
            if (media instanceof MediaTitle) {
                compileTitle(segmentCut);
            } else if (media instanceof VideoMedia || media instanceof ImageMedia || media instanceof ColorPatternMedia || media instanceof DrawableMedia) {
                // video and image is same
                compileVideoImage(segmentCut);
            } else if (media instanceof ParticleMedia) {
                compileParticle(segmentCut);
            } else if (media instanceof MotionGraphicsMedia) {
                compileMotionGraphics(segmentCut);
            } else {
                logWarning("compileSegmentCut: Invalid media type (%s)!", media);
            }
        }

        /**
         * Same as compileSegmentBlending for a layer effect. It uses the segment's glfx effect and
         * the LAYER_EFFECT type, so the children become u_texture0, u_texture1 and so on of one
         * object.
         */
        public final void compileSegmentLayerEffect(SegmentLayerEffect segmentLayerEffect, long startTime, long endTime) {
            Effect effect = segmentLayerEffect.getGlfxEffect();
            logDebug("compileSegmentLayerEffect %s, glfx %s", segmentLayerEffect, effect == null ? "null" : effect.getName());
            if (effect == null) {
                logDebug("compileSegmentLayerEffect: null glfx in segmentBlending");
                return;
            }

            ArrayList<GLRenderObj> childList = new ArrayList<>();
            int lastLayerEffectIndex = parseLayerEffect(segmentLayerEffect, childList);

            RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.LAYER_EFFECT,
                    creator, startTime, endTime).setEffect(effect).setRenderObjects(childList);
            RenderObjectBuilder layerEffectBuilder = builder.build();
            GLRenderObj layerEffectRenderObject = layerEffectBuilder.getRenderObject();

            if (layerEffectRenderObject != null && lastLayerEffectIndex != -1) {
                renderObjects.set(lastLayerEffectIndex, layerEffectRenderObject);
                segmentRenderObjects.put(segmentLayerEffect, layerEffectRenderObject);
            } else {
                logWarning("compileSegmentLayerEffect: null EffectRO (obj %s, index %s)", layerEffectRenderObject, lastLayerEffectIndex);
            }

            logDebug("compileSegmentLayerEffect %s, done", segmentLayerEffect);
        }

        /**
         * Same as compileSegmentBlending for a transition. The child chains are merged into one
         * transition object spanning the parent Segment2's times.
         */
        public final void compileSegmentTransition(SegmentTransition transition, long segmentLayerStartTime, long segmentLayerEndTime) {
            logDebug("compileSegmentTransition %s", transition);
            Effect effect = transition.getGlfxEffect();
            if (effect == null) {
                logWarning("compileSegmentTransition: null glfx in segmentTransition");
                return;
            }

            ArrayList<GLRenderObj> childList = new ArrayList<>();
            int lastTransitionRoIndex = parseTransitionCuts(transition, childList);

            RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.TRANSITION,
                    creator, segmentLayerStartTime, segmentLayerEndTime).setEffect(effect).setRenderObjects(childList);
            RenderObjectBuilder transBuilder = builder.build();
            GLRenderObj transRenderObject = transBuilder.getRenderObject();

            if (transRenderObject != null && lastTransitionRoIndex != -1) {
                renderObjects.set(lastTransitionRoIndex, transRenderObject);
                segmentRenderObjects.put(transition, transRenderObject);
            } else {
                logWarning("compileSegmentTransition: null TransitionRO");
            }
            logDebug("compileSegmentTransition %s, done", transition);
        }

        /**
         * Builds a single rotation step that undoes only the media's own orientation, ignoring
         * user rotation, ROI and effects. It is used for background and mask texture cuts. The
         * effect list is empty, so generateFxEffectsRenderObj returns the rotation step itself.
         */
        public final GLRenderObj compileSimpleMedia(Cut cut, SurfaceTextureHandler oesHandler) {
            logDebug("compileSimpleMedia, for Cut %s", cut);
            ArrayList<app.timeline2.Effect> effectList = new ArrayList<>();
            Media.Orientation nativeOrientation = cut.getMedia().getOrientation();
            int nativeOrientationAngle;
            switch (nativeOrientation) {
                case ORIENTATION_90:
                    nativeOrientationAngle = 90;
                    break;
                case ORIENTATION_180:
                    nativeOrientationAngle = 180;
                    break;
                case ORIENTATION_270:
                    nativeOrientationAngle = 270;
                    break;
                default:
                    nativeOrientationAngle = 0;
                    break;
            }
            // The angle is at most 270, so % 360 leaves it unchanged.
            int angleZ = nativeOrientationAngle % 360;
            long segmentCutStart = cut.getTimelineStart();
            long segmentCutEnd = cut.getTimelineEnd();

            logDebug("compileSimpleMedia, no-ROI or ADR case");
            float mediaRotationZ_f;
            if (angleZ == 90) {
                mediaRotationZ_f = 270.0F;
            } else if (angleZ == 180) {
                mediaRotationZ_f = 180.0F;
            } else if (angleZ == 270) {
                mediaRotationZ_f = 90.0F;
            } else {
                mediaRotationZ_f = 0.0F;
            }

            logDebug("compileSimpleMedia, create Rotation for mediaRotation (%f, %f, %f)", 0.0F, 0.0F, mediaRotationZ_f);
            // The rotation step reads OES and is registered as both a target and a listener of the
            // handler. It records the display size as originalWidth and originalHeight, which
            // InstaFill later reads to get the background aspect.
            GLRenderObj lastRenderObject = generateFxEffectsRenderObj(effectList,
                    generateRotationRenderObj(0.0F, 0.0F, mediaRotationZ_f, true, true, oesHandler,
                            createRotationItem(segmentCutStart, segmentCutEnd), true),
                    oesHandler);
            logDebug("compileSimpleMedia, return last RenderObj %s", lastRenderObject);
            return lastRenderObject;
        }

        /**
         * Builds the title object, optionally on a background texture and optionally with a mask.
         * It takes the slot of its earliest child chain, or goes to the end of the list.
         */
        public final void compileTitle(SegmentCut segmentCut) {
            logDebug("compileTitle %s", segmentCut);

            TitleCut titleCut = (TitleCut) segmentCut.getCut();

            long segmentCutStart = titleCut.getTimelineStart();
            long segmentCutEnd = titleCut.getTimelineEnd();
            MediaTitle titleMedia = (MediaTitle) titleCut.getMedia();
            // Paths are prepared for the current view size before any builder reads the title.
            titleMedia.preparePath(viewWidth, viewHeight);

            logDebug("compileTitle, startTime=%d, endTime=%d", segmentCutStart, segmentCutEnd);

            ArrayList<GLRenderObj> childList = new ArrayList<>();
            int lastGlfxRoIndex = parseBackground(segmentCut, childList);

            Effect titleEffect = titleMedia.getTitleData().getSourceEffect();
            ParamTexture backgroundTexture;
            GLRenderObj titleRenderObj;
            // With a BackgroundTexture parameter, the top object is a Default texture object that
            // holds the child backgrounds, and the title object is its child. Without one, the
            // title object holds the backgrounds itself.
            if (titleEffect != null && (backgroundTexture = (ParamTexture) titleEffect.getParameter("BackgroundTexture")) != null) {
                logDebug("compileTitle, with BackgroundTexture");
                RenderObjectBuilder.Builder defaultEffectBuilder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.TEXTURE,
                        creator, segmentCutStart, segmentCutEnd)
                        .setTexture(backgroundTexture).setRenderObjects(childList);
                titleRenderObj = defaultEffectBuilder.build().getRenderObject();

                RenderObjectBuilder.Builder titleBuilder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.TITLE,
                        creator, segmentCutStart, segmentCutEnd)
                        .setTitle(titleMedia);
                // The title is added with addChildRenderObj, the same way particles are, rather
                // than as a frame-buffer input.
                titleRenderObj.addChildRenderObj(titleBuilder.build().getRenderObject());
            } else {
                logDebug("compileTitle, without BackgroundTexture");
                RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.TITLE,
                        creator, segmentCutStart, segmentCutEnd)
                        .setTitle(titleMedia).setRenderObjects(childList);
                titleRenderObj = builder.build().getRenderObject();
            }

            app.timeline2.Effect titleMaskEffect = titleCut.getMask();
            // Titles with an effect name handle the mask in their own renderer.
            if (titleMaskEffect != null && titleMedia.getTitleData().getEffectName() == null) {
                // The mask effect is told to output only the mask, and its object is fed to the
                // title object as u_textureMask.
                Effect maskGLFX = titleMaskEffect.getEffectDef();
                BoolParam param = new BoolParam(true);
                param.setUniformName("genMaskOnly");
                maskGLFX.addParameter(param);

                RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_GENERAL,
                        creator, titleMaskEffect.getStartTime(), titleMaskEffect.getEndTime())
                        .setEffect(titleMaskEffect.getEffectDef());
                GLRenderObj maskRenderObject = builder.build().getRenderObject();
                maskRenderObject.setTextureName("u_textureMask");
                logDebug("compileTitle %s, create Effect %s", segmentCut, maskRenderObject);

                // applyMask goes on the effect of titleRenderObj, which is the Default texture
                // object when a BackgroundTexture exists.
                Effect titleEffectDef = titleRenderObj.getEffect();
                BoolParam applyMaskParam = new BoolParam(true);
                applyMaskParam.setUniformName("applyMask");
                titleEffectDef.addParameter(applyMaskParam);

                addFxObj(maskRenderObject, titleRenderObj);
            }

            // Takes the slot of the earliest background chain, which the title now holds as a
            // u_background input, or goes to the end when the cut has none.
            if (titleRenderObj != null) {
                if (-1 != lastGlfxRoIndex)
                    renderObjects.set(lastGlfxRoIndex, titleRenderObj);
                else
                    renderObjects.add(titleRenderObj);
                segmentRenderObjects.put(segmentCut, titleRenderObj);
            }
            logDebug("compileTitle %s, done", segmentCut);
        }

        /**
         * Compiles a video, image, color pattern or drawable cut into one chain, chosen by the
         * cut's class, and appends the chain's top object to renderObjects.
         */
        public final void compileVideoImage(SegmentCut segmentCut) {
            logDebug("compileVideoImage %s", segmentCut);
            List<app.timeline2.Effect> effectList = new ArrayList<>();
            Cut cut = segmentCut.getCut();

            boolean hasAlpha;
            ImageMedia imageMedia;
            // Alpha recovery follows ImageMedia.isLooping(). Other media never ask for it.
            if (cut.getMedia() instanceof ImageMedia && (imageMedia = (ImageMedia) cut.getMedia()) != null) {
                hasAlpha = imageMedia.isLooping();
                logDebug("compileVideoImage, hasAlpha %b", hasAlpha);
            } else {
                hasAlpha = false;
            }

            // Without an OES handler nothing can be drawn. If the media file exists this throws
            // NullPointerException; if it is missing, the cut is silently left out.
            SurfaceTextureHandler oesHandler = factory.getOesHandler(cut);
            if (oesHandler == null) {
                String path = cut.getMedia().getPath();
                if (new File(path).exists()) {
                    throw new NullPointerException("BUG! No OESHandler for " + cut);
                }
                // The media file no longer exists.
                return;
            }

            // The list is rebuilt here by collectEffects, so it is never empty from this point on.
            effectList = collectEffects(segmentCut, factory);

            GLRenderObj lastGlfxRenderObject;
            List<app.timeline2.Effect> pinpEffectList = new ArrayList<>();
            // PipCut is checked first, then background and mask texture cuts, which get only the
            // orientation step. Any other cut gets the full chain.
            if (cut instanceof PipCut) {
                lastGlfxRenderObject = compilePInPEffectList(cut, ((PipCut) cut).getBlendingEffect(), effectList, oesHandler, hasAlpha);
            } else if (cut instanceof CutBackground) {
                lastGlfxRenderObject = compileSimpleMedia(cut, oesHandler);
                // pip background renderObject
                CutBackground cutBackground = (CutBackground) cut;
                // The background chain is stored on the cut so that InstaFill can take it out of
                // renderObjects and use it as its background input.
                cutBackground.setSource(lastGlfxRenderObject);

                logDebug("updateSegmentRendererObjList: create RO %s for CutBackground %s", lastGlfxRenderObject, cutBackground);
            } else if (cut instanceof CutMaskTexture) {
                lastGlfxRenderObject = compileSimpleMedia(cut, oesHandler);
                // Mask Texture Cut
                CutMaskTexture maskCut = (CutMaskTexture) cut;
                // Stored for MaskFx effects, which remove it from renderObjects and use it as
                // u_textureImage.
                maskCut.setMaskSource(lastGlfxRenderObject);

                logDebug("updateSegmentRendererObjList: create RO %s for CutMaskTexture %s", lastGlfxRenderObject, maskCut);
            } else {
                lastGlfxRenderObject = compileEffectList(cut, effectList, oesHandler, hasAlpha);
            }

            if (lastGlfxRenderObject != null) {
                // Background and mask chains are appended here too. They stay in the top-level
                // list only if no InstaFill or MaskFx step removes them later.
                renderObjects.add(lastGlfxRenderObject);

                segmentRenderObjects.put(segmentCut, lastGlfxRenderObject);

                logDebug("updateSegmentRendererObjList: addRO %s", lastGlfxRenderObject.getEffect().getName());
            }
            logDebug("compileVideoImage %s, done", segmentCut);
        }

        /**
         * Builds one object per effect and links them in list order, starting from
         * firstRenderObject, or from OES when that is null. Only the first effect applies the
         * turn, and every effect is registered as a handler target. Returns the last object linked
         * into the chain, or null for an empty list.
         */
        public final GLRenderObj generateFxEffectsRenderObj(List<app.timeline2.Effect> effectList,
                                                             float mediaRotationX_f, float mediaRotationY_f, float mediaRotationZ_f,
                                                             float targetAspectRatio,
                                                             SurfaceTextureHandler oesHandler,
                                                             GLRenderObj firstRenderObject) {
            logDebug("generateFxEffectsRenderObj(S)");
            boolean useOesShader = firstRenderObject == null;
            // Boxed Boolean, unboxed at the check further down.
            Boolean needRotation = Boolean.FALSE;
            // When all three angles are zero, no turn is applied. Any nonzero angle makes the
            // first effect the one that turns.
            if (mediaRotationX_f == 0.0F && mediaRotationY_f == 0.0F && mediaRotationZ_f == 0.0F) {
                mediaRotationX_f = 0.0F;
                mediaRotationY_f = 0.0F;
                mediaRotationZ_f = 0.0F;
            } else {
                needRotation = Boolean.TRUE;
            }
            int displayWidth = oesHandler.getDisplayWidth();
            int displayHeight = oesHandler.getDisplayHeight();
            boolean sizeSwapped = false;
            GLRenderObj lastRenderObject = null;
            for (app.timeline2.Effect effect : effectList) {
                // 1. create renderer Object
                boolean isParticle = isParticleSnow(effect.getEffectDef());
                RenderObjectBuilder.Builder builder;
                boolean isMask;
                if (isParticle) {
                    // setOriginalSize and setTargetAspectRatio read the effect, so setEffect comes
                    // first in both builder chains.
                    builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_PARTICLE, creator, effect.getStartTime(), effect.getEndTime())
                            .setEffect(effect.getEffectDef())
                            .setRotation(mediaRotationX_f, mediaRotationY_f, mediaRotationZ_f)
                            .setOriginalSize(displayWidth, displayHeight)
                            .setTargetAspectRatio(targetAspectRatio);
                    isMask = false;
                } else {
                    // MaskFx items must be EffectMask instances, because they are cast below.
                    isMask = effect.getEffectDef().getName().equalsIgnoreCase("MaskFx");
                    builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_GENERAL, creator, effect.getStartTime(), effect.getEndTime())
                            .setEffect(effect.getEffectDef())
                            .setRotation(mediaRotationX_f, mediaRotationY_f, mediaRotationZ_f)
                            .setTargetAspectRatio(targetAspectRatio)
                            .setOriginalSize(displayWidth, displayHeight);
                }
                // Only the first effect reads OES, using the handler's crop rect.
                if (useOesShader) {
                    builder = builder.setOesHandler(oesHandler).setTextureCrop(oesHandler.getCropRect());
                }

                GLRenderObj effectRenderObject = builder.build().getRenderObject();
                // 1.1 load texture & add target & config param
                if (isMask) {
                    logDebug("generateFxEffectsRenderObj(S), find mask");
                    // The mask texture cut's chain is removed from the top-level list and drawn
                    // only as this effect's u_textureImage input.
                    CutMaskTexture maskTextureCut = ((EffectMask) effect).getMaskShape();
                    GLRenderObj maskTextureEffectRobj = null;
                    if (maskTextureCut != null) {
                        maskTextureEffectRobj = maskTextureCut.getMaskSource();
                        logDebug("  CutMaskTexture %s, renderObj %s", maskTextureCut, maskTextureEffectRobj);

                        int index = renderObjects.indexOf(maskTextureEffectRobj);
                        if (index >= 0) {
                            renderObjects.remove(index);
                        }

                        maskTextureEffectRobj.setTextureName("u_textureImage");
                        maskTextureEffectRobj.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                    }
                    if (maskTextureEffectRobj != null) {
                        effectRenderObject.addSubRenderObj(maskTextureEffectRobj);
                        logDebug("generateFxEffectsRenderObj(S), add maskTextureObj %s to Effect %s", maskTextureEffectRobj, effectRenderObject);
                    }
                }
                logDebug("generateFxEffectsRenderObj(S), create %s %s", isParticle ? "ParticleEffect" : "Effect", effectRenderObject);

                if (useOesShader) {
                    // Registered as a listener only once, on the first effect, while every effect
                    // is still added as a target below.
                    oesHandler.addListener(effectRenderObject);
                    useOesShader = false;
                }
                // sizeSwapped tells the handler whether this effect sees width and height swapped
                // by the turn. It is false for the first effect.
                oesHandler.addTarget(effectRenderObject, sizeSwapped);

                // Only the first effect applies the rotation; later effects see the rotated size.
                if (needRotation) {
                    // Example: a 1920 x 1080 display with Z 90. The first effect gets original
                    // size 1920 x 1080 and applies the turn. Later effects get 1080 x 1920 and
                    // sizeSwapped true. A 180 turn leaves the size unchanged.
                    if ((90.0F == mediaRotationZ_f) || (270.0F == mediaRotationZ_f)) {
                        sizeSwapped = true;
                        int temp = displayHeight;
                        displayHeight = displayWidth;
                        displayWidth = temp;
                    }
                    needRotation = Boolean.FALSE;
                    mediaRotationX_f = 0.0F;
                    mediaRotationY_f = 0.0F;
                    mediaRotationZ_f = 0.0F;
                }

                // 2. add renderer Object to last renderer Object's queue
                if (lastRenderObject != null) {
                    // A particle after the first effect becomes a child of the previous object and
                    // does not replace it as the chain end, so the next effect links to that same
                    // previous object.
                    if (isParticleSnow(effect.getEffectDef())) {
                        addParticleObj(lastRenderObject, effectRenderObject);
                        continue;
                    }
                    addFxObj(lastRenderObject, effectRenderObject);
                } else if (firstRenderObject != null) {
                    // The first effect links to the given head, such as a snapshot or stabilizer
                    // step.
                    addFxObj(firstRenderObject, effectRenderObject);
                }
                lastRenderObject = effectRenderObject;
            }

            logDebug("generateFxEffectsRenderObj(S), done");
            return lastRenderObject;
        }

        /**
         * Extends a chain from lastRenderObject, or starts one when that is null, adding one
         * object per effect in order. oesHandler goes only to the first general effect, and
         * particle effects never get it. With an empty list the given object is returned
         * unchanged, which compileSimpleMedia relies on.
         */
        public final GLRenderObj generateFxEffectsRenderObj(List<app.timeline2.Effect> effectList, GLRenderObj lastRenderObject, SurfaceTextureHandler oesHandler) {
            logDebug("generateFxEffectsRenderObj()");
            for (app.timeline2.Effect effect : effectList) {
                // 1. create renderer Object
                GLRenderObj effectRenderObject;
                // Particle objects get no crop, rotation or handler. After the first effect they
                // become children of the previous object.
                if (isParticleSnow(effect.getEffectDef())) {
                    RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_PARTICLE,
                            creator, effect.getStartTime(), effect.getEndTime())
                            .setEffect(effect.getEffectDef());

                    effectRenderObject = builder.build().getRenderObject();
                    logDebug("generateFxEffectsRenderObj(), create ParticleEffect %s", effectRenderObject);
                } else {
                    RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_GENERAL,
                            creator, effect.getStartTime(), effect.getEndTime()).setEffect(effect.getEffectDef())
                            .setOesHandler(oesHandler);

                    effectRenderObject = builder.build().getRenderObject();
                    logDebug("generateFxEffectsRenderObj(), create Effect %s, using OESHandler %b", effectRenderObject, oesHandler != null);

                    // 1.1 load texture & add target & config param
                    if (effect.getEffectDef().getName().equalsIgnoreCase("MaskFx")) {
                        logDebug("generateFxEffectsRenderObj(), find mask");
                        CutMaskTexture maskTextureCut = ((EffectMask) effect).getMaskShape();
                        GLRenderObj maskTextureEffectRobj = null;
                        if (maskTextureCut != null) {
                            maskTextureEffectRobj = maskTextureCut.getMaskSource();
                            logDebug("  CutMaskTexture %s, renderObj %s", maskTextureCut, maskTextureEffectRobj);

                            int index = renderObjects.indexOf(maskTextureEffectRobj);
                            if (index >= 0) {
                                renderObjects.remove(index);
                            }

                            maskTextureEffectRobj.setTextureName("u_textureImage");
                            maskTextureEffectRobj.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                        }
                        if (maskTextureEffectRobj != null) {
                            effectRenderObject.addSubRenderObj(maskTextureEffectRobj);
                            logDebug("generateFxEffectsRenderObj(), add maskTextureObj %s to Effect %s", maskTextureEffectRobj, effectRenderObject);
                        }
                    }

                    // only the first general effect reads from the OES handler
                    oesHandler = null;
                }

                // 2. add renderer Object to last renderer Object's queue
                if (lastRenderObject != null) {
                    if (isParticleSnow(effect.getEffectDef())) {
                        addParticleObj(lastRenderObject, effectRenderObject);
                        continue;
                    }
                    addFxObj(lastRenderObject, effectRenderObject);
                }
                lastRenderObject = effectRenderObject;
            }

            logDebug("generateFxEffectsRenderObj(), done");
            return lastRenderObject;
        }

        /**
         * KenBurns step with zero rotation and the full crop from 0,0 to 1,1, so its crop uniforms
         * cover the whole texture with width 1 and height 1.
         */
        public final GLRenderObj generateKenBurnsRenderObj(Media media, SurfaceTextureHandler oesHandler, app.timeline2.Effect kenBurnsEffect) {
            RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_GENERAL,
                    creator, kenBurnsEffect.getStartTime(), kenBurnsEffect.getEndTime()).setEffect(kenBurnsEffect.getEffectDef())
                    .setOesHandler(oesHandler).setRotation(0.0F, 0.0F, 0.0F).setTextureCrop(new RectF(0.0F, 0.0F, 1.0F, 1.0F));
            GLRenderObj kenBurnsRenderObject = builder.build().getRenderObject();

            logDebug("generateKenBurnsRenderObj, create Effect %s", kenBurnsRenderObject);
            return kenBurnsRenderObject;
        }

        /**
         * Builds the blending object of a PIP cut with the media and screen aspect ratios, a turn
         * and the media orientation. Only when isFirstEffect is true does it take the OES handler
         * and crop and get registered as a listener.
         */
        public final GLRenderObj generatePInPRenderObj(
                float rotationX, float rotationY, float rotationZ,
                int orientation,
                SurfaceTextureHandler oesHandler,
                app.timeline2.Effect glfxEffect,
                boolean isFirstEffect) {
            // Example: a 1920 x 1080 display in a 1080 x 1920 view gives media 1.78 and screen
            // 0.5625. A PInPEffect keeps the media ratio as sourceAspectRatio, while other effects
            // get their vertices scaled.
            RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_GENERAL, creator, glfxEffect.getStartTime(), glfxEffect.getEndTime())
                    .setEffect(glfxEffect.getEffectDef())
                    .setAspectRatio((float) oesHandler.getDisplayWidth() / oesHandler.getDisplayHeight(), (float) viewWidth / viewHeight)
                    .setRotation(rotationX, rotationY, rotationZ)
                    .setOrientationAngle(orientation);
            if (isFirstEffect)
                builder = builder.setOesHandler(oesHandler).setTextureCrop(oesHandler.getCropRect());

            GLRenderObj effectRenderObject = builder.build().getRenderObject();
            if (isFirstEffect)
                oesHandler.addListener(effectRenderObject);

            logDebug("generatePInPRenderObj, create Effect %s", effectRenderObject);
            return effectRenderObject;
        }

        /**
         * Builds the ROI step. When useOriginalAspectRatio is true it fits the media aspect to the
         * screen; otherwise it only sets the orientation angle. Both callers in this class pass
         * true.
         */
        public final GLRenderObj generateROIRenderObj(Cut cut, int nativeOrientationAngle,
                                                      boolean isOesHandled,
                                                      SurfaceTextureHandler oesHandler,
                                                      app.timeline2.Effect effect,
                                                      boolean useOriginalAspectRatio, boolean isRotated) {
            GLRenderObj roiRenderObject;
            if (useOriginalAspectRatio) {
                logDebug("generateROIRenderObj, apply on Original aspectRatio");

                float screenAspectRatio = (float) viewWidth / viewHeight;
                float displayLength;
                int displayBase;
                // isRotated swaps the sides, so a 1920 x 1080 display gives 1080 / 1920 = 0.5625
                // instead of 1.78.
                if (isRotated) {
                    displayLength = oesHandler.getDisplayHeight();
                    displayBase = oesHandler.getDisplayWidth();
                } else {
                    displayLength = oesHandler.getDisplayWidth();
                    displayBase = oesHandler.getDisplayHeight();
                }
                float mediaAspectRatio = displayLength / displayBase;

                logDebug("generateROIRenderObj, screenAspectRatio %f, mediaAspectRatio %f", screenAspectRatio, mediaAspectRatio);
                RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_GENERAL,
                        creator, effect.getStartTime(), effect.getEndTime()).setEffect(effect.getEffectDef())
                        .setOrientationAngle(nativeOrientationAngle).setAspectRatio(mediaAspectRatio, screenAspectRatio);
                if (isOesHandled)
                    builder = builder.setOesHandler(oesHandler).setTextureCrop(oesHandler.getCropRect());
                roiRenderObject = builder.build().getRenderObject();
            } else {
                logDebug("generateROIRenderObj, normal case");
                RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_GENERAL,
                        creator, effect.getStartTime(), effect.getEndTime())
                        .setEffect(effect.getEffectDef()).setOrientationAngle(nativeOrientationAngle);
                if (isOesHandled)
                    builder = builder.setOesHandler(oesHandler).setTextureCrop(oesHandler.getCropRect());
                roiRenderObject = builder.build().getRenderObject();
            }
            // The ROI step is registered as a listener only. Unlike the snapshot step and the
            // original-size rotation step, it is not added as a handler target.
            if (isOesHandled)
                oesHandler.addListener(roiRenderObject);
            return roiRenderObject;
        }

        /**
         * Builds a rotation step in one of two modes. With isRoiEnable it stores the display size
         * as originalWidth and originalHeight and skips aspect fitting. Otherwise the media or
         * screen ratio is fitted to the screen. isOesHandled gives it the handler and crop and
         * registers it as a listener.
         */
        public final GLRenderObj generateRotationRenderObj(
                float rotationX, float rotationY, float rotationZ,
                boolean isMediaAspectRatio,
                boolean isOesHandled,
                SurfaceTextureHandler oesHandler,
                app.timeline2.Effect effect,
                boolean isRoiEnable) {
            RenderObjectBuilder.Builder builder;
            GLRenderObj rotationRenderObject;

            if (isRoiEnable) {
                // ROI case -- use original size
                logDebug("generateRotationRenderObj, apply on original size %dx%d, from OESHandler %d",
                        oesHandler.getDisplayWidth(), oesHandler.getDisplayHeight(), oesHandler.hashCode());
                builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_GENERAL,
                        creator, effect.getStartTime(), effect.getEndTime()).setEffect(effect.getEffectDef())
                        .setOriginalSize(oesHandler.getDisplayWidth(), oesHandler.getDisplayHeight()).setRotation(rotationX, rotationY, rotationZ);
                if (isOesHandled) {
                    builder = builder.setOesHandler(oesHandler).setTextureCrop(oesHandler.getCropRect());
                }
                rotationRenderObject = builder.build().getRenderObject();
                // Only the original-size mode also adds the step as a handler target.
                if (isOesHandled)
                    oesHandler.addTarget(rotationRenderObject, false);
            } else {
                logDebug("generateRotationRenderObj, handle aspectRatio, isMediaAspectRatio %b", isMediaAspectRatio);
                float screenAspectRatio = (float) viewWidth / viewHeight;
                // With isMediaAspectRatio false both ratios are equal, so fitting does not scale.
                // The exception is a Z turn of 90 or 270: with a 1920 x 1080 view, screen 1.78
                // inverts to 0.5625, and the vertices get scaleY 0.316.
                float mediaAspectRatio = isMediaAspectRatio ? (float) oesHandler.getDisplayWidth() / oesHandler.getDisplayHeight() : screenAspectRatio;
                logDebug("generateRotationRenderObj, screenAspectRatio %f, mediaAspectRatio %f", screenAspectRatio, mediaAspectRatio);
                builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_GENERAL, creator, effect.getStartTime(), effect.getEndTime())
                        .setEffect(effect.getEffectDef())
                        .setAspectRatio(mediaAspectRatio, screenAspectRatio)
                        .setRotation(rotationX, rotationY, rotationZ);
                if (isOesHandled) {
                    builder = builder.setOesHandler(oesHandler).setTextureCrop(oesHandler.getCropRect());
                }
                rotationRenderObject = builder.build().getRenderObject();
            }
            if (isOesHandled)
                oesHandler.addListener(rotationRenderObject);

            logDebug("generateRotationRenderObj, create Effect %s", rotationRenderObject);
            return rotationRenderObject;
        }

        /**
         * Snapshot step: it always reads OES with the crop and records the display size. It is
         * added as a handler target but not as a listener.
         */
        public final GLRenderObj generateSnapshotRenderObj(SurfaceTextureHandler oesHandler, app.timeline2.Effect snapshotEffect) {

            logDebug("generateSnapshotRenderObj, apply on original size %dx%d, from OESHandler %d",
                    oesHandler.getDisplayWidth(), oesHandler.getDisplayHeight(), oesHandler.hashCode());
            RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.GLFX_GENERAL,
                    creator, snapshotEffect.getStartTime(), snapshotEffect.getEndTime()).setEffect(snapshotEffect.getEffectDef())
                    .setOesHandler(oesHandler).setOriginalSize(oesHandler.getDisplayWidth(), oesHandler.getDisplayHeight())
                    .setTextureCrop(oesHandler.getCropRect());
            GLRenderObj snapshotRenderObject = builder.build().getRenderObject();

            oesHandler.addTarget(snapshotRenderObject, false);
            logDebug("generateSnapshotRenderObj, create Effect %s", snapshotRenderObject);

            return snapshotRenderObject;
        }

        /**
         * Stabilizer step. STABILIZER objects get no crop, rotation or orientation uniforms,
         * because createRenderObject calls addAdjustParams only for the GLFX types.
         */
        public final GLRenderObj generateStabilizerRenderObj(SurfaceTextureHandler oesHandler, app.timeline2.Effect stabilizerEffect) {
            RenderObjectBuilder.Builder builder = new RenderObjectBuilder.Builder(RenderObjectBuilder.RenderObjectType.STABILIZER,
                    creator, stabilizerEffect.getStartTime(), stabilizerEffect.getEndTime()).setEffect(stabilizerEffect.getEffectDef());

            if (oesHandler != null) {
                builder = builder.setOesHandler(oesHandler).setTextureCrop(oesHandler.getCropRect());
            }
            return builder.build().getRenderObject();
        }

        /**
         * Returns the live list, which the constructor has already filled.
         */
        public List<GLRenderObj> getRenderObjects() {
            return renderObjects;
        }

        /**
         * Same merge as parseBlending, applied to a cut's child segments, which titles, particles
         * and motion graphics use as background inputs. Returns -1 when none is found, in which
         * case the caller appends its object.
         */
        public final int parseBackground(SegmentCut segmentCut, List<GLRenderObj> backgroundList) {

            logDebug("parseBackground, for %s", segmentCut);

            int lastGlfxRoIndex = -1;
            if (!segmentCut.getSegments().isEmpty()) {
                for (Segment segmentItem : segmentCut.getSegments()) {
                    int segmentRoIndex = renderObjects.indexOf(segmentRenderObjects.get(segmentItem));
                    if (segmentRoIndex < 0) continue; // skip the item not in current trunk
                    GLRenderObj targetRenderObject = renderObjects.get(segmentRoIndex); // retrieve renderObject from cache
                    logDebug("parseBackground, find renderObject %s, from index %d: %s", targetRenderObject, segmentRoIndex, segmentItem);
                    backgroundList.add(targetRenderObject);
                    if (lastGlfxRoIndex != -1) {
                        if (segmentRoIndex >= lastGlfxRoIndex) {
                            logDebug("parseBackground: removeRO %d, %s", segmentRoIndex, renderObjects.get(segmentRoIndex));
                            renderObjects.remove(segmentRoIndex);
                            continue;
                        }
                        logDebug("parseBackground: removeRO %d: %s", lastGlfxRoIndex, renderObjects.get(lastGlfxRoIndex));
                        renderObjects.remove(lastGlfxRoIndex);
                    }
                    lastGlfxRoIndex = segmentRoIndex;
                }
            }

            logDebug("parseBackground, done with Index: %d", lastGlfxRoIndex);
            return lastGlfxRoIndex;
        }

        // Warning logging is disabled.
        public static void logWarning(String format, Object... args) {}

        // Debug logging is disabled.
        public static void logDebug(String format, Object... args) {}
    }

    /**
     * Creates its object at construction from a filled Builder. Builder.build returns an instance,
     * and getRenderObject hands out the object.
     */
    public static class RenderObjectBuilder {

        public final GLRenderObj renderObject;

        public RenderObjectBuilder(Builder builder) {
            renderObject = createRenderObject(builder);
        }

        /**
         * Adjust shape vertex to project textures under project aspect ratio.
         */
        public static void adjustShapeVertices(GLRenderObj targetObj, float[] modifyMatrix) {
            // Every shape in the object's shape container is reset and then modified with the same
            // 4 x 4 matrix.
            logVerbose("adjustShapeVertex, %s", targetObj);
            ShapeContainer shapeContainer = targetObj.getShapeModifier();

            for (int i = 0; i < shapeContainer.shapeCount(); i++) {
                GLShape shape = shapeContainer.shapeAt(i);
                shape.resetVertices();
                shape.modifyVertices(modifyMatrix);
            }
        }

        public static void scaleX(float[] matrix, float scaleX) {
            // A zero or negative factor is ignored and leaves the matrix unchanged.
            if (scaleX <= 0.0F) return;
            Matrix.scaleM(matrix, 0, scaleX, 1.0F, 1.0F);
        }

        public static void scaleY(float[] matrix, float scaleY) {
            if (scaleY <= 0.0F) return;
            Matrix.scaleM(matrix, 0, 1.0F, scaleY, 1.0F);
        }

        /**
         * Adds uniforms to the builder's effect: four crop values when a crop rect is set, three
         * rotation angles when setRotation was called, and orientationAngle in every case. It runs
         * just before the object is created, and only for GLFX_GENERAL and GLFX_PARTICLE.
         */
        public final void addAdjustParams(Builder builder) {
            if (builder.textureCrop != null) {
                FloatParam texCroptLeft = new FloatParam(1.0F, 0.0F, builder.textureCrop.left);
                EffectParam.BindMode bindMode = EffectParam.BindMode.UNIFORM;
                texCroptLeft.setInterpolation(bindMode);
                texCroptLeft.setName("u_texCroptLeft");
                texCroptLeft.setUniformName("cropLeft");
                builder.effect.addParameter(texCroptLeft);

                FloatParam texCroptTop = new FloatParam(1.0F, 0.0F, builder.textureCrop.top);
                texCroptTop.setInterpolation(bindMode);
                texCroptTop.setName("u_texCropTop");
                texCroptTop.setUniformName("cropTop");
                builder.effect.addParameter(texCroptTop);

                // Width and height are spans. For example, a crop with left 0.1 and right 0.9
                // gives cropWidth 0.8.
                FloatParam texCroptWidth = new FloatParam(1.0F, 0.0F, builder.textureCrop.right - builder.textureCrop.left);
                texCroptWidth.setInterpolation(bindMode);
                texCroptWidth.setName("u_texCropWidth");
                texCroptWidth.setUniformName("cropWidth");
                builder.effect.addParameter(texCroptWidth);

                FloatParam texCroptHeight = new FloatParam(1.0F, 0.0F, builder.textureCrop.bottom - builder.textureCrop.top);
                texCroptHeight.setInterpolation(bindMode);
                texCroptHeight.setName("u_texCropHeight");
                texCroptHeight.setUniformName("cropHeight");
                builder.effect.addParameter(texCroptHeight);
            }

            if (builder.hasRotation) {
                FloatParam rotateAngleZ = new FloatParam(1.0F, 0.0F, builder.rotationZ);
                EffectParam.BindMode bindMode = EffectParam.BindMode.UNIFORM;
                rotateAngleZ.setInterpolation(bindMode);
                rotateAngleZ.setName("rotateAngleZ");
                rotateAngleZ.setUniformName("rotateAngleZ");
                builder.effect.addParameter(rotateAngleZ);

                FloatParam rotateAngleX = new FloatParam(1.0F, 0.0F, builder.rotationX);
                rotateAngleX.setInterpolation(bindMode);
                rotateAngleX.setName("rotateAngleX");
                rotateAngleX.setUniformName("rotateAngleX");
                builder.effect.addParameter(rotateAngleX);

                FloatParam rotateAngleY = new FloatParam(1.0F, 0.0F, builder.rotationY);
                rotateAngleY.setInterpolation(bindMode);
                rotateAngleY.setName("rotateAngleY");
                rotateAngleY.setUniformName("rotateAngleY");
                builder.effect.addParameter(rotateAngleY);
            }

            // Added every time, with value 0 unless setOrientationAngle was called.
            FloatParam orientationAngle = new FloatParam(0.0F, 0.0F, builder.orientationAngle);
            orientationAngle.setInterpolation(EffectParam.BindMode.UNIFORM);
            orientationAngle.setName("orientationAngle");
            orientationAngle.setUniformName("orientationAngle");
            builder.effect.addParameter(orientationAngle);
        }

        /**
         * Checks the creator and times, builds the object for the builder's type, and then fits
         * its vertices if requested. Every failure throws IllegalArgumentException, so a
         * constructed RenderObjectBuilder never holds a null object.
         */
        public final GLRenderObj createRenderObject(Builder builder) {
            if (builder.creator == null) {
                throw new IllegalArgumentException("Type[" + builder.type.toString() + "] Null Renderer Object Creator");
            }

            // A time of zero is allowed; a negative start or end time throws.
            if (builder.startTime < 0L || builder.endTime < 0L) {
                throw new IllegalArgumentException("Type[" + builder.type.toString() + "] Incorrect startTime[" + builder.startTime
                        + "] or endTime[" + builder.endTime + "]");
            }

            GLRenderObj renderObject = null;
            // Each type needs its own fields set. A missing field leaves the object null and leads
            // to the exception below.
            switch (builder.type) {
                case TEXTURE:
                    if (builder.texture != null) {
                        renderObject = createTextureRenderObj(builder.creator, builder.texture, builder.startTime, builder.endTime, builder.renderObjects);
                    }
                    break;
                case TITLE:
                    if (builder.title != null) {
                        renderObject = createTitleRenderObj(builder.creator, builder.startTime, builder.endTime, builder.title, builder.renderObjects);
                    }
                    break;
                case TRANSITION:
                    if (builder.effect != null && builder.renderObjects != null) {
                        renderObject = createTransitionRenderObj(builder.creator, builder.effect, builder.startTime, builder.endTime, builder.renderObjects);
                    }
                    break;
                case GLFX_GENERAL:
                    if (builder.effect != null) {
                        // The adjust uniforms go onto the effect before the creator sees it.
                        addAdjustParams(builder);
                        renderObject = createGLFXRenderObj(builder.creator, builder.effect, builder.startTime, builder.endTime, builder.oesHandler);
                    }
                    break;
                case GLFX_PARTICLE:
                    if (builder.effect != null && builder.particleEffect) {
                        addAdjustParams(builder);
                        renderObject = createGLFXParticleRenderObj(builder.creator, builder.effect, builder.startTime, builder.endTime);
                    }
                    break;
                case PARTICLE:
                    if (builder.particleMedia != null) {
                        renderObject = createParticleRenderObj(builder.creator, builder.startTime, builder.endTime, builder.renderObjects, builder.particleMedia);
                    }
                    break;
                case STABILIZER:
                    if (builder.effect != null) {
                        renderObject = createStabilizerRenderObj(builder.creator, builder.effect, builder.startTime, builder.endTime, builder.oesHandler);
                    }
                    break;
                case BLENDING:
                    if (builder.effect != null && builder.renderObjects != null) {
                        renderObject = createBlendingRenderObj(builder.creator, builder.effect, builder.startTime, builder.endTime, builder.renderObjects);
                    }
                    break;
                case LAYER_EFFECT:
                    if (builder.effect != null && builder.renderObjects != null) {
                        renderObject = createMaskRenderObj(builder.creator, builder.effect, builder.startTime, builder.endTime, builder.renderObjects);
                    }
                    break;
                case MOTION_GRAPHICS:
                    if (builder.motionMedia != null) {
                        renderObject = createMotionGraphicsRenderObj(builder.creator, builder.startTime, builder.endTime, builder.renderObjects, builder.motionMedia);
                    }
                    break;
                default:
                    break;
            }
            if (renderObject == null) {
                throw new IllegalArgumentException("Type: " + builder.type.toString() + " does not have available creator function");
            }

            // Fitting requested by setAspectRatio: a Z turn of 90 or 270 inverts the screen ratio,
            // and then the axis on which the media is relatively narrower is shrunk. Example:
            // media 1.0 on screen 1.78 gives scaleX 0.5625, and media 1.78 on screen 1.0 gives
            // scaleY 0.5625.
            if (builder.requiresAdjust) {
                logVerbose("SingleGLRendererObj.create(), RequireAdjustModel, builder.mediaRatio = %f; builder.screenRatio = %f", builder.mediaRatio, builder.screenRatio);
                float[] modifyMatrix = new float[16];
                Matrix.setIdentityM(modifyMatrix, 0);
                float screenRatio = builder.screenRatio;
                // The absolute value is compared, so -90 and -270 also invert the ratio.
                if (Math.abs(builder.rotationZ) == 90.0F || Math.abs(builder.rotationZ) == 270.0F) {
                    screenRatio = 1.0F / builder.screenRatio;
                }
                if (builder.mediaRatio < screenRatio) {
                    scaleX(modifyMatrix, builder.mediaRatio / screenRatio);
                } else {
                    scaleY(modifyMatrix, screenRatio / builder.mediaRatio);
                }
                adjustShapeVertices(renderObject, modifyMatrix);
            }

            return renderObject;
        }

        /**
         * Combines the child chains with a blending effect. Each chain becomes u_texture plus its
         * list position, renders to a frame buffer, and is flagged as a blending sub renderer.
         */
        public final GLRenderObj createBlendingRenderObj(RenderObjectCreator creator, Effect effect, long startTime, long endTime, List<GLRenderObj> renderObjectList) {
            logVerbose("createBlendingRenderObj: %s, s = %d, e = %d", effect.getName(), startTime, endTime);
            GLRenderObj renderObject = creator.create(effect);

            if (renderObject != null) {
                // The object's own texture name is the effect's name.
                renderObject.setTextureName(effect.getName());

                renderObject.setStartTime(startTime);
                renderObject.setEndTime(endTime);

                // i counts every list position, so a null entry leaves a gap: [A, null, B] gives A
                // u_texture0 and B u_texture2.
                int i = 0;
                for (GLRenderObj renderObj : renderObjectList) {
                    if (renderObj != null) {
                        renderObj.setTextureName("u_texture" + i);
                        renderObj.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);

                        renderObj.setSubRendererForBlending(true);
                        renderObject.addSubRenderObj(renderObj);
                    }
                    i++;
                }
            }

            return renderObject;
        }

        /**
         * Particle objects never read OES and render into their parent.
         */
        public final GLRenderObj createGLFXParticleRenderObj(RenderObjectCreator creator, Effect glfxEffect, long startTime, long endTime) {
            logVerbose("createGLFXParticleRenderObj: %s, s = %d, e = %d", glfxEffect.getName(), startTime, endTime);
            GLRenderObj glfxRenderObject = creator.create(glfxEffect);

            glfxRenderObject.setStartTime(startTime);
            glfxRenderObject.setEndTime(endTime);

            glfxRenderObject.setIsOESInput(false);
            glfxRenderObject.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_PARENT);

            return glfxRenderObject;
        }

        /**
         * General effect object that reads u_texture0. It reads OES directly only when the handler
         * does not use a frame-buffer texture, and the handler is attached as its media handler
         * either way.
         */
        public final GLRenderObj createGLFXRenderObj(RenderObjectCreator creator, Effect glfxEffect, long startTime, long endTime, SurfaceTextureHandler oesHandler) {
            logVerbose("createGLFXRenderObj: %s, s = %d, e = %d", glfxEffect.getName(), startTime, endTime);
            GLRenderObj glfxRenderObject = creator.create(glfxEffect);

            if (glfxRenderObject != null) {
                glfxRenderObject.setTextureName("u_texture0");
                glfxRenderObject.setStartTime(startTime);
                glfxRenderObject.setEndTime(endTime);

                if (oesHandler != null) {
                    glfxRenderObject.setIsOESInput(!oesHandler.isUseFrameBufferTexture());
                    glfxRenderObject.addMediaHandler(oesHandler);
                    logVerbose("createGLFXRenderObj: with OESHandler, %s, s = %d, e = %d", glfxEffect.getName(), startTime, endTime);
                } else {
                    glfxRenderObject.setIsOESInput(false);
                    logVerbose("createGLFXRenderObj: without OESHandler, %s, s = %d, e = %d", glfxEffect.getName(), startTime, endTime);
                }
            }

            return glfxRenderObject;
        }

        /**
         * Same as createBlendingRenderObj, but the inputs are not flagged for blending.
         */
        public final GLRenderObj createMaskRenderObj(RenderObjectCreator creator, Effect effect, long startTime, long endTime, List<GLRenderObj> renderObjectList) {
            logVerbose("createMaskRenderObj: %s, s = %d, e = %d", effect.getName(), startTime, endTime);
            GLRenderObj renderObject = creator.create(effect);

            if (renderObject != null) {
                renderObject.setTextureName(effect.getName());

                renderObject.setStartTime(startTime);
                renderObject.setEndTime(endTime);

                int i = 0;
                for (GLRenderObj renderObj : renderObjectList) {
                    if (renderObj != null) {
                        renderObj.setTextureName("u_texture" + i);
                        renderObj.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                        renderObject.addSubRenderObj(renderObj);
                    }
                    i++;
                }
            }

            return renderObject;
        }

        /**
         * Motion graphics renderer with the child chains as its u_background inputs.
         */
        public final GLRenderObj createMotionGraphicsRenderObj(RenderObjectCreator creator, long startTime, long endTime, List<GLRenderObj> renderObjectList, MotionGraphicsMedia motionMedia) {
            logVerbose("createMotionGraphicsRenderObj: s = %d, e = %d , for media %s", startTime, endTime, motionMedia.getPath());
            GLRenderObj motionGraphicsRenderObject = creator.create(motionMedia.getRenderer());

            motionGraphicsRenderObject.setStartTime(startTime);
            motionGraphicsRenderObject.setEndTime(endTime);

            motionGraphicsRenderObject.setIsOESInput(false);

            if (renderObjectList != null) {
                // Unlike the u_texture inputs of blending objects, i counts only non-null entries:
                // [A, null, B] gives u_background0 and u_background1.
                int i = 0;
                for (GLRenderObj renderObj : renderObjectList) {
                    if (renderObj != null) {
                        logVerbose("  RENDER_TO_FBO, with U_BACKGROUND_%d %s", i, renderObj.getEffect().getName());
                        renderObj.setTextureName("u_background" + i);
                        renderObj.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                        motionGraphicsRenderObject.addSubRenderObj(renderObj);
                        i++;
                    }
                }
            }

            return motionGraphicsRenderObject;
        }

        /**
         * Same as createMotionGraphicsRenderObj, but built from the particle media's effect.
         */
        public final GLRenderObj createParticleRenderObj(RenderObjectCreator creator, long startTime, long endTime, List<GLRenderObj> renderObjectList, ParticleMedia particleMedia) {
            logVerbose("createParticleRenderObj: s = %d, e = %d , for media %s", startTime, endTime, particleMedia.getPath());
            GLRenderObj particleRenderObject = creator.create(particleMedia.getParticleEffect());

            particleRenderObject.setStartTime(startTime);
            particleRenderObject.setEndTime(endTime);

            particleRenderObject.setIsOESInput(false);

            if (renderObjectList != null) {
                int i = 0;
                for (GLRenderObj renderObj : renderObjectList) {
                    if (renderObj != null) {
                        logVerbose("  RENDER_TO_FBO, with U_BACKGROUND_%d %s", i, renderObj.getEffect().getName());
                        renderObj.setTextureName("u_background" + i);
                        renderObj.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                        particleRenderObject.addSubRenderObj(renderObj);
                        i++;
                    }
                }
            }

            return particleRenderObject;
        }

        /**
         * Follows the same handler rules as createGLFXRenderObj and adds no adjust uniforms.
         */
        public final GLRenderObj createStabilizerRenderObj(RenderObjectCreator creator, Effect stabilizerEffect, long startTime, long endTime, SurfaceTextureHandler oesHandler) {
            logVerbose("createStabilizerRenderObj: s = %d, e = %d", startTime, endTime);
            GLRenderObj stabilizerRenderObject = creator.create(stabilizerEffect);

            stabilizerRenderObject.setTextureName("u_texture0");
            stabilizerRenderObject.setStartTime(startTime);
            stabilizerRenderObject.setEndTime(endTime);

            if (oesHandler != null) {
                stabilizerRenderObject.setIsOESInput(!oesHandler.isUseFrameBufferTexture());
                stabilizerRenderObject.addMediaHandler(oesHandler);
                logVerbose("createStabilizerRenderObj: oesHandler %s, s = %d, e = %d", stabilizerEffect.getName(), startTime, endTime);
            } else {
                stabilizerRenderObject.setIsOESInput(false);
                logVerbose("createStabilizerRenderObj: 2DHandler %s, s = %d, e = %d", stabilizerEffect.getName(), startTime, endTime);
            }

            return stabilizerRenderObject;
        }

        /**
         * Default effect from EffectManager carrying the texture parameter, with the child chains
         * as u_background inputs.
         */
        public final GLRenderObj createTextureRenderObj(RenderObjectCreator creator, ParamTexture texture, long startTime, long endTime, List<GLRenderObj> renderObjectList) {
            logVerbose("createTextureRenderObj (Default): s = %d, e = %d", startTime, endTime);

            Effect defaultEffect = EffectManager.getEffect("private_", "Default");

            defaultEffect.addParameter(texture);

            GLRenderObj renderObject = creator.create(defaultEffect);

            renderObject.setStartTime(startTime);
            renderObject.setEndTime(endTime);

            renderObject.setIsOESInput(false);

            if (renderObjectList != null) {
                int i = 0;
                for (GLRenderObj renderObj : renderObjectList) {
                    if (renderObj != null) {
                        logVerbose("  RENDER_TO_FBO, with U_BACKGROUND_%d %s", i, renderObj.getEffect().getName());
                        renderObj.setTextureName("u_background" + i);
                        renderObj.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                        renderObject.addSubRenderObj(renderObj);
                        i++;
                    }
                }
            }

            return renderObject;
        }

        /**
         * Title drawn by its own effect renderer: the effect comes from the title data, a
         * TitlePathRenderer is the prepare callback, and the child chains become u_background
         * inputs.
         */
        public final GLRenderObj createTitleEffectRenderObj(RenderObjectCreator creator, long startTime, long endTime, MediaTitle title, List<GLRenderObj> renderObjectList) {
            String effectName = title.getTitleData().getEffectName();

            logVerbose("createTitleEffectRenderObj: s = %d, e = %d, effect \"%s\"", startTime, endTime, effectName);
            GLRenderObj titleRenderObject = creator.create(title.getTitleData().getTitleEffect());

            titleRenderObject.setStartTime(startTime);
            titleRenderObject.setEndTime(endTime);

            titleRenderObject.setIsOESInput(false);
            titleRenderObject.setPrepareCallback(new TitlePathRenderer(title));

            if (renderObjectList != null) {
                int i = 0;
                for (GLRenderObj renderObj : renderObjectList) {
                    if (renderObj != null) {
                        logVerbose("  RENDER_TO_FBO, with U_BACKGROUND_%d %s", i, renderObj.getEffect().getName());
                        renderObj.setTextureName("u_background" + i);
                        renderObj.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                        titleRenderObject.addSubRenderObj(renderObj);
                        i++;
                    }
                }
            }

            logVerbose("  return %s", titleRenderObject);
            return titleRenderObject;
        }

        /**
         * Without an effect name, the title is drawn by ColorMultiply with one texture, color and
         * shape-type group per layer. The backdrop comes first, then shadow, second border, border
         * and face, each as two runs over all characters, non-path1 and then path1, using the same
         * bitmaps. That makes 1 + 8 * charCount groups with consecutive suffixes; charCount 2
         * gives texture0 to texture16.
         */
        public final GLRenderObj createTitleRenderObj(RenderObjectCreator creator, long startTime, long endTime, MediaTitle title, List<GLRenderObj> renderObjectList) {

            String effectName = title.getTitleData().getEffectName();

            // A non-empty effect name hands the title to createTitleEffectRenderObj. A null or
            // empty name uses the layered build below.
            if (effectName != null && !effectName.isEmpty()) {
                return createTitleEffectRenderObj(creator, startTime, endTime, title, renderObjectList);
            }

            int charCount = title.totalCharCount();

            logVerbose("createTitleRenderObj: s = %d, e = %d, charCount %d", startTime, endTime, charCount);
            GLRenderObj titleRenderObject;

            Effect titleEffectDef = EffectManager.getEffect("private_", "ColorMultiply");

            Bitmap blankBitmap = null;

            // Fixed 0
            logVerbose("  add backDrop texture");
            // A missing backdrop gets a blank 2 x 2 ARGB_8888 bitmap, and every missing
            // per-character bitmap below shares that same bitmap.
            Bitmap bitmap = title.getBackDropBitmap();
            if (bitmap == null) {
                blankBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                bitmap = blankBitmap;
            }

            ParamTexture texture = new ParamTexture(bitmap);
            texture.setUniformName("texture" + 0);
            texture.setName("u_texture0");
            EffectParam.BindMode bindMode = EffectParam.BindMode.NONE;
            texture.setInterpolation(bindMode);
            titleEffectDef.addParameter(texture);

            // Every color is opaque white, with 255 in all four channels.
            ColorParam color = new ColorParam(255, 255, 255, 255);
            color.setUniformName("textColor" + 0);
            color.setName("u_textColor");
            color.setInterpolation(bindMode);
            titleEffectDef.addParameter(color);

            // The backdrop uses shape type OPTION_1. Shadows use OPTION_2, second borders
            // OPTION_3, borders OPTION_4 and faces OPTION_5.
            IntParam shapType = new IntParam(1, 0, TitleData.OPTION_1);
            shapType.setUniformName("shapeType" + 0);
            shapType.setName("shapeType");
            shapType.setInterpolation(bindMode);
            titleEffectDef.addParameter(shapType);

            logVerbose("  add shadow texture");
            // Non-path1
            int uniformCount = 1;
            // uniformCount runs on across all eight runs, so suffixes never repeat. With charCount
            // 3, the shadow run uses 1 to 3 and its path1 run uses 4 to 6.
            for (int i = 0; i < charCount; i++) {
                // Texture
                bitmap = title.getBitmap(i, MediaTitle.BitmapKind.SHADOW);

                if (bitmap == null) {
                    if (blankBitmap == null) {
                        blankBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                    }
                    bitmap = blankBitmap;
                }

                texture = new ParamTexture(bitmap);
                texture.setUniformName("texture" + uniformCount);
                // Every texture is named u_texture0; only the uniform name tells them apart.
                texture.setName("u_texture0");
                texture.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(texture);

                // Color
                color = new ColorParam(255, 255, 255, 255);
                color.setUniformName("textColor" + uniformCount);
                color.setName("u_textColor");
                color.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(color);

                // ShapType
                shapType = new IntParam(1, 0, TitleData.OPTION_2);
                shapType.setUniformName("shapeType" + uniformCount);
                shapType.setName("shapeType");
                shapType.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(shapType);

                uniformCount++;
            }

            logVerbose("  add shadow path1 texture");
            // path1
            for (int i = 0; i < charCount; i++) {
                // Texture
                bitmap = title.getBitmap(i, MediaTitle.BitmapKind.SHADOW);

                if (bitmap == null) {
                    if (blankBitmap == null) {
                        blankBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                    }
                    bitmap = blankBitmap;
                }

                texture = new ParamTexture(bitmap);
                texture.setUniformName("texture" + uniformCount);
                texture.setName("u_texture0");
                texture.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(texture);

                // Color
                color = new ColorParam(255, 255, 255, 255);
                color.setUniformName("textColor" + uniformCount);
                color.setName("u_textColor");
                color.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(color);

                // ShapType
                shapType = new IntParam(1, 0, TitleData.OPTION_2);
                shapType.setUniformName("shapeType" + uniformCount);
                shapType.setName("shapeType");
                shapType.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(shapType);

                uniformCount++;
            }

            logVerbose("  add 2ndBorder texture");
            // Non-path1
            for (int i = 0; i < charCount; i++) {
                // Texture
                bitmap = title.getBitmap(i, MediaTitle.BitmapKind.SECOND_BORDER);

                if (bitmap == null) {
                    if (blankBitmap == null) {
                        blankBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                    }
                    bitmap = blankBitmap;
                }

                texture = new ParamTexture(bitmap);
                texture.setUniformName("texture" + uniformCount);
                texture.setName("u_texture0");
                texture.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(texture);

                // Color
                color = new ColorParam(255, 255, 255, 255);
                color.setUniformName("textColor" + uniformCount);
                color.setName("u_textColor");
                color.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(color);

                // ShapType
                shapType = new IntParam(1, 0, TitleData.OPTION_3);
                shapType.setUniformName("shapeType" + uniformCount);
                shapType.setName("shapeType");
                shapType.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(shapType);

                uniformCount++;
            }

            logVerbose("  add 2ndBorder path1 texture");
            // path1
            for (int i = 0; i < charCount; i++) {
                // Texture
                bitmap = title.getBitmap(i, MediaTitle.BitmapKind.SECOND_BORDER);

                if (bitmap == null) {
                    if (blankBitmap == null) {
                        blankBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                    }
                    bitmap = blankBitmap;
                }

                texture = new ParamTexture(bitmap);
                texture.setUniformName("texture" + uniformCount);
                texture.setName("u_texture0");
                texture.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(texture);

                // Color
                color = new ColorParam(255, 255, 255, 255);
                color.setUniformName("textColor" + uniformCount);
                color.setName("u_textColor");
                color.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(color);

                // ShapType
                shapType = new IntParam(1, 0, TitleData.OPTION_3);
                shapType.setUniformName("shapeType" + uniformCount);
                shapType.setName("shapeType");
                shapType.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(shapType);

                uniformCount++;
            }

            logVerbose("  add Border texture");
            // Non-path1
            for (int i = 0; i < charCount; i++) {
                // Texture
                bitmap = title.getBitmap(i, MediaTitle.BitmapKind.BORDER);

                if (bitmap == null) {
                    if (blankBitmap == null) {
                        blankBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                    }
                    bitmap = blankBitmap;
                }

                texture = new ParamTexture(bitmap);
                texture.setUniformName("texture" + uniformCount);
                texture.setName("u_texture0");
                texture.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(texture);

                // Color
                color = new ColorParam(255, 255, 255, 255);
                color.setUniformName("textColor" + uniformCount);
                color.setName("u_textColor");
                color.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(color);

                // ShapType
                shapType = new IntParam(1, 0, TitleData.OPTION_4);
                shapType.setUniformName("shapeType" + uniformCount);
                shapType.setName("shapeType");
                shapType.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(shapType);

                uniformCount++;
            }

            logVerbose("  add Border path1 texture");
            // path1
            for (int i = 0; i < charCount; i++) {
                // Texture
                bitmap = title.getBitmap(i, MediaTitle.BitmapKind.BORDER);

                if (bitmap == null) {
                    if (blankBitmap == null) {
                        blankBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                    }
                    bitmap = blankBitmap;
                }

                texture = new ParamTexture(bitmap);
                texture.setUniformName("texture" + uniformCount);
                texture.setName("u_texture0");
                texture.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(texture);

                // Color
                color = new ColorParam(255, 255, 255, 255);
                color.setUniformName("textColor" + uniformCount);
                color.setName("u_textColor");
                color.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(color);

                // ShapType
                shapType = new IntParam(1, 0, TitleData.OPTION_4);
                shapType.setUniformName("shapeType" + uniformCount);
                shapType.setName("shapeType");
                shapType.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(shapType);

                uniformCount++;
            }

            logVerbose("  add face texture");
            // Non-path1
            for (int i = 0; i < charCount; i++) {
                // Texture
                bitmap = title.getBitmap(i, MediaTitle.BitmapKind.FACE);

                if (bitmap == null) {
                    if (blankBitmap == null) {
                        blankBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                    }
                    bitmap = blankBitmap;
                }

                texture = new ParamTexture(bitmap);
                texture.setUniformName("texture" + uniformCount);
                texture.setName("u_texture0");
                texture.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(texture);

                // Color
                color = new ColorParam(255, 255, 255, 255);
                color.setUniformName("textColor" + uniformCount);
                color.setName("u_textColor");
                color.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(color);

                // ShapType
                shapType = new IntParam(1, 0, TitleData.OPTION_5);
                shapType.setUniformName("shapeType" + uniformCount);
                shapType.setName("shapeType");
                shapType.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(shapType);

                uniformCount++;
            }

            logVerbose("  add face path1 texture");
            // path1
            for (int i = 0; i < charCount; i++) {
                // Texture
                bitmap = title.getBitmap(i, MediaTitle.BitmapKind.FACE);

                if (bitmap == null) {
                    if (blankBitmap == null) {
                        blankBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
                    }
                    bitmap = blankBitmap;
                }

                texture = new ParamTexture(bitmap);
                texture.setUniformName("texture" + uniformCount);
                texture.setName("u_texture0");
                texture.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(texture);

                // Color
                color = new ColorParam(255, 255, 255, 255);
                color.setUniformName("textColor" + uniformCount);
                color.setName("u_textColor");
                color.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(color);

                // ShapType
                shapType = new IntParam(1, 0, TitleData.OPTION_5);
                shapType.setUniformName("shapeType" + uniformCount);
                shapType.setName("shapeType");
                shapType.setInterpolation(EffectParam.BindMode.NONE);
                titleEffectDef.addParameter(shapType);

                uniformCount++;
            }

            // The object is created only after every parameter is on the effect.
            titleRenderObject = creator.create(titleEffectDef);

            // Fixed 0. backdrop shapes
            logVerbose("  add backDrop shape");
            // One empty shape per uniform group, added in the same order: the backdrop, then the
            // eight character runs, 1 + 8 * charCount shapes in all.
            titleRenderObject.getShapeModifier().addShape(new GLShape.ShapeBuilder().build());

            // shadow shapes
            logVerbose("  add shadow shape");
            for (int index = 0; index < charCount; index++) {
                titleRenderObject.getShapeModifier().addShape(new GLShape.ShapeBuilder().build());
            }

            // path1. shadow shapes
            logVerbose("  add shadow path1 shape");
            for (int index = 0; index < charCount; index++) {
                titleRenderObject.getShapeModifier().addShape(new GLShape.ShapeBuilder().build());
            }

            // 2ndBorder
            logVerbose("  add 2ndBorder shape");
            for (int index = 0; index < charCount; index++) {
                titleRenderObject.getShapeModifier().addShape(new GLShape.ShapeBuilder().build());
            }

            // path1. 2ndBorder
            logVerbose("  add 2ndBorder path1 shape");
            for (int index = 0; index < charCount; index++) {
                titleRenderObject.getShapeModifier().addShape(new GLShape.ShapeBuilder().build());
            }

            // Border
            logVerbose("  add Border shape");
            for (int index = 0; index < charCount; index++) {
                titleRenderObject.getShapeModifier().addShape(new GLShape.ShapeBuilder().build());
            }

            // path1. Border
            logVerbose("  add Border path1 shape");
            for (int index = 0; index < charCount; index++) {
                titleRenderObject.getShapeModifier().addShape(new GLShape.ShapeBuilder().build());
            }

            // Face
            logVerbose("  add face shape");
            for (int index = 0; index < charCount; index++) {
                titleRenderObject.getShapeModifier().addShape(new GLShape.ShapeBuilder().build());
            }

            // path1. Face
            logVerbose("  add face path1 shape");
            for (int index = 0; index < charCount; index++) {
                titleRenderObject.getShapeModifier().addShape(new GLShape.ShapeBuilder().build());
            }

            titleRenderObject.setStartTime(startTime);
            titleRenderObject.setEndTime(endTime);

            titleRenderObject.setIsOESInput(false);
            // TitleRenderer is the prepare callback here, whereas effect titles use
            // TitlePathRenderer.
            titleRenderObject.setPrepareCallback(new TitleRenderer(title));

            if (renderObjectList != null) {
                int i = 0;
                for (GLRenderObj renderObj : renderObjectList) {
                    if (renderObj != null) {
                        logVerbose("  RENDER_TO_FBO, with U_BACKGROUND_%d %s", i, renderObj.getEffect().getName());
                        renderObj.setTextureName("u_background" + i);
                        renderObj.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                        titleRenderObject.addSubRenderObj(renderObj);
                        i++;
                    }
                }
            }

            logVerbose("  return %s, shape count %d", titleRenderObject, titleRenderObject.getShapeModifier().shapeCount());
            return titleRenderObject;
        }

        /**
         * Same as createBlendingRenderObj without the blending flag. The inputs are u_texture0,
         * u_texture1 and so on, in the order that parseTransitionCuts collected them.
         */
        public final GLRenderObj createTransitionRenderObj(RenderObjectCreator creator, Effect transitionEffect, long startTime, long endTime, List<GLRenderObj> renderObjectList) {
            logVerbose("createTransitionRenderObj: %s, s = %d, e = %d", transitionEffect.getName(), startTime, endTime);
            GLRenderObj transitionRenderObject = creator.create(transitionEffect);

            if (transitionRenderObject != null) {
                transitionRenderObject.setTextureName(transitionEffect.getName());

                transitionRenderObject.setStartTime(startTime);
                transitionRenderObject.setEndTime(endTime);

                int i = 0;
                for (GLRenderObj renderObject : renderObjectList) {
                    if (renderObject != null) {
                        renderObject.setTextureName("u_texture" + i);
                        renderObject.setRenderMode(GLRenderObj.RenderMode.RENDER_TO_FBO);
                        transitionRenderObject.addSubRenderObj(renderObject);
                    }
                    i++;
                }
            }

            return transitionRenderObject;
        }

        public GLRenderObj getRenderObject() {
            return renderObject;
        }

        /**
         * Holds the settings for one object. Type, creator and times are fixed at construction and
         * checked in createRenderObject; the rest are set by chained setters. setEffect must come
         * before setOriginalSize, setTargetAspectRatio and setAspectRatio, which read the effect.
         */
        public static class Builder {
            public ParamTexture texture;
            public MediaTitle title;
            public Effect effect;
            public List<GLRenderObj> renderObjects;
            public SurfaceTextureHandler oesHandler;
            public boolean particleEffect;
            public ParticleMedia particleMedia;
            public MotionGraphicsMedia motionMedia;
            public boolean requiresAdjust;
            public float mediaRatio;
            public float screenRatio;
            public boolean hasRotation;
            public float rotationX;
            public float rotationY;
            public float rotationZ;
            public RectF textureCrop;
            /**
             * Defaults to 0, so every object built with adjust params gets orientationAngle 0
             * unless it is set.
             */
            public float orientationAngle = 0.0F;
            public final RenderObjectType type;
            public final RenderObjectCreator creator;
            public final long startTime;
            public final long endTime;

            public Builder(RenderObjectType type, RenderObjectCreator creator, long startTime, long endTime) {
                this.type = type;
                this.creator = creator;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            public Builder setOesHandler(SurfaceTextureHandler oesHandler) {
                this.oesHandler = oesHandler;
                logTrace("setOESHandler %s", oesHandler);
                return this;
            }

            public Builder setOrientationAngle(float angle) {
                this.orientationAngle = angle;
                logTrace("setOrientationAngle, %f", angle);
                return this;
            }

            /**
             * Sets originalWidth and originalHeight on the effect, updating existing params in
             * place or adding new ones. The effect must already be set.
             */
            public Builder setOriginalSize(int width, int height) {
                logTrace("setOriginalSize (%s), width %d, height %d", effect.getName(), width, height);
                IntParam originalWidth = (IntParam) effect.getParameter("originalWidth");
                if (originalWidth == null) {
                    IntParam originalWidthParam = new IntParam(1, 0, width);
                    originalWidthParam.setUniformName("originalWidth");
                    effect.addParameter(originalWidthParam);
                } else {
                    originalWidth.setValue(width);
                }

                IntParam originalHeight = (IntParam) effect.getParameter("originalHeight");
                if (originalHeight == null) {
                    IntParam originalHeightParam = new IntParam(1, 0, height);
                    originalHeightParam.setUniformName("originalHeight");
                    effect.addParameter(originalHeightParam);
                } else {
                    originalHeight.setValue(height);
                }
                return this;
            }

            public Builder setParticleMedia(ParticleMedia particleMedia) {
                this.particleMedia = particleMedia;
                return this;
            }

            /**
             * hasRotation becomes true even when all three angles are zero, so the three rotation
             * uniforms are still added.
             */
            public Builder setRotation(float rotationX, float rotationY, float rotationZ) {
                this.hasRotation = true;
                this.rotationX = rotationX;
                this.rotationY = rotationY;
                this.rotationZ = rotationZ;
                logTrace("setRotationAngle, %f, %f, %f", rotationX, rotationY, rotationZ);
                return this;
            }

            /**
             * Adds targetAspectRatio only when it is missing, so an effect that already has one
             * keeps its earlier value.
             */
            public Builder setTargetAspectRatio(float targetAspectRatio) {
                logTrace("setTargetAspectRatio (%s): %f", effect.getName(), targetAspectRatio);
                if (effect.getParameter("targetAspectRatio") == null) {
                    FloatParam targetAspectRatioParam = new FloatParam(16.0F, 0.0F, targetAspectRatio);
                    targetAspectRatioParam.setUniformName("targetAspectRatio");
                    effect.addParameter(targetAspectRatioParam);
                }
                return this;
            }

            public Builder setRenderObjects(List<GLRenderObj> renderObjects) {
                this.renderObjects = renderObjects;
                return this;
            }

            public Builder setTextureCrop(RectF textureCrop) {
                this.textureCrop = textureCrop;
                logTrace("setTextureCrop, %s", textureCrop);
                return this;
            }

            public Builder setTexture(ParamTexture texture) {
                this.texture = texture;
                return this;
            }

            public Builder setTitle(MediaTitle title) {
                this.title = title;
                return this;
            }

            /**
             * Construction does all the work, so a missing field throws IllegalArgumentException
             * here, not when getRenderObject is called.
             */
            public RenderObjectBuilder build() {
                return new RenderObjectBuilder(this);
            }

            // Effects in this list are used directly instead of being copied.
            public final boolean isNonCopyableEffect(Effect effect) {
                // Names are matched exactly and case-sensitively, except ColorPreset, which
                // matches anywhere in the name.
                if ("ColorAdj".equals(effect.getName())) {
                    return true;
                } else if ("SkinSmooth".equals(effect.getName())) {
                    return true;
                } else if ("Hue".equals(effect.getName())) {
                    return true;
                } else if ("Sharpness".equals(effect.getName())) {
                    return true;
                } else if ("StabilizerGLFX".equals(effect.getName())) {
                    return true;
                } else if ("BlendingTransition".equals(effect.getName())) {
                    return true;
                } else if ("MaskFx".equals(effect.getName())) {
                    return true;
                } else if ("PInPEffect".equals(effect.getName())) {
                    return true;
                } else if ("ChromaKey".equals(effect.getName())) {
                    return true;
                } else if ("ColorTemperature".equals(effect.getName())) {
                    return true;
                } else if (effect.getName().contains("ColorPreset")) {
                    return true;
                } else if ("InstaFill".equals(effect.getName())) {
                    return true;
                } else if ("KenBurnsNew".equals(effect.getName())) {
                    return true;
                } else if ("SnapshotGLFX".equals(effect.getName())) {
                    return true;
                }

                // Any other effect is also used directly when it is flagged as mosaic, Gaussian
                // blur or highlight.
                return effect.isMosaicFx() || effect.isGaussianBlur() || effect.isHighlightEFx();
            }

            /**
             * PInPEffect and InstaFill store the media ratio as sourceAspectRatio, only once, and
             * their vertices are left alone. Every other effect is marked for vertex fitting in
             * createRenderObject.
             */
            public Builder setAspectRatio(float mediaAspectRatio, float screenAspectRatio) {
                logTrace("setAspectRatio (%s), mediaRatio %f, screenRatio %f", effect.getName(), mediaAspectRatio, screenAspectRatio);
                if (effect.getName().equalsIgnoreCase("PInPEffect")) {
                    if (effect.getParameter("sourceAspectRatio") == null) {
                        FloatParam sourceAspectRatioParam = new FloatParam(16.0F, 0.0F, mediaAspectRatio);
                        sourceAspectRatioParam.setUniformName("sourceAspectRatio");
                        effect.addParameter(sourceAspectRatioParam);
                    }
                } else if (effect.getName().equalsIgnoreCase("InstaFill")) {
                    if (effect.getParameter("sourceAspectRatio") == null) {
                        FloatParam sourceAspectRatioParam = new FloatParam(16.0F, 0.0F, mediaAspectRatio);
                        sourceAspectRatioParam.setUniformName("sourceAspectRatio");
                        effect.addParameter(sourceAspectRatioParam);
                    }
                } else {
                    // These values are read in createRenderObject after the object has been
                    // created.
                    this.requiresAdjust = true;
                    this.mediaRatio = mediaAspectRatio;
                    this.screenRatio = screenAspectRatio;
                }
                return this;
            }

            /**
             * Effects outside the list are replaced by whatever effect.copy() returns, before the
             * builder adds any parameters. The particle flag is read from the given effect. A null
             * effect leaves the builder unchanged.
             */
            public Builder setEffect(Effect effect) {
                if (effect != null) {
                    this.effect = isNonCopyableEffect(effect) ? effect : effect.copy();
                    this.particleEffect = isParticleSnow(effect);
                }
                return this;
            }

            public Builder setMotionMedia(MotionGraphicsMedia motionMedia) {
                this.motionMedia = motionMedia;
                return this;
            }

            // Trace logging is disabled.
            public final void logTrace(String format, Object... args) {}
        }

        /**
         * Chooses the create method in createRenderObject. GLFX_GENERAL and GLFX_PARTICLE are the
         * only types that get adjust uniforms.
         */
        public enum RenderObjectType {
            TEXTURE,
            TITLE,
            TRANSITION,
            GLFX_GENERAL,
            GLFX_PARTICLE,
            PARTICLE,
            STABILIZER,
            BLENDING,
            LAYER_EFFECT,
            MOTION_GRAPHICS
        }
    }
}
