/*
 * Holds a rectangle's animated geometry as three keyframe lists, size, position and roundness,
 * plus a play direction. load reads a Direction attribute that must be ReverseOff or ReverseOn,
 * then sorts each KeyFrame descendant into a list by its type, failing on any other type.
 * interpolateRectangle then asks Keyframe to fill caller-provided arrays with two values for size,
 * two for position and one for roundness, stopping at the first failure.
 */
package anim.curve;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RectanglePath {
    public PlayDirection direction;

    public List<Keyframe> sizeKeyFrames;
    public List<Keyframe> positionKeyFrames;
    public List<Keyframe> roundnessKeyFrames;

    // logging
    public final void logError(String format, Object... args)
    {
    }
    /**
     * Both logging methods here have empty bodies, so every message in this class is dropped.
     */
    public final void logDebug(String format, Object... args)
    {
    }

    public RectanglePath() {
        sizeKeyFrames = new ArrayList<>();
        positionKeyFrames = new ArrayList<>();
        roundnessKeyFrames = new ArrayList<>();
    }

    // getInterpolatedRectanglePath()
    public HResult interpolateRectangle(float progress, float duration, float fps,
                                      float[] sizeArr, float[] posArr, float[] roundArr)
    {
        // The arrays need room for the counts passed (2, 2 and 1); on a failure, arrays filled
        // earlier keep their new values and later ones are left untouched.
        HResult hRet = Keyframe.interpolateValues(sizeKeyFrames, progress, duration, fps, 2, sizeArr);
        if (HResult.failed(hRet)) {
            logError("getInterpolatedRectanglePath(), failed to getInterpolatedValue(m_kfSizes)");
            return(hRet);
        }

        hRet = Keyframe.interpolateValues(positionKeyFrames, progress, duration, fps, 2, posArr);
        if (HResult.failed(hRet)) {
            logError("getInterpolatedRectanglePath(), failed to getInterpolatedValue(m_kfPositions)");
            return(hRet);
        }

        hRet = Keyframe.interpolateValues(roundnessKeyFrames, progress, duration, fps, 1, roundArr);
        if (HResult.failed(hRet)) {
            logError("getInterpolatedRectanglePath(), failed to getInterpolatedValue(m_kfRoundness)");
            return(hRet);
        }

        return(hRet);
    }

    // load()
    public HResult load(Element elm) {
        if (elm == null) {
            return HResult.E_INVALIDARG;
        }

        HResult hRet = HResult.S_OK;

        // The match is exact and case-sensitive; a missing or other value fails before any
        // keyframe is read.
        String sDirection = elm.getAttribute("Direction");
        if (!TextUtils.isEmpty(sDirection)) {
            if (sDirection.equals("ReverseOff")) {
                direction = PlayDirection.PD_REVERSE_OFF;
                logDebug("load(), direction \"PD_REVERSE_OFF\"");
            } else
            if (sDirection.equals("ReverseOn")) {
                direction = PlayDirection.PD_REVERSE_ON;
                logDebug("load(), direction \"PD_REVERSE_ON\"");
            } else {
                logDebug("load(), unknown \"Direction\" attribute %s", sDirection);
                hRet = HResult.E_FAIL;
                return(hRet);
            }
        } else {
            logDebug("load(), failed to parse attribute \"Direction\"");
            hRet = HResult.E_FAIL;
            return(hRet);
        }

        // At least one KeyFrame element is required, searched among all descendants.
        NodeList keyFrames = elm.getElementsByTagName("KeyFrame");
        if (keyFrames == null || keyFrames.getLength() == 0) {
            logDebug("load(), failed to parse nodeList \"KeyFrame\"");
            hRet = HResult.E_FAIL;
            return(hRet);
        }

        // The lists are not cleared first, so loading twice appends, and keyframes before a
        // failing one stay in their lists.
        for (int i = 0; i < keyFrames.getLength(); i++) {
            Element keyFrame = (Element) keyFrames.item(i);

            logDebug("load(), keyframe %d", i);

            Keyframe kf = new Keyframe();
            hRet = kf.load(keyFrame);
            if (HResult.failed(hRet)) {
                logDebug("load(), fail to call CLGKeyFrame.load()");
                break;
            }

            KeyFrameType kt = kf.keyframeType;
            if (kt == KeyFrameType.KT_SIZE) {
                sizeKeyFrames.add(kf);
            } else if (kt == KeyFrameType.KT_POSITION) {
                positionKeyFrames.add(kf);
            } else if (kt == KeyFrameType.KT_ROUNDNESS) {
                roundnessKeyFrames.add(kf);
            } else {
                logDebug("load(), Unknown CLGKeyFrame type %s", kt);
                hRet = HResult.E_FAIL;
                break;
            }
        }

        HResult.failed(hRet);
        // S_OK only when every keyframe loaded and had one of the three accepted types.
        return(hRet);
    }
}
