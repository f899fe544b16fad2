/*
 * Adds a keyframed path to the shared shape style. load first loads the ShapeStyle part, then
 * requires a Path element and hands the first one to a DirectionAnimator. getPathPoints returns
 * that animator's points for a given progress, or null before a successful load.
 */
package anim.curve;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PathShape extends ShapeStyle {

    public DirectionAnimator m_Path;

    public PathShape() {
        m_Path = null;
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

        // getElementsByTagName searches all descendants, so the first Path in document order is
        // used even when it sits deeper than a direct child.
        NodeList pathNodes = elm.getElementsByTagName("Path");
        if (pathNodes != null && pathNodes.getLength() != 0) {
            Element pathNode = (Element) pathNodes.item(0);
            m_Path = new DirectionAnimator();
            hRet = m_Path.load(pathNode);
            if (HResult.failed(hRet)) {
                logError("load(), failed to load path");
                return(hRet);
            }
        } else {
            logError("load(), failed to parse nodeList \"Path\"");
            hRet = HResult.E_FAIL;
            return(hRet);
        }

        return(hRet);
    }

    public List<Keyframe.Vertex> getPathPoints(float transform, float	animDuration, float fps) {

        if (m_Path == null) {
            return(null);
        }

        return (m_Path.getPoints(transform, animDuration, fps));
    }

}
