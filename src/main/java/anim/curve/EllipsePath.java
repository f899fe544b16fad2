/*
 * Loads an ellipse's animation keyframes from an XML element and samples them at a play time. load
 * first requires a Direction attribute, then reads every KeyFrame element and sorts each into
 * either the size list or the position list by its type. getInterpolatedEllipsePath then samples
 * the two lists that load filled into the caller's two-component size and position arrays. Errors
 * are reported as HResult values rather than thrown.
 */
package anim.curve;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EllipsePath {
    public List<Keyframe> sizeKeyFrames = new ArrayList<>();
    public List<Keyframe> positionKeyFrames = new ArrayList<>();
    /**
     * Set only from the attribute values "ReverseOff" or "ReverseOn", and stays null if load
     * returns before reading it.
     */
    public PlayDirection direction;

    /**
     * size and position get two components each. A size failure returns before
     * position is read.
     */
    public HResult getInterpolatedEllipsePath(float nFps, float nDuration, float nPlayTime, float[] size, float[] position) {
        HResult ret = HResult.S_OK;
        ret = Keyframe.interpolateValues(sizeKeyFrames, nFps, nDuration, nPlayTime, 2, size);
        if (HResult.failed(ret)) {
            log("getInterpolatedEllipsePath(), failed to getInterpolatedValue(m_kfSizes)");
            return ret;
        }
        // Position is sampled only after size succeeded, and a failure here is passed back
        // unchanged.
        ret = Keyframe.interpolateValues(positionKeyFrames, nFps, nDuration, nPlayTime, 2, position);
        if (HResult.failed(ret)) {
            log("getInterpolatedEllipsePath(), failed to getInterpolatedValue(m_kfPositions)");
        }
        return ret;
    }

    public HResult load(Element kfRoot) {
        if(kfRoot == null) {
            return HResult.E_INVALIDARG;
        }
        HResult       ret       = HResult.S_OK;
        String attrValue   = kfRoot.getAttribute("Direction");
        // getAttribute returns an empty string for a missing attribute, so an absent and an empty
        // Direction both fail before any keyframe is read.
        if (!TextUtils.isEmpty(attrValue)) {
            if (attrValue.equals("ReverseOff")) {
                direction = PlayDirection.PD_REVERSE_OFF;
            } else if (attrValue.equals("ReverseOn")) {
                direction = PlayDirection.PD_REVERSE_ON;
            } else {
                logError("load(), unknown \"Direction\" attribute %s", attrValue);
                ret = HResult.E_FAIL;
                return ret;
            }
        } else {
            logError("load(), failed to parse attribute \"Direction\"");
            ret = HResult.E_FAIL;
            return ret;
        }
        String strTagName = "KeyFrame";
        // getElementsByTagName matches descendants at any depth, not only direct children, so
        // nested KeyFrame elements are loaded too.
        NodeList kfList = kfRoot.getElementsByTagName(strTagName);
        if(kfList == null || kfList.getLength() == 0) {
            logError("load(), failed to parse nodeList \"%s\"", strTagName);
            ret = HResult.E_FAIL;
            return ret;
        }
        int nCount = kfList.getLength();

        // The loop stops at the first failure, but keyframes added before it stay in the lists.
        // Neither list is cleared first, so calling load again appends to what is already there.
        for(int i=0; i<nCount; ++i) {
            // The cast holds because getElementsByTagName returns only element nodes.
            Element xmlKeyFrame = (Element)kfList.item(i);
            Keyframe keyFrame = new Keyframe();
            ret = keyFrame.load(xmlKeyFrame);
            if(HResult.failed(ret)) {
                logError("load(), fail to call CLGKeyFrame.load()");
                break;
            }
            KeyFrameType keyFrameType = keyFrame.keyframeType;
            if(keyFrameType == KeyFrameType.KT_SIZE) {
                sizeKeyFrames.add(keyFrame);
            } else if(keyFrameType == KeyFrameType.KT_POSITION) {
                positionKeyFrames.add(keyFrame);
            } else {
                logError("load(), Unknown CLGKeyFrame type %s", keyFrameType);
                ret = HResult.E_FAIL;
                break;
            }
        }
        HResult.failed(ret);
        return ret;
    }

    public final void log(final String format, final Object... args) {
    }

    public final void logError(final String format, final Object... args) {
    }
}
