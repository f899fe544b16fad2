/*
 * Holds a shape's stroke settings: the cap, the join, an enabled flag, and four keyframe tracks
 * for colour, opacity, width and miter limit. load reads the three attributes, then sorts each
 * KeyFrame element into a track by its keyframeType. getInterpolatedStroke later samples all four
 * tracks at one time through Keyframe.interpolateValues. The tracks start empty and only grow
 * during load, so calling load twice on one object appends to them.
 */
package anim.curve;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stroke style, loaded from a Stroke element with LineCap, LineJoin and
 * Enabled attributes and KeyFrame children.
 */
public class StrokeStyle {
    /**
     * Set with Boolean.parseBoolean, so any value other than a case-insensitive "true", such as
     * "1" or "yes", gives false.
     */
    public boolean enabled;
    public LineCapType lineCap;
    public LineJoinType lineJoin;

    public List<Keyframe> colorKeyframes;
    public List<Keyframe> opacityKeyframes;
    public List<Keyframe> widthKeyframes;
    public List<Keyframe> miterLimitKeyframes;

    /**
     * Creates all four tracks as empty lists, so getFirstColor and load can use them without null
     * checks even before anything is loaded.
     */
    public StrokeStyle(){
        colorKeyframes = new ArrayList<>();
        opacityKeyframes = new ArrayList<>();
        widthKeyframes = new ArrayList<>();
        miterLimitKeyframes = new ArrayList<>();
    }

    /**
     * Clones the values array so the caller cannot alter the stored keyframe. Returns null when
     * the colour track is empty.
     */
    public float[] getFirstColor() {
        return colorKeyframes.size() > 0 ? colorKeyframes.get(0).values.clone() : null;
    }

    /**
     * Samples the tracks in the fixed order colour, opacity, width, miter limit and stops at the
     * first failure, returning its code. Output arrays filled before that point keep their new
     * values. Colour is sampled with a value count of 4 and each other track with a count of 1.
     */
    public HResult getInterpolatedStroke(float time,
                                         float startTime,
                                         float endTime,
                                         float[] colorOut,
                                         float[] opacityOut,
                                         float[] strokeWidthOut,
                                         float[] miterLimitOut) {
        HResult hr = Keyframe.interpolateValues(colorKeyframes, time, startTime, endTime, 4/*Color*/, colorOut);
        if (HResult.failed(hr)) {
            logError("getInterpolatedStroke(), failed to getInterpolatedValue(m_kfColors)");
            return hr;
        }
        hr = Keyframe.interpolateValues(opacityKeyframes, time, startTime, endTime, 1/*Opacity*/, opacityOut);
        if (HResult.failed(hr)) {
            logError("getInterpolatedStroke(), failed to getInterpolatedValue(m_kfOpacities)");
            return hr;
        }
        hr = Keyframe.interpolateValues(widthKeyframes, time, startTime, endTime, 1/*Stroke Width*/, strokeWidthOut);
        if (HResult.failed(hr)) {
            logError("getInterpolatedStroke(), failed to getInterpolatedValue(m_kfStrokeWidths)");
            return hr;
        }
        hr = Keyframe.interpolateValues(miterLimitKeyframes, time, startTime, endTime, 1/*Miter limit*/, miterLimitOut);
        if (HResult.failed(hr)) {
            logError("getInterpolatedStroke(), failed to getInterpolatedValue(m_kfMitterLimit)");
            return hr;
        }
        return hr;
    }

    /**
     * LineCap, LineJoin and Enabled are all required. The first one that is missing or
     * unrecognized returns E_FAIL at once, before any keyframe is read, and fields set earlier in
     * the call keep their values.
     */
    public HResult load(Element element) {
        if (element == null)
            return HResult.E_INVALIDARG;
        /* dom parsing */
        String attribute;
        NodeList nl;
        Element keyframeElement;
        HResult ret = HResult.S_OK;

        /* LineCap attribute */
        if (!TextUtils.isEmpty(attribute = element.getAttribute("LineCap"))){
            if (attribute.equals("Flat")) {
                lineCap = LineCapType.LCT_FLAT;
                logInfo("load(), lineCap 'LCT_FLAT\"");
            } else if (attribute.equals("Round")) {
                lineCap = LineCapType.LCT_ROUND;
                logInfo("load(), lineCap 'LCT_ROUND\"");
            } else if (attribute.equals("Square")) {
                lineCap = LineCapType.LCT_SQUARE;
                logInfo("load(), lineCap 'LCT_SQUARE\"");
            } else {
                logInfo("load(), Unknown \"LineCap\" attribute %s", attribute);
                return HResult.E_FAIL;
            }
        } else {
            logInfo("load(), failed to parse attribute \"LineCap\"");
            return HResult.E_FAIL;
        }

        /* LineJoin attribute */
        if (!TextUtils.isEmpty(attribute = element.getAttribute("LineJoin"))) {
            if (attribute.equals("Miter")) {
                lineJoin = LineJoinType.LJT_MITER;
                logInfo("load(), lineJoin 'LJT_MITER\"");
            } else if (attribute.equals("Round")) {
                lineJoin = LineJoinType.LJT_ROUND;
                logInfo("load(), lineJoin 'LJT_ROUND\"");
            } else if (attribute.equals("Bevel")) {
                lineJoin = LineJoinType.LJT_BEVEL;
                logInfo("load(), lineJoin 'LJT_BEVEL\"");
            } else {
                logInfo("load(), Unknown \"LineJoin\" attribute %s", attribute);
                return HResult.E_FAIL;
            }
        } else {
            logInfo("load(), failed to parse attribute \"LineJoin\"");
            return HResult.E_FAIL;
        }

        /* Enabled attribute */
        if (!TextUtils.isEmpty(attribute = element.getAttribute("Enabled"))) {
            this.enabled = Boolean.parseBoolean(attribute);
            logInfo("load(), enabled '%b\"", enabled);
        } else {
            logInfo("load(), failed to parse attribute \"Enabled\"");
            return HResult.E_FAIL;
        }

        /* KeyFrames */
        if ((nl = element.getElementsByTagName("KeyFrame")) == null || nl.getLength() == 0) {
            logInfo("load(), failed to parse nodeList \"KeyFrame\"");
            ret = HResult.E_FAIL;
        } else {
            for (int i = 0; i < nl.getLength(); i++) {
                keyframeElement = (Element) nl.item(i);
                logInfo("load(), keyFrame %d", i);

                Keyframe kf = new Keyframe();
                // A keyframe that fails to load stops the loop, and its failure code is returned.
                // That keyframe is not added, but keyframes added before it stay in their tracks.
                ret = kf.load(keyframeElement);
                if (HResult.failed(ret)) {
                    logInfo("load(), failed to load keyframe %d", i);
                    break;
                }
                // Only the colour, opacity, stroke-width and miter-limit types are placed. Any
                // other KeyFrameType ends the loop with E_FAIL, leaving earlier keyframes in their
                // tracks.
                KeyFrameType type = kf.keyframeType;
                if (type == KeyFrameType.KT_COLOR) {
                    this.colorKeyframes.add(kf);
                } else if (type == KeyFrameType.KT_OPACITY) {
                    this.opacityKeyframes.add(kf);
                } else if (type == KeyFrameType.KT_STROKEWIDTH) {
                    this.widthKeyframes.add(kf);
                } else if (type == KeyFrameType.KT_MITERLIMIT) {
                    this.miterLimitKeyframes.add(kf);
                } else {
                    logInfo("load(), Unknown keyframe type %s", type);
                    ret = HResult.E_FAIL;
                    break;
                }
            }
        }
        // When every keyframe was placed, this is the result of the last kf.load call.
        return ret;
    }

    public final void logError(String format, Object... args){

    }

    public final void logInfo(String format, Object... args){

    }
}
