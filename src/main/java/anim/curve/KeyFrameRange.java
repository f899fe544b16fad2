/*
 * Holds start, end and offset keyframes read from XML and samples each group at a given time.
 * load() walks every KeyFrame element under the given node, lets each Keyframe parse itself and
 * sorts it into one of three lists by its type. getInterpolatedValues() then hands each list to
 * Keyframe.interpolateValues with one component per sample, filling the caller's start, end and
 * offset arrays in that order.
 */
package anim.curve;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KeyFrameRange {
    public List<Keyframe> startKeyFrames = new ArrayList<>();
    public List<Keyframe> endKeyFrames = new ArrayList<>();
    public List<Keyframe> offsetKeyFrames = new ArrayList<>();

    public final void logError(String format, Object... args) {
    }

    public final void logDebug(String format, Object... args) {
    }

    /**
     * Stops at the first failing group and returns its code, so after a failure the later output
     * arrays are left as the caller passed them; when all three succeed the result is the last
     * call's code.
     */
    public HResult getInterpolatedValues(float frameRate, float startFrame, float endFrame, float[] start, float[] end, float[] offset) {
        HResult hResult = Keyframe.interpolateValues(this.startKeyFrames, frameRate, startFrame, endFrame, 1, start);
        if (HResult.failed(hResult)) {
            this.logError("getInterpolatedValues(), failed to getInterpolatedValue(m_kfStarts)");
        } else {
            hResult = Keyframe.interpolateValues(this.endKeyFrames, frameRate, startFrame, endFrame, 1, end);
            if (HResult.failed(hResult)) {
                this.logError("getInterpolatedValues(), failed to getInterpolatedValue(m_kfEnds)");
            } else {
                hResult = Keyframe.interpolateValues(this.offsetKeyFrames, frameRate, startFrame, endFrame, 1, offset);
                if (HResult.failed(hResult)) {
                    this.logError("getInterpolatedValues(), failed to getInterpolatedValue(m_kfOffsets)");
                }
            }
        }
        return hResult;
    }

    /**
     * Appends to the existing lists without clearing them, so a second load adds to the keyframes
     * of the first.
     */
    public HResult load(Element xml) {
        if (xml == null) {
            return HResult.E_INVALIDARG;
        }
        HResult hResult = HResult.S_OK;
        NodeList nodeList = xml.getElementsByTagName("KeyFrame");
        if (nodeList == null || nodeList.getLength() == 0) {
            this.logDebug("load(), failed to parse nodeList \"KeyFrame\"");
            hResult = HResult.E_FAIL;
            return HResult.E_FAIL;
        }
        // getElementsByTagName matches descendants at any depth in document order, so keyframes
        // land in each list in the order they appear in the XML.
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Element element = (Element) nodeList.item(i);
            this.logDebug("load(), keyframe %d", i);
            Keyframe kf = new Keyframe();
            hResult = kf.load(element);
            if (HResult.failed(hResult)) {
                this.logDebug("load(), fail to call CLGKeyFrame.load()");
                // Keyframes added before a failure stay in the lists, so the caller gets the
                // failing code together with a partly filled range.
                break;
            }
            KeyFrameType type = kf.keyframeType;
            if (type == KeyFrameType.KT_START) {
                this.startKeyFrames.add(kf);
            } else if (type == KeyFrameType.KT_END) {
                this.endKeyFrames.add(kf);
            } else if (type == KeyFrameType.KT_OFFSET) {
                this.offsetKeyFrames.add(kf);
            } else {
                this.logDebug("load(), Unknown CLGKeyFrame type %s", type);
                hResult = HResult.E_FAIL;
                break;
            }
        }
        if (HResult.failed(hResult)) {
            // do nothing
        }
        return hResult;
    }
}
