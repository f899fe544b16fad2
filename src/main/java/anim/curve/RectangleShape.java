/*
 * A shape style whose geometry comes from a RectanglePath and that may carry its own keyframed
 * Transform. load requires a RectanglePath element, while Transform is optional and leaves
 * m_Transform null when absent. getRectangle and getTransform hand the work to those parts,
 * returning E_INVALIDARG or null when the part was not loaded.
 */
package anim.curve;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RectangleShape extends ShapeStyle {

    public RectanglePath m_Rect;
    public KeyFrameSet m_Transform;

    public RectangleShape() {
        m_Rect = null;
        m_Transform = null;
    }

    @Override
    public HResult load(Element elm) {
        if (elm == null) {
            return HResult.E_INVALIDARG;
        }

        HResult hRet = HResult.S_OK;

        hRet = super.load(elm);
        if (HResult.failed(hRet)) {
            logError("load(), failed to load ShapeBase");
            return(hRet);
        }

        // Uses the first RectanglePath in document order among all descendants.
        NodeList pathNodes = elm.getElementsByTagName("RectanglePath");
        if (pathNodes != null && pathNodes.getLength() != 0) {
            Element pathNode = (Element) pathNodes.item(0);
            m_Rect = new RectanglePath();
            hRet = m_Rect.load(pathNode);
            if (HResult.failed(hRet)) {
                logError("load(), failed to load path");
                return(hRet);
            }
        } else {
            logError("load(), failed to parse nodeList \"RectanglePath\"");
            hRet = HResult.E_FAIL;
            return(hRet);
        }

        NodeList transNodes = elm.getElementsByTagName("Transform");
        // An absent Transform element keeps the S_OK result.
        if (transNodes != null) {
            if (transNodes.getLength() > 0) {
                Element transNode = (Element) transNodes.item(0);
                m_Transform = new KeyFrameSet();
                hRet = m_Transform.load(transNode);
                if (HResult.failed(hRet)) {
                    logError("load(), failed to load Transform");
                    return(hRet);
                }
            }
        }

        return(hRet);
    }

    public HResult getRectangle(float progress, float duration, float fps,
                                float[] sizeArr, float[] posArr, float[] roundArr)
    {
        // E_INVALIDARG is the default, so an unloaded shape reports a bad argument rather than
        // success and leaves the arrays untouched.
        HResult hRet = HResult.E_INVALIDARG;
        if (m_Rect != null) {
            hRet = m_Rect.interpolateRectangle(progress, duration, fps, sizeArr, posArr, roundArr);
        }
        return(hRet);
    }

    public InterpolatedValues getTransform(float progress, float duration, float fps)
    {
        if (m_Transform == null) {
            return(null);
        }
        return(m_Transform.interpolate(progress, duration, fps, false));
    }

}
