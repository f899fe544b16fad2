/*
 * An ellipse shape that first loads its inherited style, then its path, then an optional
 * transform, stopping at the first failed step. Only the first EllipsePath element and the first
 * Transform element are used. The two query methods pass their calls on to those loaded parts.
 * When a part is missing, they return E_INVALIDARG or null instead.
 */
package anim.curve;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EllipseShape extends ShapeStyle {
    public EllipsePath ellipsePath;
    public KeyFrameSet transform;

    @Override
    public HResult load(Element shapeRoot) {
        if(shapeRoot == null) {
            return HResult.E_INVALIDARG;
        }
        HResult ret = HResult.S_OK;
        // The base style must load first, and its failure ends loading before any path is read.
        ret = super.load(shapeRoot);
        if (HResult.failed(ret)) {
            log("load(), failed to load ShapeBase");
            return ret;
        }
        String strTagName;
        Element kfRoot;
        NodeList kfList;
        strTagName = "EllipsePath";
        kfList = shapeRoot.getElementsByTagName(strTagName);
        if(kfList == null || kfList.getLength() == 0) {
            log("load(), failed to parse nodeList \"%s\"", strTagName);
            ret = HResult.E_FAIL;
            return ret;
        }
        // The search covers descendants, so the first EllipsePath in document order is used even
        // if it is nested.
        kfRoot = (Element)kfList.item(0);
        ellipsePath = new EllipsePath();
        ret = ellipsePath.load(kfRoot);
        if (HResult.failed(ret)) {
            log("load(), failed to load path");
            return ret;
        }
        // A missing Transform element is not an error, and load still returns the path's result.
        NodeList transformNodeList = shapeRoot.getElementsByTagName("Transform");
        if (transformNodeList != null && transformNodeList.getLength() > 0) {
            transform = new KeyFrameSet();
            kfRoot = (Element)transformNodeList.item(0);
            ret = transform.load(kfRoot);
            if (HResult.failed(ret)) {
                log("load(), failed to load Transform");
                return ret;
            }
        }
        return ret;
    }

    public HResult getInterpolatedPath(float nFps, float nDuration, float nPlayTime, float[] size, float[] position) {
        if (ellipsePath == null) {
            return HResult.E_INVALIDARG;
        }
        return ellipsePath.getInterpolatedEllipsePath(nFps, nDuration, nPlayTime, size, position);
    }

    /**
     * Returns null when no Transform element was loaded, so callers must check for null before
     * using the result.
     */
    public InterpolatedValues getInterpolatedTransform(float nFps, float nDuration, float nPlayTime) {
        if (transform == null) {
            return null;
        }
        return transform.interpolate(nFps, nDuration, nPlayTime, false);
    }

    private void log(final String format, final Object... args) {
    }
}
