/*
 * Holds an optional stroke and fill for a shape and forwards colour and interpolation queries to
 * them. load must run first. Until it finds a Stroke or Fill element, the matching field stays
 * null, the colour getters return null, and the interpolation calls return E_INVALIDARG.
 */
package anim.curve;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stroke and fill of a shape, loaded from its Stroke and Fill child elements.
 */
public abstract class ShapeStyle {
    public Fill fill;
    public StrokeStyle stroke;

    /**
     * Returns Fill.getDefaultColor's result, or null when no Fill element was loaded.
     */
    public float[] getFillColors() {
        if (fill != null)
            return fill.getDefaultColor();
        else
            return null;
    }

    /**
     * Fills the caller's output arrays through Fill, the same way the stroke method below does
     * through StrokeStyle. With no fill it returns E_INVALIDARG and leaves the arrays untouched.
     */
    public HResult getInterpolatedFill(float time, float startTime, float endTime, float[] colorOut, float[] opacityOut) {
        Fill fillStyle = fill;
        if (fillStyle == null)
            return HResult.E_INVALIDARG;
        return fillStyle.getInterpolatedFill(time, startTime, endTime, colorOut, opacityOut);
    }

    public HResult getInterpolatedStroke(float time, float startTime, float endTime, float[] colorOut, float[] opacityOut, float[] strokeWidthOut, float[] miterLimitOut) {
        StrokeStyle strokeStyle = stroke;
        if (strokeStyle == null)
            return HResult.E_INVALIDARG;
        return strokeStyle.getInterpolatedStroke(time, startTime, endTime, colorOut, opacityOut, strokeWidthOut, miterLimitOut);
    }

    /**
     * Returns null when no stroke was loaded; otherwise it returns StrokeStyle.getFirstColor's
     * result, which is itself null for an empty colour track.
     */
    public float[] getStrokeColors() {
        if (stroke != null)
            return stroke.getFirstColor();
        else
            return null;
    }

    /**
     * getElementsByTagName searches every descendant, not only direct children, so a deeper Stroke
     * or Fill is also found, and only the first match is used. Stroke is loaded before Fill, and a
     * stroke failure returns before Fill is looked at, so fill stays null in that case.
     */
    public HResult load(Element ele) {
        if (ele == null)
            return  HResult.E_INVALIDARG;


        /* dom parsing */
        NodeList nl;
        Element element;
        HResult ret = HResult.S_OK;

        /* Stroke */
        nl = ele.getElementsByTagName("Stroke");
        // A missing Stroke is not an error; stroke simply stays null and the method goes on to
        // Fill.
        if (nl != null && nl.getLength() > 0) {
            element = (Element) nl.item(0);
            stroke = new StrokeStyle();
            ret = stroke.load(element);
            if (HResult.failed(ret)) {
                logError("load(), failed to load stroke");
                return ret;
            }
        }

        /* Fill */
        nl = ele.getElementsByTagName("Fill");
        if (nl != null && nl.getLength() > 0) {
            element = (Element) nl.item(0);
            fill = new Fill();
            ret = fill.load(element);
            if (HResult.failed(ret)) {
                logError("load(), failed to load fill");
                return ret;
            }
        }

        return ret;
    }

    public final void logError(String format, Object... args){

    }
}
