/*
 * Turns animation data into Android graphics objects and picks composites by aspect ratio.
 * buildMatrix folds a layer's anchor, scale, rotation and position into one Matrix.
 * buildPathGeometry turns keyframe vertices with relative tangents into cubic Bézier paths, and
 * combinePaths and the two matte methods merge such paths with Path.op or fill-type changes
 * according to mask and matte modes. The enum converters map animation types onto Path.Op,
 * Paint.Cap and Paint.Join with fixed fallbacks. The two composite finders scan a project's
 * children, skipping the one named Main, for an exact or the closest aspect-ratio match. Path and
 * composite lookups report failure by returning null, and the log helper does nothing.
 */
package anim.curve;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

public class GeometryUtils {

    /**
     * Tolerance for the three float comparisons at the end of the class; differences strictly
     * inside plus or minus this value count as equal.
     */
    public static final float EPSILON = 1e-10f;

    // Android specific
    public static Matrix buildMatrix(InterpolatedValues iv, Transform parentTransform) {

        // Builds the matrix so that the anchor point lands on the position: scale about the
        // anchor, rotate about the anchor, then translate by position minus anchor. Example with
        // anchor (50,50), position (200,100), scale (200,100) percent and no rotation: the point
        // (60,50) scales to (70,50), then shifts by (150,50) to (220,100), while the anchor itself
        // maps to (200,100).
        float[] anchorPoint = {0f, 0f};
        float[] scaleValue = {0f, 0f};

        // anchorPoint不受parent的变换影响
        anchorPoint[0] = iv.anchor[0];
        anchorPoint[1] = iv.anchor[1];

        // Scale arrives in percent, so 150 becomes a factor of 1.5 and 100 leaves the size
        // unchanged.
        scaleValue[0] = iv.scale[0] / 100f;
        scaleValue[1] = iv.scale[1] / 100f;

        float rotationRadian = iv.rotation[0];

        float[] positionValue = {0f, 0f};

        // offset基于变换前的anchorPoint
        positionValue[0] = iv.position[0] - anchorPoint[0];
        positionValue[1] = iv.position[1] - anchorPoint[1];

        // Parent values are folded into scale, angle and offset here, so the single matrix built
        // below carries both the layer's and the parent's contribution.
        if (parentTransform != null) {

            scaleValue[0] *= parentTransform.rotation[0];
            scaleValue[1] *= parentTransform.rotation[1];

            rotationRadian += parentTransform.skew[0];

            // 增加对parent的scale的影响
            positionValue[0] *= parentTransform.rotation[0];
            positionValue[0] += parentTransform.scale[0] - parentTransform.translation[0];

            positionValue[1] *= parentTransform.rotation[1];
            positionValue[1] += parentTransform.scale[1] - parentTransform.translation[1];
        }

        // setScale starts from a fresh scale about the anchor, and each post call applies after
        // what came before, so the final translation is neither scaled nor rotated.
        Matrix matrix = new Matrix();
        matrix.setScale(scaleValue[0], scaleValue[1], anchorPoint[0],
                anchorPoint[1]);
        matrix.postRotate(rotationRadian, anchorPoint[0], anchorPoint[1]);
        matrix.postTranslate(positionValue[0], positionValue[1]);

        return matrix;
    }

    /**
     * Starts from a copy of the first path and folds in each later path, in list order, with the
     * Path.Op mapped from its mask's mode. paths must be non-empty, since get(0) throws otherwise.
     * When there are more paths than masks, the first path is a base and path i pairs with mask
     * i-1 (3 paths, 2 masks: path 1 uses mask 0, path 2 uses mask 1); otherwise path i pairs with
     * mask i, so the first mask's mode is never read.
     */
    public static Path combinePaths(List<Path> paths, List<MaskAnimator> masks) {

        boolean hasBasedPath = paths.size() > masks.size(); // Masks may not have base path

        log("_combinePathGeometries(), path count %d (withBasePath %b), mask count %d",
                paths.size(), hasBasedPath, masks.size());

        // Copying keeps the caller's first path unchanged, since Path.op replaces the contents of
        // the path it is called on.
        Path combinedPath = new Path(paths.get(0));

        for (int i = 1; i < paths.size(); i++) {

            int maskIdx = hasBasedPath ? i - 1 : i;
            BlendMode mode = masks.get(maskIdx).maskMode;
            Path.Op op = toPathOp(mode);

            log("  path %d, mask mode %s (%s)", i, op, mode);

            combinedPath.op(paths.get(i), op);
        }

        return combinedPath;
    }

    // Android specific
    public static Path.Op toPathOp(BlendMode mode) {

        // Difference maps to XOR, add to UNION, intersect to INTERSECT and subtract to DIFFERENCE;
        // null or any other mode falls through to UNION.
        if (BlendMode.MM_DIFFERENCE == mode) {
            return Path.Op.XOR;
        }
        else if (BlendMode.MM_ADD == mode) {
            return Path.Op.UNION;
        }
        else if (BlendMode.MM_INTERSECT == mode) {
            return Path.Op.INTERSECT;
        }
        else if (BlendMode.MM_SUBTRACT == mode) {
            return Path.Op.DIFFERENCE;
        }

        return Path.Op.UNION;
    }

    /**
     * Flat caps map to BUTT; null or any unlisted type also yields BUTT.
     */
    public static Paint.Cap toPaintCap(LineCapType type) {
        if (LineCapType.LCT_FLAT == type) {
            return Paint.Cap.BUTT;
        }
        else if (LineCapType.LCT_SQUARE == type) {
            return Paint.Cap.SQUARE;
        }
        else if (LineCapType.LCT_ROUND == type) {
            return Paint.Cap.ROUND;
        }
        return Paint.Cap.BUTT;
    }

    /**
     * Null or unlisted join types fall back to ROUND, unlike toPaintCap, whose fallback is BUTT.
     */
    public static Paint.Join toPaintJoin(LineJoinType type) {
        if (LineJoinType.LJT_MITER == type) {
            return Paint.Join.MITER;
        }
        else if (LineJoinType.LJT_BEVEL == type) {
            return Paint.Join.BEVEL;
        }
        else if (LineJoinType.LJT_ROUND == type) {
            return Paint.Join.ROUND;
        }
        return Paint.Join.ROUND;
    }

    /**
     * Always closes the outline, adding a final curve from the last vertex back to the first.
     */
    public static Path buildPath(final List<Keyframe.Vertex> vertices) {
        return buildPathGeometry(vertices, true);
    }

    /**
     * Tangents are offsets from their own vertex, so each segment's first control point is the
     * current vertex plus its out tangent and the second is the next vertex plus its in tangent; a
     * vertex at (10,0) with out tangent (5,0) gives a control point at (15,0). The list must be
     * non-empty, since get(0) throws on an empty list. Returns null when any vertex is null; a
     * single vertex gives a bare moveTo, plus a closing curve onto itself when closed.
     */
    public static Path buildPathGeometry(final List<Keyframe.Vertex> vertices, boolean closed) {

        Path path = new Path();
        boolean bSucceed = false;
        Keyframe.Vertex v0 = vertices.get(0);

        if (v0 != null) {

            path.moveTo(v0.getX(), v0.getY());

            Keyframe.Vertex vertex = v0, nextVertex;

            bSucceed = true;

            for (int i = 1; i < vertices.size(); i++) {

                nextVertex = vertices.get(i);

                if (nextVertex != null) {

                    float cp1x = vertex.getX() + vertex.getOutTangentX();
                    float cp1y = vertex.getY() + vertex.getOutTangentY();
                    float cp2x = nextVertex.getX() + nextVertex.getInTangentX();
                    float cp2y = nextVertex.getY() + nextVertex.getInTangentY();

                    path.cubicTo(cp1x, cp1y, cp2x, cp2y, nextVertex.getX(),
                            nextVertex.getY());
                } else {
                    log("_verticesToPathGeometry (), failed to get vertex %d", i);
                    bSucceed = false;
                    break;
                }

                vertex = nextVertex;
            }

            // The closing segment uses the last vertex's out tangent and the first vertex's in
            // tangent, so the seam is curved like the other segments before close() ends the
            // contour.
            if (closed) {
                float cp1x = vertex.getX() + vertex.getOutTangentX();
                float cp1y = vertex.getY() + vertex.getOutTangentY();
                float cp2x = v0.getX() + v0.getInTangentX();
                float cp2y = v0.getY() + v0.getInTangentY();
                path.cubicTo(cp1x, cp1y, cp2x, cp2y, v0.getX(), v0.getY());
                path.close();
            }
        } else {
            log("_verticesToPathGeometry (), failed to get the 1st vertex");
        }

        // A null vertex partway through discards the partly built path instead of returning a
        // truncated shape.
        if (!bSucceed) {
            path = null;
        }

        return path;
    }

    /**
     * Returns the matte layer's outline at the given time with a fill type chosen by matte type:
     * alpha mattes get INVERSE_EVEN_ODD, which fills everything outside the shape, and inverted
     * alpha mattes get EVEN_ODD, which fills the shape itself. The fill type is set on the Path
     * that getPath returns, not on a copy. Returns null when the child id is missing, the layer
     * yields no path, or the matte type is neither of the two.
     */
    public static Path getMattePath(float time, Layer2 parent, int matteLayerID,
            MatteType matteType, Matrix baseMatrix) {
        boolean succeeded = false;
        Layer2 matteLayer = parent.getChildAt(matteLayerID);
        Path path = null;

        if (matteLayer == null) {
            log("_getMattePath(), cannot get child by id %s", matteLayerID);
        } else {

            log("_getMattePath(), matteLayer id %d (%s)", matteLayerID,
                    matteLayer.getName());

            path = matteLayer.getPath(time, baseMatrix);

            if (path == null) {
                log("_getMattePath(), cannot get path from mattLayer");
            } else {
                if (matteType == MatteType.MT_ALPHA) {
                    path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                    succeeded = true;

                } else if (matteType == MatteType.MT_ALPHAINV) {
                    path.setFillType(Path.FillType.EVEN_ODD);
                    succeeded = true;

                } else {
                    log("_getMattePath(), unknown m_matteType %s", matteType);
                }
            }
        }

        return (true == succeeded) ? path : null;
    }

    /**
     * Clips a copy of originalPath against the matte layer's outline: alpha mattes keep the
     * overlap (INTERSECT) and inverted mattes keep what lies outside the matte (DIFFERENCE),
     * leaving originalPath itself unchanged. Null is returned when the child is missing, it has no
     * path, the matte type is unknown, or Path.op returns false.
     */
    public static Path getMattedOutline(float time, Layer2 parent,
            int matteLayerID, MatteType matteType, Matrix baseMatrix,
            Path originalPath) {

        boolean succeeded = false;
        Layer2 matteLayer = parent.getChildAt(matteLayerID);
        Path path = null;
        Path matteOutline = null;

        if (matteLayer == null) {

            log("_getMattedOutline(), cannot get child by id %s", matteLayerID);

        } else {

            log("_getMattedOutline(), matteLayer id %d (%s)", matteLayerID,
                    matteLayer.getName());

            path = matteLayer.getPath(time, baseMatrix);

            if (path != null) {

                matteOutline = new Path(originalPath); // clone the geometry

                if (matteType == MatteType.MT_ALPHA) {
                    succeeded = matteOutline.op(path, Path.Op.INTERSECT);
                } else if (matteType == MatteType.MT_ALPHAINV) {
                    succeeded = matteOutline.op(path, Path.Op.DIFFERENCE);
                } else {
                    log("_getMattedOutline(), unknown m_matteType %s",
                            matteType);
                }
            } else {
                log("_getMattedOutline(), cannot get path from mattLayer");
            }
        }

        return (true == succeeded) ? matteOutline : null;
    }

    /**
     * Returns the first child composite other than Main whose width and height have exactly the
     * output aspect ratio. The do-while(false) block lets each check break out to the single
     * return, and any failure or the absence of a match yields null.
     */
    public static Composite findWrapperComposite(CompositeProject project,
            CanvasSettings settings) {

        HResult retCode = HResult.S_OK;
        Composite wrapper = null;

        do {

            if ((project == null) || (settings == null)) {
                retCode = HResult.E_NOT_VALID_STATE;
                break;
            }

            int aspectHeight = settings.getAspectHeight();
            int aspectWidth = settings.getAspectWidth();
            int siblingCount = 0;

            log("_findWrapperComposite(), output aspectRatio %dx%d",
                    aspectWidth, aspectHeight);

            siblingCount = project.getChildCount();

            Composite sibling = null;
            int idx;

            for (idx = 0; idx < siblingCount; idx++) {

                Layer2 layer = project.getSibling(idx);

                if (layer == null) {
                    retCode = HResult.E_FAIL;
                    break;
                }

                // The cast throws ClassCastException if a child is not a Composite.
                sibling = (Composite) layer;

                if (sibling == null) {
                    retCode = HResult.E_FAIL;
                    break;
                }

                if (sibling.getName().equals("Main")) {
                    continue;
                }

                int scriptWidth = sibling.getWidth();
                int scriptHeight = sibling.getHeight();

                log("  [CLGComposite %d, %s] scriptSize %dx%d ", sibling
                        .hashCode(),
                        sibling.getName(),
                        scriptWidth,
                        scriptHeight);

                // Cross-multiplication compares ratios exactly without division: 1920x1080 against
                // 16:9 gives 1920*9 = 17280 and 1080*16 = 17280, a match, while 1080x1080 gives
                // 9720 against 17280.
                if (scriptWidth * aspectHeight == scriptHeight * aspectWidth) {
                    break;
                }
            }

            if (HResult.failed(retCode)) {
                break;
            }

            // The loop only runs to siblingCount when no child matched, so this is the no-wrapper
            // case.
            if (idx >= siblingCount) {
                retCode = HResult.E_NOT_VALID_STATE; // no wrapper composite
                break;
            }

            Layer2 layer = project.getSibling(idx);

            if (layer == null) {
                retCode = HResult.E_FAIL;
                break;
            }

            wrapper = (Composite) layer;

            if (wrapper == null) {
                retCode = HResult.E_FAIL;
            }

        } while (false);

        return wrapper;
    }

    /**
     * Picks the child composite other than Main whose aspect ratio is closest to
     * aspectWidth:aspectHeight, or null for a null project or no candidates. The score divides the
     * larger cross product by the smaller, so it is 1.0 for an exact match and grows with the
     * mismatch in either direction. For 16:9, a 1280x720 child scores 11520/11520 = 1.0 and a
     * 1080x1080 child 17280/9720, about 1.78. Ties keep the earlier child because the comparison
     * is strict.
     */
    public static Composite findReferenceComposite(CompositeProject project,
            int aspectWidth, int aspectHeight) {

        Composite referenceComposite = null;

        if (null != project) {

            // A negative value means nothing has been scored yet, so the first scored child is
            // always taken.
            float minScaleScore = -1.0f;
            int siblingCount = 0;
            int referenceCompositeIndex = -1;

            log("findReferenceComposite(), input aspectRatio %dx%d",
                    aspectWidth,
                    aspectHeight);

            siblingCount = project.getChildCount();

            Composite sibling = null;

            for (int idx = 0; idx < siblingCount; idx++) {

                Layer2 layer = project.getSibling(idx);

                // A null child ends the scan early; the best child found before it is still
                // returned.
                if (layer == null) {
                    break;
                }

                sibling = (Composite) layer;

                if (sibling == null) {
                    break;
                }

                if (sibling.getName().equals("Main")) {
                    continue;
                }

                int scriptWidth = sibling.getWidth();
                int scriptHeight = sibling.getHeight();
                float scaleScore;

                // scale score calculation
                int cW = aspectWidth * scriptHeight;
                int cH = aspectHeight * scriptWidth;

                if (cW > cH) {
                    scaleScore = (float) cW / cH;
                } else {
                    scaleScore = (float) cH / cW;
                }

                log("  [CLGComposite %d, %s] scriptSize %dx%d, ratio %f",
                        sibling.hashCode(),
                        sibling.getName(),
                        scriptWidth,
                        scriptHeight,
                        scaleScore);

                if (minScaleScore < 0.f || scaleScore < minScaleScore) {
                    referenceCompositeIndex = idx;
                    minScaleScore = scaleScore;
                }
            }

            if (referenceCompositeIndex >= 0
                    && referenceCompositeIndex < siblingCount) {

                Layer2 layer = project.getSibling(referenceCompositeIndex);

                if (layer != null) {

                    referenceComposite = (Composite) layer;

                    if (referenceComposite != null) {
                        log("findReferenceComposite(), use [CLGComposite %d, %s]",
                                referenceComposite.hashCode(),
                                referenceComposite.getName());
                    }
                }
            }
        }

        return referenceComposite;
    }

    // Debug logging, disabled
    public static void log(String format, Object... args) {
    }

    /**
     * True only when the difference lies strictly between -EPSILON and EPSILON.
     */
    public static boolean approxEquals(float v1, float v2) {
        return (v2 - v1) < EPSILON && (v2 - v1) > -EPSILON;
    }

    /**
     * Treats v1 as at least v2 when it falls short by less than EPSILON.
     */
    public static boolean isGreaterOrEqual(float v1, float v2) {
        return (v1 - v2) > -EPSILON;
    }

    /**
     * Treats v1 as at most v2 when it exceeds it by less than EPSILON.
     */
    public static boolean isLessOrEqual(float v1, float v2) {
        return (v1 - v2) < EPSILON;
    }
}
