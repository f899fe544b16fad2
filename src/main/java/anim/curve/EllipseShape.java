package anim.curve;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EllipseShape extends ShapeStyle {
    public EllipsePath ellipsePath;
    public ShapeTransform transform;

    /**
     * The base shape is loaded first. An EllipsePath element is required and a Transform element
     * is optional. Only the first element found for each tag is used, and the search covers all
     * descendants.
     */
    @Override
    public CurveResult load(Element shapeRoot) {
        if(shapeRoot == null) {
            return CurveResult.E_INVALIDARG;
        }
        CurveResult ret = CurveResult.S_OK;
        ret = super.load(shapeRoot);
        if (CurveResult.failedCall(ret)) {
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
            ret = CurveResult.E_FAIL;
            return ret;
        }
        kfRoot = (Element)kfList.item(0);
        ellipsePath = new EllipsePath();
        ret = ellipsePath.load(kfRoot);
        if (CurveResult.failedCall(ret)) {
            log("load(), failed to load path");
            return ret;
        }
        // With no Transform element, transform stays null and getInterpolatedTransform returns
        // null.
        NodeList transformNodeList = shapeRoot.getElementsByTagName("Transform");
        if (transformNodeList != null && transformNodeList.getLength() > 0) {
            transform = new ShapeTransform();
            kfRoot = (Element)transformNodeList.item(0);
            ret = transform.setValue(kfRoot);
            if (CurveResult.failedCall(ret)) {
                log("load(), failed to load Transform");
                return ret;
            }
        }
        return ret;
    }

    public CurveResult getInterpolatedPath(float nFps, float nDuration, float nPlayTime, float[] psx, float[] psy) {
        // Returns E_INVALIDARG until load has created the path.
        if (ellipsePath == null) {
            return CurveResult.E_INVALIDARG;
        }
        return ellipsePath.getInterpolatedEllipsePath(nFps, nDuration, nPlayTime, psx, psy);
    }

    public InterpolatedValues getInterpolatedTransform(float nFps, float nDuration, float nPlayTime) {
        if (transform == null) {
            return null;
        }
        return transform.getInterpolatedTransform(nFps, nDuration, nPlayTime, false);
    }

    private void log(final String format, final Object... args) {
    }
}
