/*
 * Loads a shape layer from an XML element and, at any progress value, turns its keyframed content
 * into Android Paths and Paints. The content is a vertex path, a rectangle or an ellipse, with
 * optional trim paths. load fills the fields, addChild stores the parent composite and
 * setResources supplies the canvas and the settings whose near-plane value goes into every
 * interpolation; the path and draw methods rely on all three. buildPath, getPath and
 * applyTransform share one pipeline: interpolate the layer transform, combine it with the
 * transform of the layer named by parentId, build the content outline, trim it, widen it by the
 * stroke, then transform it. The outline of non-animated content is kept in cachedPath, which
 * applyTrimPaths may replace with a copy restarted at another point, and later calls reuse it.
 */
package anim.curve;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Leaf layer: it has no children, and the Layer2 passed to addChild becomes its parent. Content
 * kinds are checked in the fixed order shape, rectangle, ellipse. isFillEnabled,
 * getInterpolatedPath and several other accessors consult only the first one present, while
 * getFillPaint and getStrokePaint take the first whose fill or stroke is enabled.
 */
public class ShapeLayer implements PathSource {

    /**
     * Target of applyTransform's drawing, and the source of the size of the off-screen bitmap used
     * for mattes; set by setResources.
     */
    public Canvas mCanvas;
    /**
     * Containing layer, set by addChild. The path and draw methods cast it to Composite and use
     * its duration and its children.
     */
    public Layer2 parent;
    public int layerId;
    public String name;
    /**
     * Visible time window, in the units of parent.getDuration() * progress; buildPath and
     * applyTransform produce nothing outside it, and both ends count as inside.
     */
    public float inPoint;
    public float outPoint;
    /**
     * Passed to the parent's getChildAt to find the layer whose transform is combined with this
     * one; -1 means there is none.
     */
    public int parentId;
    /**
     * Index of the matte layer in the parent, handed to GeometryUtils together with matteType; -1
     * means no matte.
     */
    public int matteId;
    public MatteType matteType;
    /**
     * Layer transform keyframes, read from the Transform child by load and interpolated on every
     * path, transform or draw call.
     */
    public KeyFrameSet transform;
    public boolean visible;
    public LayerType layerType;
    public boolean is3D;
    /**
     * At most one of each content kind is loaded from Contents; when several are present, the
     * order shape, rectangle, ellipse decides which one builds the outline.
     */
    public PathShape shapeContent;
    public RectangleShape rectangleContent;
    public EllipseShape ellipseContent;
    /**
     * Optional trim keyframes; while null, applyTrimPaths returns a plain copy of the outline.
     */
    public KeyFrameRange trimPaths;
    /**
     * Set by setResources. buildPath returns null while it is null, and the other path and draw
     * methods dereference it.
     */
    public CanvasSettings timeline=null;
    /**
     * Outline kept between calls. getInterpolatedPath rebuilds it unless cachePath holds and it is
     * already set, and applyTrimPaths replaces it with the reordered copy.
     */
    public Path cachedPath;
    /**
     * load clears this when any path, size, position or transform keyframe list of the content has
     * more than one entry, so animated outlines are rebuilt for each progress.
     */
    public boolean cachePath=true;
    /**
     * True once cachedPath holds reorderPathData's output. getInterpolatedPath resets it whenever
     * it builds a fresh outline, so the next trim reorders again.
     */
    private boolean cachedPathReordered=false;

    /**
     * Looks only at the first content present. For example, a shape without a fill next to a
     * rectangle with an enabled fill gives false, although getFillPaint would still use the
     * rectangle's fill.
     */
    public boolean isFillEnabled() {
        if(shapeContent!=null)
        {
            if(shapeContent.fill!=null)
                return shapeContent.fill.enabled;
            else
                return false;
        }
        else if(rectangleContent!=null)
        {
            if(rectangleContent.fill!=null)
                return  rectangleContent.fill.enabled;
            else
                return false;
        }
        else if(ellipseContent!=null)
        {
            if(ellipseContent.fill!=null)
                return ellipseContent.fill.enabled;
            else
                return false;
        }
        else
        {
            return false;
        }
    }
    /**
     * Same rule as isFillEnabled, applied to the stroke: only the first content present is
     * consulted.
     */
    public boolean isStrokeEnabled() {
        if(shapeContent!=null)
        {
            if(shapeContent.stroke!=null)
                return shapeContent.stroke.enabled;
            else
                return false;
        }
        else if(rectangleContent!=null)
        {
            if(rectangleContent.stroke!=null)
                return  rectangleContent.stroke.enabled;
            else
                return false;
        }
        else if(ellipseContent!=null)
        {
            if(ellipseContent.stroke!=null)
                return ellipseContent.stroke.enabled;
            else
                return false;
        }
        else
        {
            return false;
        }
    }
    /**
     * Always returns E_NOTIMPL; a shape layer does no per-time update through this call.
     */
    @Override
    public HResult update(float currTime, Transform parentTransform)
    {
        return HResult.E_NOTIMPL;
    }

    /**
     * Returns the layer's outline at progress after its own and its parent layer's transform,
     * widened by the stroke. It returns null when the layer is hidden, has no settings, lies
     * outside inPoint..outPoint, or any step fails. With a matte, the matted outline from
     * GeometryUtils is returned. A positive extendSize then grows the result around its centre.
     */
    @Override
    public Path buildPath(float progress, float extendSize) {

        if (!visible)
            return null;

        // Without setResources there is no near-plane value to pass to the interpolation calls
        // below.
        if(this.timeline==null)
            return null;

        HResult res = HResult.S_OK;

        ShapeLayer layer = this;

        Path bound = null;

        Layer2 parent_temp = layer.getParent();
        if (null == parent_temp) {
            logDebug("getLayerBound(), failed to getParent()");
            res = HResult.E_FAIL;
        } else {
            Composite parent = (Composite) parent_temp;
            if (null == parent) {
                logDebug("getLayerBound(), parent is not CLGComposite");
                res = HResult.E_FAIL;
            } else {
                int id = layer.layerId;
                String psName = layer.name;
                logDebug("getLayerBound(), id %d(%s), progress %f, extendSize %f",id,psName,progress,extendSize);
                // Progress is a fraction of the parent's duration: with duration 300 and progress
                // 0.5 the layer time is 150, which must lie within [inPoint, outPoint].
                float currTime = parent.getDuration() * progress;
                // Out of range leaves res at S_OK and bound null, so null is returned while the
                // final log still reports success.
                if (layer.inPoint > currTime || layer.outPoint < currTime) {
                    logDebug("getLayerBound(), currTime %f out of range (%f, %f))",currTime,layer.inPoint,layer.outPoint);
                } else {
                    // The near-plane value and the parent duration are passed on unchanged to
                    // every later interpolation in this method.
                    InterpolatedValues pInterpolatedValues = layer.transform.interpolate(progress, this.timeline.getNearPlane(), parent.getDuration(), layer.is3D);
                    if (null == pInterpolatedValues) {
                        logDebug("getLayerBound(), failed to call m_transform.getInterpolatedValues()");
                        res = HResult.E_FAIL;
                    } else {
                        Transform pvtParent = null;
                        int parentId = layer.parentId;
                        // The parent layer is looked up by using parentId directly as the index
                        // for the Composite's getChildAt. Its transform at the same progress is
                        // later folded into M1, and failing to find it ends the method at once
                        // with null.
                        if (parentId != -1) {
                            Layer2 child = parent.getChildAt(parentId);
                            if (null == child) {
                                logDebug("getLayerBound(), fail to call getChildById(%d).",parentId);
                                res = HResult.E_FAIL;
                            } else {
                                pvtParent = child.getTransformAt(progress);
                            }
                        }
                        if (res != HResult.S_OK)
                        {
                            logDebug("getLayerBound(), id %d(%s), progress %f, done with result %s",layerId,name,progress,res);
                            return bound;
                        }
                        boolean is3D = layer.is3D;
                        // 3D layers are rejected; only the 2D matrix form is built.
                        if (is3D) {
                            logDebug("getLayerBound(), 3D mode is unsupported");
                            res = HResult.E_FAIL;
                        } else {
                            // The parent layer's transform is passed only when parentId is set, so
                            // a layer without a parent uses its own values alone.
                            Matrix M1 = GeometryUtils.buildMatrix(pInterpolatedValues, layer.parentId == -1 ? null : pvtParent);
                            float tPoint = timeline.getNearPlane();
                            float nDuration = parent.getDuration();
                            // The stroke paint is used here only for widening: its width, cap and
                            // join decide the area widenOutline produces.
                            Paint paint = getStrokePaint(progress, tPoint, nDuration);
                            Path interpolatedOutline = getInterpolatedPath(progress, tPoint, nDuration);
                            if (null == interpolatedOutline) {
                                logDebug("getLayerBound(), fail to call _getInterpolatedPath()");
                                res =HResult. E_FAIL;
                            } else {

                                // Trimming runs on the untransformed outline, so trim fractions
                                // are measured along the shape's own length.
                                Path trimedOutline = applyTrimPaths(progress, tPoint, nDuration, interpolatedOutline);
                                if (null == trimedOutline) {
                                    logDebug("getLayerBound(), fail to call _applyTrimPaths2()");
                                    res = HResult.E_FAIL;
                                } else {
                                    if ((null != this.trimPaths) && (null == trimedOutline)) {
                                        logDebug("getLayerBound(), (null != m_trimPaths) && (null == trimedOutline)");
                                    }
                                    else
                                    {
                                        // With a stroke of nonzero width the bound becomes the
                                        // area the stroke covers; otherwise it is the trimmed
                                        // outline itself.
                                        Path pWidenedOutline = widenOutline(paint,trimedOutline);
                                        if (null == pWidenedOutline) {
                                            logDebug("getLayerBound(), fail to call _widenOutline()");
                                            res = HResult.E_FAIL;
                                        } else {
                                            Path path = new Path();
                                            // Transforming into a new Path leaves pWidenedOutline
                                            // unchanged.
                                            pWidenedOutline.transform(M1, path);
                                            // With a matte, GeometryUtils receives the transformed
                                            // outline and a fresh identity matrix and returns the
                                            // matted result, which becomes the bound; a null
                                            // result ends the method with null.
                                            if (-1 != layer.matteId) {
                                                Matrix pMatrix = new Matrix();
                                                Path pMattedOutline = GeometryUtils.getMattedOutline(progress, layer.getParent(), layer.matteId, layer.matteType, pMatrix, path);
                                                if (null == pMattedOutline) {
                                                    logDebug("getLayerBound(), fail to call _getMattedOutline()");
                                                    res = HResult.E_FAIL;
                                                    logDebug("getLayerBound(), id %d(%s), progress %f, done with result %s",layerId,name,progress,res);
                                                    return bound;
                                                }
                                                bound = pMattedOutline;
                                            }
                                            if (-1 == layer.matteId) {
                                                bound = path;
                                            }

                                            //! apply extend from bound
                                            if(extendSize>0)
                                            {
                                                // Scaling about the centre grows each side by
                                                // extendSize. For example, a 100 x 50 bound centred
                                                // at (200, 100) with extendSize 5 gets factors
                                                // 110/100 and 60/50 and becomes 110 x 60 around the
                                                // same centre.
                                                float path_width,path_height,extend_x,extend_y,center_x,center_y;
                                                RectF rcClipBox = new RectF();
                                                bound.computeBounds(rcClipBox, false);
                                                path_width = rcClipBox.width();
                                                path_height = rcClipBox.height();

                                                center_x = rcClipBox.centerX();
                                                center_y = rcClipBox.centerY();

                                                extend_x=extendSize*2;
                                                extend_y=extendSize*2;

                                                Matrix matrix=new Matrix();
                                                matrix.setTranslate(-center_x,-center_y);
                                                matrix.postScale((path_width+extend_x)/path_width,(path_height+extend_y)/path_height);
                                                matrix.postTranslate(center_x,center_y);
                                                bound.transform(matrix);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }

            }
        }


        logDebug("getLayerBound(), id %d(%s), progress %f, done with result %s",layerId,name,progress,res);

        return bound;
    }

    /**
     * Returns the LayerType set by load, which accepts only LT_SHAPE.
     */
    @Override
    public LayerType getCurve() {
        return this.layerType;
    }

    /**
     * The layer id doubles as the depth value.
     */
    @Override
    public int getDepth() {
        return this.layerId;
    }


    /**
     * Reads the attributes Id, Name, inPoint, outPoint, MatteId, MatteType, Visible, ParentId and
     * Type in that order. It stops with E_FAIL at the first one that is missing or empty, then
     * loads the Contents and Transform children. Fields read before a failure keep their new
     * values. A null element gives E_INVALIDARG.
     */
    @Override
    public HResult load(Element pElement)
    {
        if (null == pElement) {
            return HResult.E_INVALIDARG;
        }

        HResult res = HResult.S_OK;
        String pStr;

        // The do-while(false) lets each failed step break straight to the common return.
        do {
            pStr = pElement.getAttribute("Id");
            if (TextUtils.isEmpty(pStr)) {
                logInfo("load(), failed to parse attribute \"Id\"");
                res = HResult.E_FAIL;
                break;
            }
            // Integer.parseInt throws NumberFormatException on non-numeric text instead of
            // returning a failure code; the same holds for the other numeric attributes.
            this.layerId = Integer.parseInt(pStr);
            logInfo("load(), id \"%d\"", layerId);

            pStr = pElement.getAttribute("Name");
            if (TextUtils.isEmpty(pStr)) {
                logInfo("load(), failed to parse attribute \"Name\"");
                res = HResult.E_FAIL;
                break;
            }
            this.name = pStr;
            logInfo("load(), name \"%s\"", pStr);


            pStr = pElement.getAttribute("inPoint");
            if (TextUtils.isEmpty(pStr)) {
                logInfo("load(), failed to parse attribute \"inPoint\"");
                res = HResult.E_FAIL;
                break;
            }
            this.inPoint = Float.parseFloat(pStr);
            logInfo("load(), inPoint \"%f\"", this.inPoint);

            pStr = pElement.getAttribute("outPoint");
            if (TextUtils.isEmpty(pStr)) {
                logInfo("load(), failed to parse attribute \"outPoint\"");
                res = HResult.E_FAIL;
                break;
            }
            this.outPoint = Float.parseFloat(pStr);
            logInfo("load(), outPoint \"%f\"", this.outPoint);


            pStr = pElement.getAttribute("MatteId");
            if (TextUtils.isEmpty(pStr)) {
                logInfo("load(), failed to parse attribute \"MatteId\"");
                res = HResult.E_FAIL;
                break;
            }
            this.matteId = Integer.parseInt(pStr);
            logInfo("load(), matteId \"%d\"", matteId);


            pStr = pElement.getAttribute("MatteType");
            if (TextUtils.isEmpty(pStr)) {
                logInfo("load(), failed to parse attribute \"MatteType\"");
                res = HResult.E_FAIL;
                break;
            }
            // Matching is exact and case-sensitive. An unknown value returns E_FAIL directly,
            // leaving Visible, ParentId, Type and the children unread.
            if (pStr.equals("No")) {
                this.matteType = MatteType.MT_NONE;
                logInfo("load(), matteType \"MT_NONE\"");
            } else if (pStr.equals("Alpha")) {
                this.matteType = MatteType.MT_ALPHA;
                logInfo("load(), matteType \"MT_ALPHA\"");
            } else if (pStr.equals("A_Inv")) {
                this.matteType = MatteType.MT_ALPHAINV;
                logInfo("load(), matteType \"MT_ALPHAINV\"");
            } else {
                logInfo("load(), unknown \"MatteType\" attribute: %s", pStr);
                return HResult.E_FAIL;
            }


            pStr = pElement.getAttribute("Visible");
            if (TextUtils.isEmpty(pStr)) {
                logInfo("load(), failed to parse attribute \"Visible\"");
                res = HResult.E_FAIL;
                break;
            }
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other
            // non-empty text makes the layer invisible.
            this.visible = Boolean.parseBoolean(pStr);
            logInfo("load(), visible \"%b\"", visible);


            pStr = pElement.getAttribute("ParentId");
            if (TextUtils.isEmpty(pStr)) {
                logInfo("load(), failed to parse attribute \"ParentId\"");
                res = HResult.E_FAIL;
                break;
            }
            this.parentId = Integer.parseInt(pStr);
            logInfo("load(), parentId \"%d\"", parentId);


            pStr = pElement.getAttribute("Type");
            if (TextUtils.isEmpty(pStr)) {
                logInfo("load(), failed to parse attribute \"Type\"");
                res = HResult.E_FAIL;
                break;
            }
            // ShapeLayer is the only accepted Type.
            if (pStr.equals("ShapeLayer")) {
                this.layerType = LayerType.LT_SHAPE;
                logInfo("load(), layerType \"LT_SHAPE\"");
            } else {
                logInfo("load(), invalid \"Type\" attribute: %s", pStr);
                res = HResult.E_FAIL;
                break;
            }


            // Children are scanned in document order. Contents and Transform tag names match in
            // any letter case, and other elements are ignored.
            NodeList pChildNodes = pElement.getChildNodes();
            Element pContentNode = null;
            Element pTransformNode = null;
            for (int i = 0; i < pChildNodes.getLength(); i++) {
                // Child nodes that are not elements, such as text, whitespace or comments, are
                // skipped.
                if (!(pChildNodes.item(i) instanceof Element))
                    continue;
                Element pNode = (Element) pChildNodes.item(i);
                String tagName = pNode.getTagName();
                if (tagName.equalsIgnoreCase("Contents")) {
                    pContentNode = pNode;
                    // a failed content load stops reading the remaining children
                    boolean contentsFailed = false;
                    contents:
                    {
                        do {
                            // getElementsByTagName searches all descendants of Contents, and only
                            // the first match of each kind is loaded. Shape, rectangle, ellipse
                            // and trim paths may therefore all be loaded together.
                            NodeList shapeNodes = pNode.getElementsByTagName("Shape");
                            if (shapeNodes==null||shapeNodes.getLength()<1)
                                break;
                            Element shapeNode = (Element) shapeNodes.item(0);
                            if (shapeNode==null)
                                break;
                            shapeContent=new PathShape();
                            res=shapeContent.load(shapeNode);
                            // A failed sub-load leaves its content field assigned and abandons the
                            // rest of the Contents block through the labelled break.
                            if(HResult.failed(res))
                            {
                                logInfo("load(), fail to call CLGShape.load()");
                                contentsFailed = true;
                                break contents;
                            }
                            // detect cachePath
                            if(shapeContent.m_Path.keyFrames.size()>1)
                                cachePath=false;

                        } while (false);

                        do {
                            NodeList rectNodes = pNode.getElementsByTagName("Rectangle");
                            if (rectNodes == null || rectNodes.getLength() < 1)
                                break;
                            Element rectNode = (Element) rectNodes.item(0);
                            if (rectNode == null)
                                break;
                            rectangleContent = new RectangleShape();
                            res = rectangleContent.load(rectNode);
                            if (HResult.failed(res)) {
                                logInfo("load(), fail to call CLGRectangle.load()");
                                contentsFailed = true;
                                break contents;
                            }
                            //detect cachePath
                            if(rectangleContent.m_Rect.positionKeyFrames.size()>1 || rectangleContent.m_Rect.roundnessKeyFrames.size()>1 || rectangleContent.m_Rect.sizeKeyFrames.size()>1)
                                cachePath=false;
                            if(rectangleContent.m_Transform.anchorPoints.size()>1 || rectangleContent.m_Transform.opacities.size()>1 ||
                                    rectangleContent.m_Transform.positions.size()>1 || rectangleContent.m_Transform.positionXs.size()>1 ||
                                    rectangleContent.m_Transform.positionYs.size()>1 || rectangleContent.m_Transform.rotations.size()>1 ||
                                    rectangleContent.m_Transform.scales.size()>1 || rectangleContent.m_Transform.opacities.size()>1
                                    )
                                cachePath=false;



                        } while (false);


                        do {
                            NodeList ellipseNodes = pNode.getElementsByTagName("Ellipse");
                            if (ellipseNodes == null || ellipseNodes.getLength() < 1)
                                break;
                            Element ellipseNode = (Element) ellipseNodes.item(0);
                            if (ellipseNode == null)
                                break;
                            ellipseContent = new EllipseShape();
                            res = ellipseContent.load(ellipseNode);
                            if (HResult.failed(res)) {
                                logInfo("load(), fail to call CLGEllipse.load()");
                                contentsFailed = true;
                                break contents;
                            }
                            //detect cachePath
                            if(ellipseContent.ellipsePath.positionKeyFrames.size()>1 || ellipseContent.ellipsePath.sizeKeyFrames.size()>1)
                                cachePath=false;
                            if(ellipseContent.transform.anchorPoints.size()>1 || ellipseContent.transform.positions.size()>1 ||
                                    ellipseContent.transform.positionXs.size()>1 || ellipseContent.transform.positionYs.size()>1 ||
                                    ellipseContent.transform.rotations.size()>1 || ellipseContent.transform.scales.size()>1 ||
                                    ellipseContent.transform.opacities.size()>1
                            )
                                cachePath=false;


                        } while (false);

                        do {
                            NodeList trimNodes = pNode.getElementsByTagName("TrimPaths");
                            if (trimNodes == null || trimNodes.getLength() < 1)
                                break;
                            Element trimNode = (Element) trimNodes.item(0);
                            if (trimNode == null)
                                break;
                            // Trim keyframes leave cachePath alone, because trimming writes into a
                            // new path on each call rather than into the cached outline.
                            trimPaths = new KeyFrameRange();
                            res = trimPaths.load(trimNode);
                            if (HResult.failed(res)) {
                                logInfo("load(), fail to call CLGTrimPaths.load()");
                                contentsFailed = true;
                                break contents;
                            }
                        } while (false);
                    }
                    // This break leaves only the child loop; res still holds the failure and is
                    // returned after the checks below.
                    if (contentsFailed)
                        break;
                } else if (tagName.equalsIgnoreCase("Transform")) {
                    pTransformNode = pNode;
                    this.transform = new KeyFrameSet();
                    // On failure the break leaves the child loop with res failed. A Contents
                    // element that comes later is then never reached, and the missing-Contents
                    // check returns E_FAIL.
                    res = this.transform.load(pNode);
                    if (HResult.failed(res)) {
                        logInfo("load(), fail to call CLGTransform.load()");
                        break;
                    }
                }
            }
            // A missing Contents returns at once; a missing Transform only marks res, with the
            // same E_FAIL outcome.
            if (null == pContentNode) {
                logInfo("load(), failed to get element \"Contents\"");
                return HResult.E_FAIL;
            }
            if (null == pTransformNode) {
                logInfo("load(), failed to get element \"Transform\"");
                res = HResult.E_FAIL;
            }
        } while (false);


        return res;
    }

    /**
     * Returns this layer's transform at progress, or null on any failure. buildPath, getPath and
     * applyTransform ask for it from the layer named by parentId. Anchor is copied into
     * translation and position into skew, and scale is divided by 100, so a scale of 150 becomes
     * 1.5.
     */
    @Override
    public Transform getTransformAt(float progress) {

        Layer2 parent_temp = getParent();
        if (null == parent_temp) {
            logDebug("getItemTransform(), failed to getParent()");
        } else {
            Composite parent = (Composite) parent_temp;
            if (null == parent) {
                logDebug("getItemTransform(), parent is not CLGComposite");
            } else {
                // timeline is dereferenced here without a check, so setResources must have run
                // first.
                InterpolatedValues pInterpolatedValues = this.transform.interpolate(progress, timeline.getNearPlane(), parent.getDuration(), this.is3D);
                if (null == pInterpolatedValues) {
                    logDebug("getItemTransform(), failed to call m_transform.getInterpolatedValues()");
                } else {
                    Transform transform = new Transform();
                    transform.translation[0] = pInterpolatedValues.anchor[0];
                    transform.translation[1] = pInterpolatedValues.anchor[1];
                    transform.translation[2] = pInterpolatedValues.anchor[2];
                    transform.scale[0] = pInterpolatedValues.scale[0] / 100.0F;
                    transform.scale[1] = pInterpolatedValues.scale[1] / 100.0F;
                    transform.scale[2] = pInterpolatedValues.scale[2] / 100.0F;
                    transform.rotation[0] = pInterpolatedValues.rotation[0];
                    transform.rotation[1] = pInterpolatedValues.rotation[1];
                    transform.rotation[2] = pInterpolatedValues.rotation[2];
                    transform.skew[0] = pInterpolatedValues.position[0];
                    transform.skew[1] = pInterpolatedValues.position[1];
                    transform.skew[2] = pInterpolatedValues.position[2];


                    return transform;
                }
            }
        }

        return null;
    }

    @Override
    public String getName() {
        return this.name;
    }



    @Override
    public Layer2 getParent() {
        return this.parent;
    }


    /**
     * Returns the trimmed, widened outline under the layer matrix followed by the caller's matrix,
     * or null on failure. Unlike buildPath, it ignores visible, inPoint/outPoint and mattes, and
     * does not check timeline for null.
     */
    @Override
    public Path getPath(float progress, Matrix matrix)
    {

        ShapeLayer self = this;
        HResult res = HResult.S_OK;

        Matrix M1 = null;
        Path outlinePath = null;
        Layer2 parent_temp = self.getParent();
        if (null == parent_temp) {
            logDebug("getItemOutline(), failed to getParent()");
            res = HResult.E_FAIL;
        } else {
            Composite parent = (Composite) parent_temp;
            if (null == parent) {
                logDebug("getItemOutline(), parent is not CLGComposite");
                res = HResult.E_FAIL;
            } else {
                InterpolatedValues pInterpolatedValues = self.transform.interpolate(progress, this.timeline.getNearPlane(), parent.getDuration(), self.is3D);
                if (null == pInterpolatedValues) {
                    logDebug("getItemOutline(), failed to call m_transform.getInterpolatedValues()");
                    res = HResult.E_FAIL;
                } else {
                    Transform pvtParent = null;
                    int parentId = self.parentId;
                    if (parentId != -1) {
                        Layer2 child = parent.getChildAt(parentId);
                        if (null == child) {
                            logDebug("getItemOutline(), fail to call getChildById(%d).",parentId);
                            res = HResult.E_FAIL;
                        } else {
                            pvtParent = child.getTransformAt(progress);
                        }
                    }
                    // An unresolved parent layer ends the call with null.
                    if (res != HResult.S_OK)
                        return null;
                    boolean is3D = self.is3D;
                    if (is3D) {
                        logDebug("getItemOutline(), 3D mode is unsupported");
                        res = HResult.E_FAIL;
                    } else {
                        M1 = GeometryUtils.buildMatrix(pInterpolatedValues, self.parentId == -1 ? null : pvtParent);
                        float tPoint = self.timeline.getNearPlane();
                        float nDuration = parent.getDuration();
                        Paint strokePaint = self.getStrokePaint(progress, tPoint, nDuration);
                        Path pInterpolatedOutline = self.getInterpolatedPath(progress, tPoint, nDuration);
                        if (null == pInterpolatedOutline) {
                            logDebug("getItemOutline(), fail to call _getInterpolatedPath()");
                            res = HResult.E_FAIL;
                        } else {

                            Path trimedOutline = applyTrimPaths(progress, tPoint, nDuration, pInterpolatedOutline);
                            if (null == trimedOutline) {
                                logDebug("getItemOutline(), fail to call _applyTrimPaths2()");
                                res = HResult.E_FAIL;
                            } else {
                                if ((null != self.trimPaths) && (null == trimedOutline)) {
                                    logDebug("getItemOutline(), (null != m_trimPaths) && (null == trimedOutline)");
                                    res = HResult.E_FAIL;
                                } else {
                                    Path pWidenedOutline = widenOutline(strokePaint, trimedOutline);
                                    if (null == pWidenedOutline) {
                                        logDebug("getItemOutline(), fail to call _widenOutline()");
                                        res = HResult.E_FAIL;
                                    } else {
                                        // postConcat applies matrix after M1: the layer transform
                                        // acts first, and the caller's matrix then maps the result
                                        // into the caller's space.
                                        M1.postConcat(matrix);
                                        outlinePath = new Path();
                                        pWidenedOutline.transform(M1, outlinePath);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (res != HResult.S_OK)
            return null;
        return outlinePath;

    }
    /**
     * Records the argument as this layer's parent, which getParent returns. A null argument gives
     * E_INVALIDARG and leaves the parent unchanged.
     */
    @Override
    public HResult addChild(Layer2 child)
    {
        if (null == child)
            return HResult.E_INVALIDARG;
        this.parent=child;
        return HResult.S_OK;
    }
    /**
     * A shape layer is a leaf: it reports no children, and getChildAt and getSibling give null.
     */
    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Layer2 getChildAt(int index)
    {
        return null;
    }

    @Override
    public Layer2 getSibling(int index)
    {
        return null;
    }
    /**
     * Draws the layer's fill and then its stroke onto mCanvas at the given progress. setResources and
     * addChild must have been called first, because timeline, transform and the parent are
     * dereferenced without checks here.
     */
    @Override
    public HResult applyTransform(float progress,final Matrix cur)
    {
        // A hidden layer returns S_OK without drawing anything.
        if (!visible)
            return HResult.S_OK;

        HResult res = HResult.S_OK;

        Path path = null, matteOutline = null;
        Paint fillPaint = null;


        ShapeLayer self = this;

        Layer2 parent_temp = self.getParent();
        if (null == parent_temp) {
            logDebug("draw(), failed to getParent()");
            res = HResult.E_FAIL;
        } else {
            Composite parent = (Composite) parent_temp;
            if (null == parent) {
                logDebug("draw(), parent is not CLGComposite");
                res = HResult.E_FAIL;
            } else {
                int id = self.layerId;
                String psName = self.name;
                logDebug("draw(), id %d(%s), progress %f",id,psName,progress);
                // Same time-window rule as buildPath: outside it nothing is drawn and S_OK is
                // returned.
                float currTime = parent.getDuration() * progress;
                if (self.inPoint > currTime || self.outPoint < currTime) {
                    logDebug("draw(), currTime %f out of range (%f, %f))",currTime,self.inPoint,self.outPoint);
                } else {
                    InterpolatedValues pInterpolatedValues = self.transform.interpolate(progress, this.timeline.getNearPlane(), parent.getDuration(),self.is3D);
                    if (null == pInterpolatedValues) {
                        logDebug("draw(), failed to call m_transform.getInterpolatedValues()");
                        res = HResult.E_FAIL;
                    } else {
                        Transform pvtParent = null;
                        int parentId = self.parentId;
                        if (parentId != -1) {
                            Layer2 child = parent.getChildAt(parentId);
                            if (null == child) {
                                logDebug("draw(), fail to call getChildById(%d).",parentId);
                                res = HResult.E_FAIL;
                            } else {
                                pvtParent = child.getTransformAt(progress);
                            }
                        }
                        if (res != HResult.S_OK)
                        {
                            logDebug("draw(), id %d(%s), progress %f, done with result %s",layerId,name,progress,res);
                            return res;
                        }
                        boolean is3D = self.is3D;
                        if (is3D) {
                            logDebug("draw(), 3D mode is unsupported");
                            res = HResult.E_FAIL;
                        } else {
                            Matrix M1 = GeometryUtils.buildMatrix(pInterpolatedValues, self.parentId == -1 ? null : pvtParent);
                            float tPoint = this.timeline.getNearPlane();
                            float nDuration = parent.getDuration();
                            Paint strokePaint = self.getStrokePaint(progress, tPoint, nDuration);
                            // The fill paint is null when no content has an enabled fill; then
                            // only the stroke pass can draw.
                            fillPaint = self.getFillPaint(progress, tPoint, nDuration);

                            Path pInterpolatedOutline = self.getInterpolatedPath(progress, tPoint, nDuration);
                            if (null == pInterpolatedOutline) {
                                logDebug("draw(), fail to call _getInterpolatedPath()");
                                res = HResult.E_FAIL;
                            } else {

                                Path trimedOutline = applyTrimPaths(progress, tPoint, nDuration, pInterpolatedOutline);
                                if (null == trimedOutline) {
                                    logDebug("draw(), fail to call _applyTrimPaths2()");
                                    res = HResult.E_FAIL;
                                } else {
                                    if ((null != self.trimPaths) && (null == trimedOutline)) {
                                        logDebug("draw(), (null != m_trimPaths) && (null == trimedOutline)");
                                    }
                                    else
                                    {

                                        // Whenever a stroke of nonzero width exists, path is the
                                        // widened stroke area, and both the fill and stroke passes
                                        // below paint that same path.
                                        Path pWidenedOutline = widenOutline(strokePaint,trimedOutline);
                                        if (null == pWidenedOutline) {
                                            logDebug("draw(), fail to call _widenOutline()");
                                            res = HResult.E_FAIL;
                                        } else {
                                            // As in getPath, the caller's matrix cur is applied
                                            // after the layer matrix.
                                            M1.postConcat(cur);
                                            path = new Path();
                                            pWidenedOutline.transform(M1, path);
                                            if (-1 != self.matteId) {
                                                // Only cur, not M1, is passed for the matte outline;
                                                // a null result returns E_FAIL before anything is
                                                // drawn.
                                                matteOutline = GeometryUtils.getMattePath(progress, self.getParent(), self.matteId, self.matteType, cur);
                                                if (null == matteOutline) {
                                                    logDebug("draw(), fail to call _getMattePath()");
                                                    res = HResult.E_FAIL;
                                                    logDebug("draw(), id %d(%s), progress %f, done with result %s",layerId,name,progress,res);
                                                    return res;
                                                }
                                            }

                                            // A fill is drawn only when isPathCached reports the
                                            // outline as closed (closed shape paths, rectangles
                                            // and ellipses) and a fill paint exists.
                                            if((isPathCached())&&(fillPaint!=null))
                                            {

                                                // Layer opacity scales the paint alpha: alpha 200
                                                // with opacity 50 gives round(200 * 0.5) = 100.
                                                fillPaint.setAlpha(Math.round(fillPaint.getAlpha() * (pInterpolatedValues.opacity[0] / 100.0f)));
                                                // apply mask/matte

                                                if (-1 != self.matteId){
                                                    // A canvas-sized ARGB_8888 bitmap is allocated on
                                                    // each matted draw. The path is drawn there first so
                                                    // that the matte can erase from it without touching
                                                    // what mCanvas already holds.
                                                    Bitmap layerBmp = Bitmap.createBitmap(mCanvas.getWidth(), mCanvas.getHeight(), Bitmap.Config.ARGB_8888);
                                                    Canvas layerCanvas=new Canvas(layerBmp);
                                                    layerCanvas.drawPath(path, fillPaint);

                                                    // DST_OUT keeps the destination only where the
                                                    // source is transparent, so drawing the matte
                                                    // outline at full alpha removes the filled pixels it
                                                    // covers. The bitmap is then composited with the
                                                    // normal mode at alpha 255.
                                                    fillPaint.setAlpha(255);
                                                    fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                                                    // draw matte path on saved layer
                                                    layerCanvas.drawPath(matteOutline,fillPaint);
                                                    // remove Xfermod
                                                    fillPaint.setXfermode(null);
                                                    // draw saved layer onto canvas
                                                    mCanvas.drawBitmap(layerBmp, 0, 0, fillPaint);

                                                }
                                                else
                                                {
                                                    mCanvas.drawPath(
                                                            path,
                                                            fillPaint
                                                    );
                                                }


                                            }

                                            if (strokePaint != null) {
                                                // Same opacity scaling as the fill: the stroke
                                                // colour's own alpha is multiplied by opacity / 100
                                                // and rounded.
                                                strokePaint.setAlpha(Math.round(strokePaint.getAlpha() * (pInterpolatedValues.opacity[0] / 100.0f)));


                                                // When widenOutline produced the stroke area, path
                                                // is already that area, so it is filled; stroking it
                                                // again would add a second outline around it.
                                                strokePaint.setStyle(Paint.Style.FILL);

                                                if (-1 != self.matteId) {
                                                    Bitmap layerBmp = Bitmap.createBitmap(mCanvas.getWidth(), mCanvas.getHeight(), Bitmap.Config.ARGB_8888);
                                                    Canvas layerCanvas=new Canvas(layerBmp);
                                                    layerCanvas.drawPath(path, strokePaint);

                                                    // draw matte path on saved layer
                                                    strokePaint.setAlpha(255);
                                                    // Same matte erase as the fill pass, applied to the
                                                    // stroke drawn on its own bitmap.
                                                    strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                                                    layerCanvas.drawPath(matteOutline,strokePaint);
                                                    // remove Xfermod
                                                    strokePaint.setXfermode(null);
                                                    // draw saved layer onto canvas
                                                    mCanvas.drawBitmap(layerBmp, 0, 0, strokePaint);

                                                }
                                                else
                                                {
                                                    mCanvas.drawPath(
                                                            path,
                                                            strokePaint
                                                    );
                                                }


                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        logDebug("draw(), id %d(%s), progress %f, done with result %s",layerId,name,progress,res);

        return res;
    }

    /**
     * Supplies the drawing canvas and the settings whose near-plane value feeds interpolation.
     * Must precede getPath, getTransformAt and applyTransform, and buildPath returns null until it
     * has run.
     */
    @Override
    public HResult setResources(Canvas canvas, CanvasSettings settings )
    {
        mCanvas=canvas;
        this.timeline=settings;
        return HResult.S_OK;
    }

    /**
     * Builds a single line, indented by two dots per depth level: depth 2 gives a prefix of four
     * dots before the bracketed hash code, id, name and layerType.
     */
    @Override
    public List<String> describe(int depth)
    {

        ArrayList<String> names=new ArrayList<String>();
        String tempString="";
        for(int i=0;i<depth;i++)
            tempString+="..";
        tempString+="[CLGShapeLayer "+this.hashCode()+", id "+layerId+", name "+name+", layerType "+layerType+"]\n";
        names.add(tempString);

        return names;
    }


    /**
     * Returns the part of the outline selected by the trim keyframes, or a copy of the whole
     * outline when there are no trim paths or they sit at full range. Start and end are
     * percentages and offset is in degrees, one full turn being the whole path length. The range
     * is shifted, wrapped into [0, 1] and may be split in two. Returns null when interpolation or
     * a segment extraction fails, and also when start equals end.
     */
    public Path applyTrimPaths(float currTime, float windowSize, float duration, final Path pInterpolatedOutline) {

        float[] pStart = new float[1];
        pStart[0] = 0;
        float[] pEnd = new float[1];
        pEnd[0] = 0;
        float[] pOffset = new float[1];
        pOffset[0] = 0;
        HResult res =HResult.E_FAIL;
        Path path = null;


        if (null == this.trimPaths) {
            // A copy is returned, so callers may transform the result without touching the input.
            return new Path(pInterpolatedOutline);
        }


        res = this.trimPaths.getInterpolatedValues(currTime, windowSize,
                duration, pStart, pEnd, pOffset);
        if (HResult.failed(res)) {
            logDebug("_applyTrimPaths2(), failed to call m_trimPaths.getInterpolatedValues()");
        } else {


            // Start 0, end 100 and offset 0, each from a single keyframe, means no trimming at
            // all, so the outline is copied unchanged.
            if ((pStart[0] == 0.0F) && (pEnd[0] == 100.0F)
                    && (pOffset[0] == 0.0F)
                    && (this.trimPaths.startKeyFrames.size() == 1)
                    && (this.trimPaths.endKeyFrames.size() == 1)
                    && (this.trimPaths.offsetKeyFrames.size() == 1)) {
                return new Path(pInterpolatedOutline);
            }
            if (pStart[0] != pEnd[0]) {
                // The offset is cut to whole degrees and taken modulo 360 before becoming a
                // fraction: 450.7 gives 90 and then 0.25, while -90 gives -0.25 because Java's
                // remainder keeps the sign.
                pOffset[0] = ((int) pOffset[0] % 360 / 360.0F);
                pStart[0] = (pStart[0] / 100.0F);
                pStart[0] += pOffset[0];
                pEnd[0] = (pEnd[0] / 100.0F);
                pEnd[0] += pOffset[0];
                List<TrimRange> trimRanges = new ArrayList<TrimRange>();

                // Example: start 10, end 60 and offset 90 give 0.35 and 0.85, a single range
                // inside [0, 1] that the last branch keeps as it is.
                TrimRange trimRange = new TrimRange(Math.min(pStart[0], pEnd[0]),
                        Math.max(pStart[0], pEnd[0]));



                // A range wholly at or below 0 moves up one turn: start 0, end 20 and offset -90
                // give [-0.25, -0.05], which becomes [0.75, 0.95].
                if (GeometryUtils.isLessOrEqual(trimRange.end, 0.0F)) {
                    trimRange.start += 1.0F;
                    trimRange.end += 1.0F;
                    trimRanges.add(trimRange);
                }
                else if (GeometryUtils.isGreaterOrEqual(trimRange.start, 1.0F)) {
                    trimRange.start -= 1.0F;
                    trimRange.end -= 1.0F;
                    trimRanges.add(trimRange);
                }
                else if ((trimRange.start < 0.0F) && (trimRange.end > 0.0F)) {
                    TrimRange trimRange2 = new TrimRange(0.0F, 1.0F);
                    trimRange2.start = (trimRange.start + 1.0F);
                    trimRange2.end = 1.0F;
                    trimRange.start = 0.0F;
                    trimRanges.add(trimRange);
                    trimRanges.add(trimRange2);
                } else if ((trimRange.start >= 0.0F) && (trimRange.start < 1.0F) && (trimRange.end > 1.0F)) {
                    TrimRange trimRange2 = new TrimRange(0.0F,0.0F);
                    trimRange2.start = 0.0F;
                    trimRange2.end = (trimRange.end - 1.0F);
                    trimRange.end = 1.0F;
                    trimRanges.add(trimRange);
                    trimRanges.add(trimRange2);
                } else {
                    trimRanges.add(trimRange);
                }



                // reorderPathData restarts the outline and the result is kept in cachedPath, so
                // trim fractions count from that new start. The flag lets reorderPathData hand
                // back the cached result directly on later calls while cachePath holds.
                this.cachedPath=reorderPathData(pInterpolatedOutline);
                this.cachedPathReordered=true;

                // isPathCached() serves as forceClosed, so closed outlines are measured including
                // their closing edge.
                PathMeasure pathMeasure = new PathMeasure(cachedPath,isPathCached());

                float pathLen = pathMeasure.getLength();
                boolean rev = isTrimReversed();

                path = new Path();
                path.reset();
                // On KitKat and earlier, a segment appended to an empty path may not show on a
                // hardware-accelerated canvas; the zero-length lineTo gives the path an operation
                // first.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    path.lineTo(0.0f, 0.0f);
                }



                // Each range becomes its own contour, because getSegment is asked to begin each
                // segment with a moveTo.
                for (int i = 0; i < trimRanges.size(); ++i) {

                    float start = trimRanges.get(i).start;
                    float end = trimRanges.get(i).end;
                    // Reversal mirrors the range, so [0.2, 0.5] becomes [0.5, 0.8] and the kept
                    // part is measured from the other end of the outline.
                    if (rev) {
                        start = 1.0F - start;
                        float temp=start;
                        start = 1.0F - end;
                        end = temp;
                    }
                    // An empty range draws nothing and sets S_FALSE; the remaining ranges are
                    // still appended.
                    if (start == end) {
                        res = HResult.S_FALSE;
                        continue;
                    }



                    // Fractions become distances along the measured outline, for example 0.25 of a
                    // 400-long outline becomes 100.
                    start *= pathLen;
                    end *= pathLen;
                    // A failed extraction stops the loop, and the failure check below discards
                    // everything appended so far.
                    if (!pathMeasure.getSegment(start, end, path, true)) {
                        logDebug("_applyTrimPaths2(), failed to call pathMeasure.getSegment(%f, %f)",start,end);

                        res = HResult.E_FAIL;
                        break;


                    }
                }
            }
        }


        if (HResult.failed(res)) {
            path = null;
        }

        return path;
    }


    /**
     * Builds an anti-aliased fill paint from the first content whose fill is enabled. Returns null
     * when none is enabled or that content's interpolation fails.
     */
    public Paint getFillPaint(float progress,float extendSize,float duration)
    {
        HResult res = HResult.E_FAIL;
        float[] fillColor=new float[4];
        float[] opacity=new float[1];
        Paint fillPaint=null;
        fillColor[0]=0.0f;
        fillColor[1]=0.0f;
        fillColor[2]=0.0f;
        fillColor[3]=0.0f;
        opacity[0]=0.0f;

        if((shapeContent!=null)&&(shapeContent.fill!=null)&&(shapeContent.fill.enabled))
        {
            res=shapeContent.getInterpolatedFill(progress,extendSize,duration,fillColor,opacity);
            if(HResult.failed(res))
            {
                logDebug("_getInterpolatedFill(), failed to call m_pShape.getInterpolatedFill()");
                return fillPaint;
            }
        }
        else if((rectangleContent!=null)&&(rectangleContent.fill!=null)&&(rectangleContent.fill.enabled))
        {
            res=rectangleContent.getInterpolatedFill(progress,extendSize,duration,fillColor,opacity);
            if(HResult.failed(res))
            {
                logDebug("_getInterpolatedFill(), failed to call m_rectangle.getInterpolatedFill()");
                return fillPaint;
            }
        }
        else if((ellipseContent!=null)&&(ellipseContent.fill!=null)&&(ellipseContent.fill.enabled))
        {
            res=ellipseContent.getInterpolatedFill(progress,extendSize,duration,fillColor,opacity);
            if(HResult.failed(res))
            {
                logDebug("_getInterpolatedFill(), failed to call m_ellipse.getInterpolatedFill()");
                return fillPaint;
            }
        }
        else
        {
            logDebug("_getInterpolatedFill(), no valid fill");
            return fillPaint;
        }
        fillPaint=new Paint();

        int r,g,b,a;
        // Opacity is a percentage and colour channels are fractions, truncated when converted:
        // opacity 50 gives (int)127.5 = 127 and red 1.0 gives 255. The fourth colour entry is not
        // used.
        a=(int)(opacity[0]*255.0f/100.0f);
        r=(int)(fillColor[0]*255.0f);
        g=(int)(fillColor[1]*255.0f);
        b=(int)(fillColor[2]*255.0f);
        fillPaint.setARGB(a,r,g,b);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        return fillPaint;
    }

    /**
     * Builds the untransformed content outline at progress into cachedPath and returns a copy of
     * it, or null on failure or when there is no content. Returning a copy keeps callers that
     * transform or trim the result from altering the cache.
     */
    public Path getInterpolatedPath(float progress,float extendSize,float duration)
    {
        Path pathClip=null;
        HResult res =HResult.E_FAIL;

        do {

            // For static content, the first outline built, or the reordered one applyTrimPaths
            // stored, is reused for every progress.
            if(cachePath && (cachedPath!=null)) // static shape. reuse cached path
            {
                res = HResult.S_OK;
                return new Path(cachedPath);
            }
            // A freshly built outline has not been restarted yet, so reorderPathData must run on
            // it again.
            cachedPathReordered=false;


            if (null != shapeContent) {
                List<Keyframe.Vertex> vertexList = shapeContent.getPathPoints(progress,extendSize,duration);
                if (null == vertexList) {
                    logDebug("_getInterpolatedPath(), failed to call m_pShape.getInterpolatedPath()");
                    break;
                }

                {

                    boolean closed=shapeContent.m_Path.isClosed();

                    cachedPath = GeometryUtils.buildPathGeometry(vertexList, closed);
                    if (null == cachedPath) {
                        logDebug("_getInterpolatedPath(), failed to call _convertVerticesToPath(m_pShape)");
                        break;
                    }
                }
                res = HResult.S_OK;


            } else if (null != rectangleContent) {

                float[] size = new float[2];
                float[] center = new float[2];
                float[] radius = new float[1];
                res = rectangleContent.getRectangle(progress,extendSize,duration,size,center,radius);
                if (HResult.failed(res)) {
                    logDebug("_getInterpolatedPath(), failed to call m_rectangle.getInterpolatedRectanglePath()");
                    break;
                }

                // The rectangle's own transform, built without any parent, maps its outline into
                // layer space.
                Matrix pMatrix2 = GeometryUtils.buildMatrix(rectangleContent.getTransform(progress,extendSize,duration), null);


                cachedPath = new Path();
                // Center and size give the edges: center (50, 20) and size (100, 40) give left 0,
                // right 100, top 0 and bottom 40.
                float left = center[0] - size[0] / 2.0f;
                float right = center[0] + size[0] / 2.0f;
                float top = center[1] - size[1] / 2.0f;
                float bottom = center[1] + size[1] / 2.0f;
                if (radius[0] == 0.0f) {
                    Path path = new Path();
                    path.addRect(left, top, right, bottom, Path.Direction.CW);
                    cachedPath.addPath(path,pMatrix2);
                } else {
                    // The corner radius is capped at half the shorter side: a 100 x 40 rectangle
                    // with radius 30 gets radius 20.
                    float half = Math.min(right - left,bottom-top)/2.0f;
                    if(radius[0]>half)
                    {
                        radius[0]=half;
                    }
                    Path path = new Path();
                    path.addRoundRect(
                            new RectF(left,top,right,bottom),
                            radius[0],
                            radius[0],
                            Path.Direction.CW
                    );

                    cachedPath.addPath(path, pMatrix2);
                }



            } else if (null != ellipseContent) {

                float[] size = new float[2];
                float[] center = new float[2];
                res = ellipseContent.getInterpolatedPath(progress,extendSize,duration,size,center);
                if (HResult.failed(res)) {
                    logDebug("_getInterpolatedPath(), failed to call m_ellipse.getInterpolatedEllipsePath()");
                    break;
                }


                // Like the rectangle, the ellipse is placed by its own interpolated transform,
                // without any parent.
                Matrix pMatrix2 = GeometryUtils.buildMatrix(ellipseContent.getInterpolatedTransform(progress,extendSize,duration), null);


                cachedPath = new Path();
                float left = center[0] - size[0] / 2.0f;
                float right = center[0] + size[0] / 2.0f;
                float top = center[1] - size[1] / 2.0f;
                float bottom = center[1] + size[1] / 2.0f;
                // The oval spans size around center, so size holds the full width and height
                // rather than radii.
                RectF oval=new RectF(left,top,right,bottom);
                Path path = new Path();

                path.addOval(oval, Path.Direction.CW);
                cachedPath.addPath(path, pMatrix2);




            } else {
                logDebug("_getInterpolatedPath(), no valid path");
                break;
            }


            res = HResult.S_OK;
            pathClip = new Path(cachedPath);

        } while (false);

        // A failure gives null rather than a partly built copy, though cachedPath keeps whatever
        // the failed branch left in it.
        if (HResult.failed(res)) {
            pathClip = null;
        }

        return  pathClip;
    }



    /**
     * Builds an anti-aliased STROKE paint with width, cap, join and colour from the first content
     * whose stroke is enabled. Returns null when none is enabled or interpolation fails. Colour
     * and alpha use the same conversion as getFillPaint.
     */
    public Paint getStrokePaint(float progress,float extendSize,float duration) {


        HResult res = HResult.E_FAIL;
        float[] fillColor=new float[4];
        fillColor[0]=0.0f;
        fillColor[1]=0.0f;
        fillColor[2]=0.0f;
        fillColor[3]=0.0f;
        float[] opacity=new float[1];
        opacity[0]=0.0f;

        float[] lineWidth=new float[1];
        lineWidth[0]=0.0f;
        float[] dashOffset=new float[1];
        dashOffset[0]=0.0f;

        Paint paint=null;

        logDebug("_getInterpolatedStroke(), id %d (%s), progress %f",layerId,name,progress);

        LineCapType lineCap;
        LineJoinType lineJoin;


        do {

            if((shapeContent!=null)&&(shapeContent.stroke!=null)&&(shapeContent.stroke.enabled))
            {
                res=shapeContent.getInterpolatedStroke(progress,extendSize,duration,fillColor,opacity,lineWidth,dashOffset);
                if(HResult.failed(res))
                {
                    logDebug("_getInterpolatedStroke(), failed to call m_pShape.getInterpolatedStroke()");
                    break;
                }
                lineCap=shapeContent.stroke.lineCap;
                lineJoin=shapeContent.stroke.lineJoin;


            }
            else if((rectangleContent!=null)&&(rectangleContent.stroke!=null)&&(rectangleContent.stroke.enabled))
            {
                res=rectangleContent.getInterpolatedStroke(progress,extendSize,duration,fillColor,opacity,lineWidth,dashOffset);
                if(HResult.failed(res))
                {
                    logDebug("_getInterpolatedStroke(), failed to call m_rectangle.getInterpolatedStroke()");
                    break;
                }
                lineCap=rectangleContent.stroke.lineCap;
                lineJoin=rectangleContent.stroke.lineJoin;
            }
            else if((ellipseContent!=null)&&(ellipseContent.stroke!=null)&&(ellipseContent.stroke.enabled))
            {
                res=ellipseContent.getInterpolatedStroke(progress,extendSize,duration,fillColor,opacity,lineWidth,dashOffset);
                if(HResult.failed(res))
                {
                    logDebug("_getInterpolatedStroke(), failed to call m_ellipse.getInterpolatedStroke()");
                    break;
                }
                lineCap=ellipseContent.stroke.lineCap;
                lineJoin=ellipseContent.stroke.lineJoin;
            }
            else
            {
                logDebug("_getInterpolatedStroke(), no valid stroke");
                break;
            }

            paint=new Paint();

            paint.setStrokeCap(GeometryUtils.toPaintCap(lineCap));
            paint.setStrokeJoin(GeometryUtils.toPaintJoin(lineJoin));

            int r,g,b,a;
            a=(int)(opacity[0]*255.0f/100.0f);
            r=(int)(fillColor[0]*255.0f);
            g=(int)(fillColor[1]*255.0f);
            b=(int)(fillColor[2]*255.0f);
            paint.setARGB(a, r,g,b);
            // The width is in untransformed path units, because widenOutline applies it before the
            // layer matrix, so it scales with the layer.
            paint.setStrokeWidth(lineWidth[0]);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);


        } while (false);

        // Any failure discards the half-built paint and returns null, which widenOutline and
        // applyTransform treat as no stroke.
        if (HResult.failed(res)) {
            paint=null;
            return paint;
        }

        return paint;

    }

    /**
     * Part of the outline as fractions of its length. applyTrimPaths keeps start at or below end,
     * including after reversal.
     */
    public class TrimRange
    {
        public TrimRange(float begin, float last)
        {
            this.start=begin;
            this.end=last;
        }

        public float start;
        public float end;
    }


    /**
     * Returns true for closed shape paths and always for rectangles and ellipses. applyTrimPaths
     * uses it as the forceClosed flag, and applyTransform uses it to decide whether to draw a
     * fill.
     */
    public boolean isPathCached()
    {
        if(shapeContent!=null)
        {
            return shapeContent.m_Path.isClosed();
        }
        if(rectangleContent!=null)
        {
            return true;
        }
        if(ellipseContent!=null)
        {
            return true;
        }

        return false;
    }

    /**
     * The trim direction comes from the first content present; PD_REVERSE_ON makes applyTrimPaths
     * mirror its ranges.
     */
    public boolean isTrimReversed()
    {
        if(shapeContent!=null)
        {
            return (PlayDirection.PD_REVERSE_ON == shapeContent.m_Path.direction);
        }
        if(rectangleContent!=null)
        {
            return (PlayDirection.PD_REVERSE_ON == rectangleContent.m_Rect.direction);
        }
        if(ellipseContent!=null)
        {
            return (PlayDirection.PD_REVERSE_ON == ellipseContent.ellipsePath.direction);
        }

        return false;
    }

    /**
     * When rectangleContent or ellipseContent is set, it returns the closed outline restarted at a
     * new point; otherwise it returns a copy of the input. Returns null if a segment cannot be
     * extracted. The new start is found by walking the outline from its start in steps of 0.1 and
     * stopping at the first step where x (rectangle) or y (ellipse) no longer increases.
     */
    public Path reorderPathData(final Path input)
    {
        HResult res=HResult.S_OK;
        // While cachePath holds, an outline already reordered is returned as the cached object
        // itself, not a copy.
        if (cachePath && cachedPathReordered && (null != cachedPath)) {
            return cachedPath;
        }

        Path output=new Path();
        if((rectangleContent!=null))
        {

            PathMeasure pathMeasure=new PathMeasure(input,true);
            float pathLen=pathMeasure.getLength();
            float[] pos=new float[2];
            pathMeasure.getPosTan(0.0f,pos,null);
            // For an unrotated rectangle added clockwise from its top-left corner, x grows along
            // the top edge, so the walk stops just past the top-right corner.
            float startX=pos[0];
            // The step of 0.1 sets how precisely the new starting point is located.
            float delta=0.1f;
            float extraLen;

            // walk along the outline while x keeps growing
            for(extraLen=delta;extraLen<pathLen;extraLen+=delta)
            {
                pathMeasure.getPosTan(extraLen, pos, null);
                if(pos[0]>startX)
                {
                    startX=pos[0];
                }
                else
                {
                    // extraLen is now the first step where x did not grow; if x grows all the way
                    // round, the loop ends with extraLen at or past pathLen.
                    break;
                }
            }

            output.reset();
            // Same KitKat provision as in applyTrimPaths, needed because output is empty before
            // the first segment.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                output.lineTo(0.0f, 0.0f);
            }

            // restart the closed outline at the found offset
            if(!pathMeasure.getSegment( extraLen, pathLen, output,true))
            {

                logDebug("_reorderPathData(), rectangle case, failed to call pathMeasure.getSegment(%f, %f)",extraLen,pathLen);
                res = HResult.E_FAIL;

            }
            else if(!pathMeasure.getSegment(0.0f, extraLen, output,false))
            {
                logDebug("_reorderPathData(), rectangle case, failed to call pathMeasure.getSegment(%f, %f)",0,extraLen);
                res = HResult.E_FAIL;
            }
        }
        else if(ellipseContent!=null)
        {

            PathMeasure pathMeasure=new PathMeasure(input,true);
            float pathLen=pathMeasure.getLength();
            float[] pos=new float[2];
            pathMeasure.getPosTan(0.f,pos,null);
            // Same walk as the rectangle case, but the new start is where y stops increasing.
            float startY=pos[1];
            float delta=0.1f;
            float extraLen;

            // walk along the outline while y keeps growing
            for(extraLen=delta;extraLen<pathLen;extraLen+=delta)
            {
                pathMeasure.getPosTan(extraLen, pos, null);
                if(pos[1]>startY)
                {
                    startY=pos[1];
                }
                else
                {
                    break;
                }
            }

            output.reset();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                output.lineTo(0.0f, 0.0f);
            }

            // restart the closed outline at the found offset
            if(!pathMeasure.getSegment( extraLen, pathLen, output,true))
            {
                logDebug("_reorderPathData(), ellipse case, failed to call pathMeasure.getSegment(%f, %f)",extraLen,pathLen);
                res = HResult.E_FAIL;
            }
            else if(!pathMeasure.getSegment(0.0f, extraLen, output,false))
            {
                logDebug("_reorderPathData(), ellipse case, failed to call pathMeasure.getSegment(%f, %f)",0,extraLen);
                res = HResult.E_FAIL;
            }
        }
        else
        {
            // Shape paths, and any other outline, keep their own start point.
            output.set(input);
        }

        if(res!=HResult.S_OK)
            output=null;
        return output;
    }

    /**
     * Returns the area a stroke with this paint covers, via Paint.getFillPath. It returns the
     * input object itself, uncopied, when the paint is null, its width is about zero, or
     * getFillPath returns false.
     */
    public Path widenOutline(Paint paint,final Path trimedOutline)
    {
        Paint pPaint = paint;

        Path pWidenedOutline = trimedOutline;

        Path splitShape = new Path();

        if (null != pPaint && !GeometryUtils.approxEquals(pPaint.getStrokeWidth(), 0.0f))
        {
            if (pPaint.getFillPath(trimedOutline, splitShape))
            {
                pWidenedOutline = splitShape;
            }
        }

        return pWidenedOutline;
    }

    /**
     * Returns the fill colours of the first content present, without checking whether a fill
     * exists or is enabled; null when there is no content.
     */
    public float[] getFillValues()
    {
        if(shapeContent!=null)
        {
            return shapeContent.getFillColors();
        }
        else if(rectangleContent!=null)
        {
            return rectangleContent.getFillColors();
        }
        else if(ellipseContent!=null)
        {
            return ellipseContent.getFillColors();
        }
        else
        {
           return null;
        }
    }

    /**
     * Returns the stroke colours of the first content present, with the same lack of checks as
     * getFillValues; null without content.
     */
    public float[] getStrokeValues()
    {
        if(shapeContent!=null)
        {
            return shapeContent.getStrokeColors();
        }
        else if(rectangleContent!=null)
        {
            return rectangleContent.getStrokeColors();
        }
        else if(ellipseContent!=null)
        {
            return ellipseContent.getStrokeColors();
        }
        else
        {
            return null;
        }
    }


    /**
     * Empty body: the debug calls throughout print nothing, though their arguments are still
     * evaluated and boxed into the varargs array.
     */
    public final void logDebug(String format,Object... args)
    {


    }

    /**
     * Also empty, so load's progress and failure messages produce no output.
     */
    public final void logInfo(String format,Object... args)
    {

    }
}
