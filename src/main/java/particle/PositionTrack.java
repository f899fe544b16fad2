/*
 * Turns progress into a position offset from keyframes read out of LK-Position nodes.
 * parsePositionKeyframes builds a list sorted by time, and getCurrentPosition walks it to find the
 * pair around progress. It returns a new Position built from target and translated by the offset:
 * no offset with no keyframes, a constant offset with one, clamped to the end keyframes outside
 * their range, and linear or cubic Bezier in between. The endpoint offsets come from C1 and C2,
 * while X2/Y2 of the earlier keyframe and X/Y of the later one act as Bezier control points.
 */
package particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PositionTrack {

    /**
     * Attribute mapping: time from Pos, controlA from C1, controlB from C2, x from X, y from Y,
     * controlX from X2, controlY from Y2. controlA and controlB give the offset at time;
     * controlX/controlY is the outgoing control point, and x/y is the incoming control point
     * toward this keyframe.
     */
    public static class Keyframe {
        public float time = 0.0f;
        public float controlA = 0.0f;
        public float controlB = 0.0f;
        public float x = 0.0f;
        public float y = 0.0f;
        public float controlX = 0.0f;
        public float controlY = 0.0f;
    }

    /**
     * Must be in ascending time order. The constructor stores the given list as it is, and lists
     * from parsePositionKeyframes meet this.
     */
    public ArrayList<Keyframe> keyframes;
    public Position target;

    public PositionTrack(Position target, ArrayList<Keyframe> keyframes) {
        this.target = target;
        this.keyframes = keyframes;
    }


    /**
     * Missing attributes become 0. The returned list is sorted by time, and getCurrentPosition
     * relies on that order.
     */
    public static ArrayList<Keyframe> parsePositionKeyframes(Element parent) {
        ArrayList<Keyframe> keyframes = new ArrayList<Keyframe>();

        // each LK-Position node carries Pos, C1, C2, X, Y, X2 and Y2 attributes
        NodeList trackNodes = parent.getElementsByTagName("LK-Position");
        // Every LK-Position node below parent, at any depth, becomes one keyframe.
        for (int i = 0; i < trackNodes.getLength(); i++) {
            Element valueNode = (Element) trackNodes.item(i);
            Keyframe key = new Keyframe();

            // pos attribute
            String valueString = valueNode.getAttribute("Pos");
            if (!TextUtils.isEmpty(valueString))
                key.time = Float.parseFloat(valueString);

            valueString = valueNode.getAttribute("C1");
            if (!TextUtils.isEmpty(valueString))
                key.controlA = Float.parseFloat(valueString);

            valueString = valueNode.getAttribute("C2");
            if (!TextUtils.isEmpty(valueString))
                key.controlB = Float.parseFloat(valueString);

            valueString = valueNode.getAttribute("X");
            if (!TextUtils.isEmpty(valueString))
                key.x = Float.parseFloat(valueString);

            valueString = valueNode.getAttribute("Y");
            if (!TextUtils.isEmpty(valueString))
                key.y = Float.parseFloat(valueString);

            valueString = valueNode.getAttribute("X2");
            if (!TextUtils.isEmpty(valueString))
                key.controlX = Float.parseFloat(valueString);

            valueString = valueNode.getAttribute("Y2");
            if (!TextUtils.isEmpty(valueString))
                key.controlY = Float.parseFloat(valueString);

            keyframes.add(key);
        }

        // make sure every one is in ascent order in time
        Collections.sort(keyframes, new Comparator<Keyframe>() {
            // Collections.sort is stable, so keyframes with equal time keep their document order.
            @Override
            public int compare(Keyframe lhs, Keyframe rhs) {
                if (lhs.time < rhs.time) {
                    return -1;
                } else if (lhs.time > rhs.time) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return keyframes;
    }

    public Position getCurrentPosition(float progress) {
        if (keyframes.size() == 0) {
            logDebug("getCurrentPosition(%f), no keyframe case", progress);
            return new Position(target); // no keyframe, just return the given position
        } else if (1 == keyframes.size()) {
            logDebug("getCurrentPosition(%f), single keyframe case", progress);
            Keyframe key = keyframes.get(0);
            // With one keyframe, its C1/C2 offset applies at every progress value.
            float offsetX = key.controlA;
            float offsetY = key.controlB;
            Position pos = new Position(target);
            pos.translate(offsetX, offsetY, 0);
            return pos;
        } else {
            // now we care about interpolation
            // step 1: determine where we are
            Keyframe keyframePoint = null;
            Keyframe nextKeyframe = null;
            // The loop stops at the first keyframe whose time is at or after progress, and
            // keyframePoint is the one before it. keyframePoint is null when progress is at or
            // before the first time. If progress passes every time, both end up as the last
            // keyframe.
            for (int i = 0; i < keyframes.size(); i++) {
                nextKeyframe = keyframes.get(i);
                if (progress <= nextKeyframe.time)
                    break;
                // move to next keyframe
                keyframePoint = nextKeyframe;
            }

            // Clamps when progress is before the first keyframe, on an exact keyframe time, or
            // past the last one. Interpolation runs only when progress lies strictly between two
            // times, so the divisor below is positive even when two keyframes share a time.
            if (null == keyframePoint || progress >= nextKeyframe.time) {
                float offsetX = nextKeyframe.controlA;
                float offsetY = nextKeyframe.controlB;
                Position pos = new Position(target);
                pos.translate(offsetX, offsetY, 0);

                logDebug("getCurrentPosition(%f), boundary keyframe case (%f, %f, %f)",
                        progress, pos.posX, pos.posY, pos.posZ);

                return pos;
            }

            // step 2: determine relative time in current frame
            float relativeTime = (progress - keyframePoint.time) / (nextKeyframe.time - keyframePoint.time);

            float currentOffsetX = keyframePoint.controlA;
            float currentOffsetY = keyframePoint.controlB;
            float nextOffsetX = nextKeyframe.controlA;
            float nextOffsetY = nextKeyframe.controlB;
            float currentControlX = keyframePoint.controlX;
            float currentControlY = keyframePoint.controlY;
            float nextControlX = nextKeyframe.x;
            float nextControlY = nextKeyframe.y;

            // The straight line is used only when all four control values are exactly zero. For
            // example, offsets 10 and 30 with relativeTime 0.75 give 10 + 20 × 0.75 = 25.
            if (currentControlX == 0.0f && currentControlY == 0.0f && nextControlX == 0.0f && nextControlY == 0.0f) {
                float x = currentOffsetX + (nextOffsetX - currentOffsetX) * relativeTime;
                float y = currentOffsetY + (nextOffsetY - currentOffsetY) * relativeTime;

                Position pos = new Position(target);
                pos.translate(x, y, 0);

                logDebug("getCurrentPosition(%f), line case (%f): (%f, %f, %f)",
                        progress, keyframePoint.time, pos.posX, pos.posY, pos.posZ);

                return pos;
            } else {
                // Bezier curve
                float relativeTime2 = (1.0f - relativeTime);
                // These cubic weights always sum to 1; at relativeTime 0.5 they are 0.125, 0.375,
                // 0.375 and 0.125. At 0 the result is the current offset and at 1 it is the next
                // offset.
                float coefficient1 = relativeTime2 * relativeTime2 * relativeTime2;
                float coefficient2 = 3.0f * relativeTime2 * relativeTime2 * relativeTime;
                float coefficient3 = 3.0f * relativeTime2 * relativeTime * relativeTime;
                float coefficient4 = relativeTime * relativeTime * relativeTime;

                float x = coefficient1 * currentOffsetX + coefficient2 * currentControlX +
                        coefficient3 * nextControlX + coefficient4 * nextOffsetX;
                float y = coefficient1 * currentOffsetY + coefficient2 * currentControlY +
                        coefficient3 * nextControlY + coefficient4 * nextOffsetY;

                Position pos = new Position(target);
                pos.translate(x, y, 0);

                logDebug("getCurrentPosition(%f), curve case (%f): (%f, %f, %f)",
                        progress, keyframePoint.time, pos.posX, pos.posY, pos.posZ);

                return pos;
            }
        }
    }

    public final void logDebug(String format, Object... args) {
    }
}
