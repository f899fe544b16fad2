/*
 * Reads a fill from XML as a required Enabled flag plus keyframes. Each keyframe is sorted by type
 * into a color list or an opacity list. getInterpolatedFill samples color as four components and
 * opacity as one, in that order. getDefaultColor reports the first color keyframe's values.
 */
package anim.curve;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Fill {
    public boolean              enabled;
    public List<Keyframe> colorKeyFrames = new ArrayList<>();
    public List<Keyframe> opacityKeyFrames = new ArrayList<>();

    /**
     * Returns a copy of the first color keyframe's values, so a caller's edits cannot change the
     * keyframe. Returns null when no color keyframe exists.
     */
    public float[] getDefaultColor() {
        float[] color = null;
        if (colorKeyFrames.size() > 0) {
            return colorKeyFrames.get(0).values.clone();
        }
        return color;
    }

    /**
     * Color is sampled first, and a color failure returns before opacity is touched.
     */
    public HResult getInterpolatedFill(float nFps, float nDuration, float nPlayTime, float[] pcolor, float[] popacity) {
        HResult ret = Keyframe.interpolateValues(colorKeyFrames, nFps, nDuration, nPlayTime, 4, pcolor);
        if (HResult.failed(ret)) {
            log("getInterpolatedFill(), failed to getInterpolatedValue(m_kfColors)");
            return ret;
        }
        ret = Keyframe.interpolateValues(opacityKeyFrames, nFps, nDuration, nPlayTime, 1, popacity);
        if (HResult.failed(ret)) {
            log("getInterpolatedFill(), failed to getInterpolatedValue(m_kfOpacities)");
        }
        return ret;
    }

    public HResult load(Element xmlFill) {
        if(xmlFill == null) {
            return HResult.E_INVALIDARG;
        }
        HResult ret = HResult.S_OK;
        String enabledValue = xmlFill.getAttribute("Enabled");
        // A missing or empty Enabled attribute fails before any keyframe is read.
        if (TextUtils.isEmpty(enabledValue)) {
            logError("load(), failed to parse attribute \"Enabled\"");
            ret = HResult.E_FAIL;
            return ret;
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes" load
        // as false.
        enabled = Boolean.parseBoolean(enabledValue);
        logError("load(), enabled '%b\"", enabled);
        String strTagName = "KeyFrame";
        NodeList kfList = xmlFill.getElementsByTagName(strTagName);
        if(kfList == null || kfList.getLength() == 0) {
            logError("load(), failed to parse nodeList \"%s\"", strTagName);
            ret = HResult.E_FAIL;
            return ret;
        }
        int nCount = kfList.getLength();
        // The loop breaks on the first bad keyframe but keeps those added before it. The lists are
        // not cleared, so a repeated load appends to them.
        for(int i=0; i<nCount; ++i) {
            Element xmlKeyFrame = (Element)kfList.item(i);
            logError("load(), keyframe %d", i);
            Keyframe keyFrame = new Keyframe();
            ret = keyFrame.load(xmlKeyFrame);
            if(HResult.failed(ret)) {
                logError("load(), failed to load keyframe %d", i);
                break;
            }
            KeyFrameType keyFrameType = keyFrame.keyframeType;
            if(keyFrameType == KeyFrameType.KT_COLOR) {
                colorKeyFrames.add(keyFrame);
            } else if (keyFrameType == KeyFrameType.KT_OPACITY){
                opacityKeyFrames.add(keyFrame);
            } else {
                logError("load(), Unknown keyframe type %s", keyFrameType);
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
