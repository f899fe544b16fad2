/*
 * Loads a project of composites from an XML element and turns output-frame progress into progress
 * through its main composite's script. load clears all state, reads every Composite element and
 * remembers the one named Main. When the document lacks 64x27 or 4x5 composites, load then builds
 * them from reference composites. setResources must run before applyTransform or
 * getLayerBoundsList; both find a wrapper composite, attach this project to it, derive script
 * progress from timeSlots and scale composite coordinates to the viewport. timeSlots is filled
 * once from the main composite's markers and only load clears it, while several Layer2 methods
 * here just return null or a fixed status.
 */
package anim.curve;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CompositeProject implements Layer2 {
    public static final String TAG = "f0";

    /**
     * Formats with Locale.US so numbers keep a decimal point on any device; logDebug and logInfo
     * have empty bodies, so their messages are dropped.
     */
    public static void logError(String message, Object... args)
    {
        Log.e(TAG, String.format(Locale.US, message, args));
    }
    public static void logDebug(String message, Object... args)
    {
    }
    public static void logInfo(String message, Object... args)
    {
    }

    public String usage;
    public float version;
    /**
     * Loaded composites in document order, then any built by createExtraComposite, which casts
     * every entry to Composite.
     */
    public List<Layer2> comps;
    /**
     * The last loaded composite whose name is exactly Main (case-sensitive), or null when none
     * matches; progress mapping and bounds both read it.
     */
    public Layer2 mainComp;

    /**
     * Set by setResources; applyTransform, getLayerBoundsList and
     * mapOutputProgressToScriptProgress dereference resources, so setResources has to run first.
     */
    public CanvasSettings resources = null;
    public Canvas canvas = null;
    public List<String> compNames;
    /**
     * Cache filled by parseMarkerInfo: x is a slot's start and y its length in composite time, so
     * markers at 1 and 3 in a 4-long composite give (0,1), (1,2), (3,1).
     */
    public List<Point2> timeSlots;
    public boolean stillPreview;

    public CompositeProject() {
        comps = new ArrayList<>();
        compNames = new ArrayList<>();
        timeSlots = new ArrayList<>();
        stillPreview = false;
    }

    @Override
    public int getChildCount() {
        return comps.size();
    }

    @Override
    public int getDepth() {
        return -1;
    }

    @Override
    public Transform getTransformAt(float percent) {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Layer2 getParent() {
        return null;
    }

    @Override
    public HResult update(float percent, Transform transform) {
        return HResult.E_NOTIMPL;
    }

    @Override
    public HResult addChild(Layer2 child) {
        return HResult.S_FALSE;
    }

    /**
     * Matches on each composite's getDepth value rather than list position and returns the first
     * match or null; getSibling is the positional lookup.
     */
    @Override
    public Layer2 getChildAt(int index) {
        for (int i = 0; i < comps.size(); i++) {
            Layer2 comp = comps.get(i);

            if (comp.getDepth() == index) {
                return comp;
            }
        }
        return null;
    }

    @Override
    public Layer2 getSibling(int index) {
        Layer2 composite = null;
        if (index >= 0 && index < comps.size()) {
            composite = comps.get(index);
        }
        return composite;
    }

    /**
     * Indents two dots per level and describes nested composites one level deeper; mainComp is
     * also an entry of comps, so its description appears in both sections.
     */
    @Override
    public List<String> describe(int level) {
        List<String> formats = new ArrayList<>();

        String levels = "";
        for (int nLevel = 0; nLevel < level; nLevel++) {
            levels += "..";
        }

        formats.add(levels + "[CLGProject " + hashCode() + ", version " + version + ", usage " + usage + "]\n");

        if (mainComp != null) {
            formats.add(levels + "# MainComp:\n");
            formats.addAll(mainComp.describe(level+1));
        } else {
            formats.add(levels + "# MainCop: null\n");
        }

        formats.add(levels + "# Comps count: " + comps.size() + "\n");
        if (comps.size() > 0) {
            for (Layer2 layer : comps) {
                formats.addAll(layer.describe(level+1));
            }
        }

        formats.add(levels + "[CLGProject " + hashCode() + ", end]\n");

        return formats;
    }

    //! To create a new comp with specific aspect ratio
    //! Transformation for output frames and keyframes:
    //! Scale up the width or height of current reference composition to match target aspect ratio.
    //! Translate the whole composition to match aspect ratio boundary.
    //!
    //! Composite.width & height will be filled.
    public final HResult createExtraComposite(int AspectRatio_X, int AspectRatio_Y, int RefComp_AR_x, int RefComp_AR_y) {
        HResult hRet = HResult.S_OK;
        logDebug("createExtraComposite(%d:%d), ref AR %d:%d", AspectRatio_X, AspectRatio_Y, RefComp_AR_x, RefComp_AR_y);

        Composite extraComp = new Composite();
        Composite refComp = null;
        // First looks for a composite named after the reference ratio, such as 16x9, ignoring
        // case, then falls back to GeometryUtils.findReferenceComposite for the target ratio;
        // refComp is reset after each miss so null after the loop means no name matched.
        String refName = RefComp_AR_x + "x" + RefComp_AR_y;
        for (Layer2 layer : comps) {
            refComp = (Composite) layer;
            if (refComp.getName().equalsIgnoreCase(refName)) {
                logDebug("createExtraComposite(), find reference CLGComposite by name %s", refName);
                break;
            }
            refComp = null;
        }
        if (refComp == null) {
            refComp = GeometryUtils.findReferenceComposite(this, AspectRatio_X, AspectRatio_Y);
        }
        if (refComp == null) {
            logDebug("createExtraComposite(), failed to find reference CLGComposite");
            hRet = HResult.E_FAIL;
            return hRet;
        }

        String newCompName = AspectRatio_X + "x" + AspectRatio_Y;
        extraComp.name = newCompName;
        // The new composite's id and each copied layer's id are the reference ids plus 100.
        extraComp.id = refComp.id + 100;
        int refComp_width = refComp.getWidth();
        int refComp_height = refComp.getHeight();
        int extraComp_width = 0;
        int extraComp_height = 0;
        // A wider-than-tall target keeps the reference height and grows the width; otherwise,
        // square targets included, it keeps the width and grows the height. Dividing by 4,
        // truncating and multiplying by 4 rounds down to a multiple of 4: 1080x1080 to 4:5 gives
        // 5*1080/4 = 1350, then 337.5 truncates to 337, so the height is 1348; 1920x1080 to 64:27
        // gives exactly 2560.
        if (AspectRatio_X > AspectRatio_Y) {
            extraComp_height = refComp_height;
            extraComp_width = (int) ((float) (AspectRatio_X * refComp_height) / (float) AspectRatio_Y / 4.0f) * 4;
        }
        else {
            extraComp_width = refComp_width;
            extraComp_height = (int) ((float) (AspectRatio_Y * refComp_width) / (float) AspectRatio_X / 4.0f) * 4;
        }

        // Half the growth on each axis centres the reference content, for example (2560-1920)/2 =
        // 320 across and 0 down.
        float dx = (float) (extraComp_width - refComp_width) * 0.5f;
        float dy = (float) (extraComp_height - refComp_height) * 0.5f;
        logDebug("  composite size %dx%d (refComp size %dx%d), shift (%f, %f)", extraComp_width, extraComp_height, refComp_width, refComp_height, dx, dy);

        extraComp.width = extraComp_width;
        extraComp.height = extraComp_height;
        extraComp.par = refComp.par;
        extraComp.duration = refComp.duration;

        for (int i = 0; i < refComp.getMarkerCount(); i++) {
            TimeMarker marker = refComp.getMarker(i).copy();
            extraComp.markers.add(marker);
        }
        extraComp.transform = (refComp.transform != null) ? refComp.transform.copy() : null;

        // Only AvLayer children are carried over; each copy gets the +100 id, is shifted by (dx,
        // dy), joins the new composite and receives it through its own addChild.
        for (int i = 0; i < refComp.getChildCount(); i++) {
            Layer2 refLayer = refComp.getSibling(i);
            if (refLayer instanceof AvLayer) {
                AvLayer avLayer = ((AvLayer) refLayer).copy();
                avLayer.layerId += 100;
                avLayer.transform.translate(dx, dy);
                extraComp.addLayer(avLayer);
                avLayer.addChild(extraComp);
            }
        }

        // The composite joins comps and compNames only when attaching the project succeeds, so a
        // failure leaves both lists unchanged.
        hRet = extraComp.addChild(this);
        if (HResult.failed(hRet)) {
            logDebug("createExtraComposite(), failed to call CLGComposite.setParent()");
        } else {
            comps.add(extraComp);
            compNames.add(newCompName);
        }

        return(hRet);
    }

    /**
     * Requires non-empty usage and version attributes and at least one Composite element;
     * Float.parseFloat throws NumberFormatException on a non-numeric version instead of returning
     * a failure code.
     */
    @Override
    public HResult load(Element elm) {
        HResult hRet = HResult.S_OK;
        if (elm == null) {
            return(HResult.E_INVALIDARG);
        }

        // Everything, the timeSlots cache included, is reset first, so a failed load leaves the
        // project partly filled rather than holding the previous document.
        comps.clear();
        compNames.clear();
        timeSlots.clear();
        mainComp = null;
        String sUsage = elm.getAttribute("usage");
        if (!TextUtils.isEmpty(sUsage)) {
            usage = sUsage;
            logInfo("load(), usage \"%s\"", usage);

            sUsage = elm.getAttribute("version");
            if (!TextUtils.isEmpty(sUsage)) {
                version = Float.parseFloat(sUsage);
                logInfo("load(), version \"%f\"", version);
            } else {
                logInfo("load(), failed to parse attribute \"version\"");
                hRet = HResult.E_FAIL;
                return hRet;
            }

            // getElementsByTagName searches all descendants in document order, so Composite
            // elements nested deeper are loaded too.
            NodeList compNodes = elm.getElementsByTagName("Composite");
            if (compNodes == null || compNodes.getLength() == 0) {
                logInfo("load(), failed to parse nodeList \"Composite\"");
                hRet = HResult.E_FAIL;
                return hRet;
            }

            for (int i = 0; i < compNodes.getLength(); i++) {
                Element compNode = (Element) compNodes.item(i);

                Layer2 comp = new Composite();
                logInfo("load(), CLGComposite %d", i);
                hRet = comp.load(compNode);
                if (HResult.failed(hRet)) {
                    logInfo("load(), failed to call CLGComposite.load()");
                    break;
                }

                hRet = comp.addChild(this);
                if (HResult.failed(hRet)) {
                    logInfo("load(), failed to call CLGComposite.setParent()");
                    break;
                }

                // The composite is added before its name is checked, so on a null name comps holds
                // one entry more than compNames and load fails.
                comps.add(comp);
                String compName = comp.getName();
                if (compName == null) {
                    logInfo("load(), failed to get CLGComposite name");
                    hRet = HResult.E_FAIL;
                    break;
                }

                compNames.add(compName);
                if (compName.equals("Main")) {
                    mainComp = comp;
                }
            }

            if (HResult.failed(hRet)) {
                return(hRet);
            }

            // Missing 64x27 or 4x5 composites, with names compared ignoring case, are built from
            // 16x9 and 1x1 references; failing to build either fails the whole load.
            boolean f21x9 = false;
            boolean f4by5 = false;
            if (compNames.size() > 0) {
                for (String compName : compNames) {
                    if (compName.equalsIgnoreCase("64x27")) {
                        f21x9 = true;
                    }
                    if (compName.equalsIgnoreCase("4x5")) {
                        f4by5 = true;
                    }
                }
            }

            if (!f21x9) {
                hRet = createExtraComposite(64, 27, 16, 9);
                if (HResult.failed(hRet)) {
                    logDebug("load(), failed to create 21:9 Composite");
                    return(hRet);
                }
            }
            if (!f4by5) {
                hRet = createExtraComposite(4, 5, 1, 1);
                if (HResult.failed(hRet)) {
                    logDebug("load(), failed to create 4:5 Composite");
                    return(hRet);
                }
            }

            return(hRet);

        } else {
            logInfo("load(), failed to parse attribute \"usage\"");
            hRet = HResult.E_FAIL;
            return hRet;
        }
    }

    @Override
    public Path getPath(float transform, Matrix transMatrix) {
        return null;
    }

    /**
     * Builds the composite-to-viewport matrix, then applies the wrapper composite at script
     * progress. The mask size is width minus left by height minus top; the scale maps composite
     * pixels onto it and the translation moves them to the viewport's top-left, so a 2160x3840
     * composite into a viewport at (0,0) with width 1080 and height 1920 gets scale 0.5 on both
     * axes.
     */
    @Override
    public HResult applyTransform(float	themeProgress, Matrix	transMatrix)
    {
        HResult hRet = HResult.E_FAIL;
        float scriptProgress;

        Composite wrapperComp = GeometryUtils.findWrapperComposite(this, resources);
        if (wrapperComp == null) {
            logError("getLayerBoundRect(), cannot get comp");
            return(hRet);
        }

        Rect2<Float> viewport = resources.getViewport();
        float Mask_Width = viewport.width - viewport.left;
        float Mask_Height = viewport.height - viewport.top;

        int comp_Width = wrapperComp.getWidth();
        int comp_Height = wrapperComp.getHeight();
        Matrix transformMatrix = new Matrix();
        transformMatrix.setScale(Mask_Width / comp_Width, Mask_Height / comp_Height);
        transformMatrix.postTranslate(viewport.left, viewport.top);

        // The wrapper is reattached and given the current canvas and settings on every call,
        // before its transform is applied.
        hRet = wrapperComp.addChild(this);
        if (HResult.failed(hRet)) {
            logError("draw(), fail to wrapperComp.setParent");
            return hRet;
        }

        hRet = wrapperComp.setResources(canvas, resources);
        if (HResult.failed(hRet)) {
            logError("draw(), fail to wrapperComp.setResources");
            return hRet;
        }

        if (stillPreview) {
            scriptProgress = getStillScriptProgress(mainComp);
        } else {
            scriptProgress = mapOutputProgressToScriptProgress(mainComp, themeProgress);
        }
        logDebug("draw(), stillPreview %b, Output progress(%f) => script progress(%f)", stillPreview, themeProgress, scriptProgress);

        hRet = wrapperComp.applyTransform(scriptProgress, transformMatrix);

        return hRet;
    }

    @Override
    public HResult setResources(Canvas canvas, CanvasSettings resources) {
        // resources must be non-null; its far plane is only logged here, while
        // mapOutputProgressToScriptProgress divides it by 1000 to get the output length.
        float duration = resources.getFarPlane();
        logDebug("setResources(), duration %f", duration);
        this.canvas = canvas;
        this.resources = resources;
        return HResult.S_OK;
    }

    /**
     * Progress for a single still frame: the first slot's length over the comp duration. Example:
     * first marker at 2 with duration 8 gives 0.25. With no markers the whole comp is the first
     * slot, giving 1. Returns -1 when markers can't be read.
     */
    public float getStillScriptProgress(Layer2 layer) {
        float scriptProgress;
        HResult hRet = parseMarkerInfo(layer);
        if (HResult.failed(hRet)) {
            logError("_getStillScriptProgress(), fail to _parseMarkerInfo()");
            scriptProgress = -1.0f;
        } else {
            // Casting null succeeds in Java, so a null layer with already cached slots reaches the
            // -1 branch, while a layer of another type throws ClassCastException.
            Composite comp = (Composite) layer;
            if (comp != null) {
                float comp_duration = comp.getDuration();
                scriptProgress = timeSlots.isEmpty() ? 1.0f : timeSlots.get(0).y / comp_duration;
            } else {
                logError("_getStillScriptProgress(), cannot get comp");
                scriptProgress = -1.0f;
            }
        }
        logDebug("_getStillScriptProgress(): %f", scriptProgress);

        return scriptProgress;
    }

    /**
     * Fits the main composite's marker slots to the output length D = far plane / 1000 against
     * composite duration C, choosing a branch by slot count; -1 signals a marker or type failure
     * and is handed to callers as is.
     */
    public float mapOutputProgressToScriptProgress(Layer2 layer, float themeProgress) {
        float scriptProgress;
        HResult hRet = parseMarkerInfo(layer);
        if (HResult.failed(hRet)) {
            logError("_mapOutputProgressToScriptProgress(), fail to _parseMarkerInfo()");
            scriptProgress = -1.0f;
        } else {

            Composite comp = (Composite) layer;
            if (comp != null) {
                float sum;
                float myTime;
                float duration = resources.getFarPlane() / 1000.0f;
                float comp_duration = comp.getDuration();
                // No markers: output progress passes through unchanged.
                if (timeSlots.size() == 0) {
                    sum = themeProgress * comp_duration;
                    scriptProgress = sum / comp_duration;
                } else if (1 == timeSlots.size()) {
                    myTime = duration * themeProgress;
                    if (GeometryUtils.isGreaterOrEqual(myTime, comp_duration)) {
                        sum = comp_duration;
                    } else {
                        sum = myTime;
                    }
                    scriptProgress = sum / comp_duration;
                } else if (2 == timeSlots.size()) {
                    sum = Math.max(duration - comp_duration, 0.0f);
                    myTime = duration * themeProgress;
                    if (!GeometryUtils.isLessOrEqual(myTime, timeSlots.get(0).y)) {
                        if (GeometryUtils.isGreaterOrEqual(myTime, timeSlots.get(0).y + sum)) {
                            myTime -= sum;
                        }
                        else {
                            myTime = timeSlots.get(0).y;
                        }
                    }
                    scriptProgress = myTime / comp_duration;
                } else if (3 == timeSlots.size()) {
                    myTime = themeProgress * duration;
                    // Output shorter than the composite: the middle is skipped by holding the
                    // intro's last frame, then jumping into the outro so the end lands on C. With
                    // slots 1,4,1 and D=4, sum is 2; t=2 holds at 1 and t=3.5 becomes 3.5-2+4 =
                    // 5.5.
                    if (!GeometryUtils.isGreaterOrEqual(duration, comp_duration)) {
                        sum = Math.max(duration - timeSlots.get(0).y - timeSlots.get(2).y, 0.0f);
                        logDebug("_mapOutputProgressToScriptProgress(), still mode, duration %f", sum);

                        if (!GeometryUtils.isLessOrEqual(myTime, timeSlots.get(0).y)) {
                            if (!GeometryUtils.isGreaterOrEqual(myTime, timeSlots.get(0).y + sum)) {
                                myTime = timeSlots.get(0).y;
                            }
                            else {
                                myTime = myTime - sum + timeSlots.get(1).y;
                            }
                        }
                    } else {
                        // Output at least as long as the composite: the middle slot repeats, then
                        // holds its end, before the outro plays.
                        sum = Math.max(duration - timeSlots.get(0).y - timeSlots.get(2).y, 0.0f);
                        logDebug("_mapOutputProgressToScriptProgress(), animation mode, duration %f", sum);
                        if (!GeometryUtils.isLessOrEqual(myTime, timeSlots.get(0).y)) {
                            if (!GeometryUtils.isGreaterOrEqual(myTime, timeSlots.get(0).y + sum)) {
                                // the middle slot loops for as many whole repeats as fit in the extra time
                                int nLoop = (int) (sum / timeSlots.get(1).y);
                                // Which repeat of the middle slot t falls in: with slots 1,2,1 and
                                // D=9, sum is 7 and nLoop 3; t=4 is repeat 1 and maps to 4-2 = 2,
                                // while t=7.5 is repeat 3 and holds at 1+2 = 3.
                                int nSlotNo = (int) ((myTime - timeSlots.get(0).y) / timeSlots.get(1).y);
                                if (nSlotNo < nLoop) {
                                    myTime = myTime - (timeSlots.get(1).y * (float) nSlotNo);
                                }
                                else {
                                    myTime = timeSlots.get(1).x + timeSlots.get(1).y;
                                }
                            }
                            else {
                                // After the middle's share the outro plays from the middle's end,
                                // so t=8.5 gives 8.5-7+2 = 3.5 and t=9 gives 4.
                                myTime = myTime - sum + timeSlots.get(1).y;
                            }
                        }
                    }
                    scriptProgress = myTime / comp_duration;
                } else {
                    logError("_mapOutputProgressToScriptProgress(), unsupported timeSlot size %d", timeSlots.size());
                    scriptProgress = -1.0f;
                }
            } else {
                logError("_mapOutputProgressToScriptProgress(), cannot get comp");
                scriptProgress = -1.0f;
            }
        }
        logDebug("_mapOutputProgressToScriptProgress(%f): %f", themeProgress, scriptProgress);
        return scriptProgress;
    }

    /**
     * When timeSlots already holds slots the layer is not read, so the slots keep describing the
     * first parsed composite until load clears them. Each marker closes a slot that starts at the
     * previous marker or at 0, so marker times are taken to be ascending.
     */
    public HResult parseMarkerInfo(Layer2 layer) {
        HResult hRet = HResult.S_OK;
        if (timeSlots.size() > 0) {
            return(hRet);
        }

        float lastTime = 0.0f;
        Composite comp = (Composite) layer;
        if (comp != null) {
            int count = comp.getMarkerCount();
            // With no markers the list stays empty, which the zero-slot branch treats as plain
            // pass-through.
            if (count == 0) {
                return hRet;
            }
            for (int i = 0; i < count; i++) {
                TimeMarker marker = comp.getMarker(i);
                if (marker == null) {
                    logError("_parseMarkerInfo(), cannot get marker %d", i);
                    hRet = HResult.E_FAIL;
                    break;
                }
                logDebug("_parseMarkerInfo(), marker %d, time %f (%s)", i, marker.time, marker.getComment());
                Point2 slot = new Point2();
                slot.x = lastTime;
                slot.y = marker.time - lastTime;
                timeSlots.add(slot);
                lastTime = marker.time;
            }

            float duration = comp.getDuration();
            // A tail slot is added unless the last marker lies at the composite's end within
            // approxEquals tolerance.
            if (!GeometryUtils.approxEquals(duration, lastTime)) {
                Point2 slot = new Point2();
                slot.x = lastTime;
                slot.y = duration - lastTime;
                timeSlots.add(slot);
            }
        } else {
            logError("_parseMarkerInfo(), cannot get comp");
            hRet = HResult.E_FAIL;
        }

        return(hRet);
    }

    public void setStillPreviewMode(boolean needToSetFrame) {
        logDebug("setStillPreviewMode(%b)", needToSetFrame);
        stillPreview = needToSetFrame;
    }

    /**
     * Returns, for each requested index, the path of that mainComp child at the current script
     * progress, mapped into mask space. Indices whose child is missing, is not a PathSource or
     * yields a null path are skipped, so the list can be shorter than layerIndices and its
     * positions need not match; any setup failure returns an empty list.
     */
    public List<Path> getLayerBoundsList(float percent, List<Integer> layerIndices, float tolerance) {
        float scriptProgress;
        List<Path> boundsList = new ArrayList<>();

        HResult hRet = HResult.E_FAIL;
        Composite wrapperComp = GeometryUtils.findWrapperComposite(this, resources);
        if (wrapperComp == null) {
            logError("getLayerBoundsList(), cannot get comp");
            return(boundsList);
        }

        Rect2<Float> viewport = resources.getViewport();
        float Mask_Width = viewport.width - viewport.left;
        float Mask_Height = viewport.height - viewport.top;

        float comp_Width = wrapperComp.getWidth();
        float comp_Height = wrapperComp.getHeight();
        hRet = wrapperComp.addChild(this);
        if (HResult.failed(hRet)) {
            logError("getLayerBoundsList(), fail to wrapperComp.setParent");
            return(boundsList);
        }

        hRet = wrapperComp.setResources(canvas, resources);
        if (HResult.failed(hRet)) {
            logError("getLayerBoundsList(), fail to wrapperComp.setResources");
            return(boundsList);
        }

        if (stillPreview) {
            scriptProgress = getStillScriptProgress(mainComp);
        } else {
            scriptProgress = mapOutputProgressToScriptProgress(mainComp, percent);
        }
        logDebug("getLayerBoundsList(), Output progress(%f) => script progress(%f), extendSize %f", percent, scriptProgress, tolerance);

        // The wrapper's first child must be an AvLayer; its matrix at script progress followed by
        // the composite-to-mask scale maps paths into output space, and unlike applyTransform no
        // viewport offset is added.
        AvLayer avLayer = (AvLayer) wrapperComp.getSibling(0);
        Matrix transMatrix = avLayer.buildMatrix(scriptProgress);

        Matrix windowMatrix = new Matrix();
        windowMatrix.setScale(Mask_Width / comp_Width, Mask_Height / comp_Height);
        transMatrix.postConcat(windowMatrix);

        float extendSize = 0.0f;
        // Converts tolerance from output units into path units by measuring how long a horizontal
        // vector of that length becomes: if the matrix scales by 2, tolerance 4 maps to length 8,
        // scale is 2 and extendSize is 2, which grows back to 4 once transformed. Only the x
        // direction is measured.
        if (tolerance > 0.0f) {
            float[] pointsSrc = new float[4];
            pointsSrc[0] = 0;
            pointsSrc[1] = 0;
            pointsSrc[2] = tolerance;
            pointsSrc[3] = 0;
            transMatrix.mapPoints(pointsSrc);
            float distance = PointF.length(pointsSrc[2] - pointsSrc[0], pointsSrc[3] - pointsSrc[1]);
            logDebug("  mapped points (%f, %f) (%f, %f), distance %f", pointsSrc[0], pointsSrc[1], pointsSrc[2], pointsSrc[3], distance);
            float scale = distance / tolerance;
            extendSize = tolerance / scale;
            logDebug("  update extendSize as %f, by scale %f", extendSize, scale);
        }

        for (Integer layerIndex : layerIndices) {
            Layer2 layer = mainComp.getChildAt(layerIndex);
            if (layer == null || (!(layer instanceof PathSource))) {
                logDebug("  id: %d, unknown item: %s", layerIndex, (layer != null) ? layer.describe(0) : "NULL");
                continue;
            }

            Path path = ((PathSource) layer).buildPath(scriptProgress, extendSize);
            if (path != null) {
                Path outPath = new Path();
                path.transform(transMatrix, outPath);

                boundsList.add(outPath);
            } else {
                logDebug("  id: %d, item: %s, null bound", layerIndex, layer.describe(0));
            }
        }

        logDebug("getLayerBoundsList(), Output progress(%f), done with bounds count %d", percent, boundsList.size());
        return(boundsList);
    }
}
