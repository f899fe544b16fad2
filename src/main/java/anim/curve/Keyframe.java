/*
 * Holds one animation keyframe (a time, up to four channel values or a list of path vertices, and
 * in and out interpolation types with bezier ease data) and evaluates lists of such keyframes at a
 * given time. load fills an instance from an XML element's attributes and child Vertex elements.
 * inType and outType start null until load or a caller sets them. interpolateValues and
 * interpolateVertices expect a list sorted ascending by time, which compareTo supports. They clamp
 * outside the first and last keyframes, then find the bracketing pair and apply hold, linear or
 * bezier easing chosen by the previous keyframe's out type and the next one's in type. copy gives
 * a deep copy, and describe renders the state as indented text lines.
 */
package anim.curve;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fields are public and set by load or by callers. The static interpolation methods only read the
 * keyframes they are given and write only to result or to the list they return.
 */
public class Keyframe implements Comparable<Keyframe> {
    public static final String TAG = Keyframe.class.getSimpleName();

    /**
     * Up to four channel values, filled by load according to keyframeType: one for scalar types
     * such as Opacity or Rotation, two for Size, three for Position, AnchorPoint and Scale, and
     * four for Color. Slots that load does not fill keep their earlier contents, zero on a fresh
     * instance, and are still read if a caller asks for more channels.
     */
    public float[] values = new float[4];
    /**
     * Ease arrays are indexed by the same channel as values. load fills only indices 0 to 2, and
     * only when the matching interpolation type is BEZIER, so index 3 stays 0 and a fourth channel
     * eases with zero speed and influence.
     */
    public float[] inEaseSpeed = new float[4];
    /**
     * Influence values are stored after division by 100, so they are fractions used directly as x
     * offsets of bezier control points on the 0 to 1 axis.
     */
    public float[] inEaseInfluence = new float[4];
    public float[] outEaseSpeed = new float[4];
    public float[] outEaseInfluence = new float[4];
    /**
     * Path vertices, filled only when keyframeType is KT_SHAPEOBJ or KT_MASKPATH. load appends to
     * this list rather than replacing it, so loading the same instance twice holds both sets of
     * vertices.
     */
    public List<Vertex> vertices = new ArrayList<Vertex>();
    /**
     * Keyframe time, divided by frameRate wherever it is compared with a caller's interpolation
     * time.
     */
    public float time;
    public KeyFrameType keyframeType = KeyFrameType.KT_UNKNOWN;
    /**
     * Read from the Closed attribute only for ShapeObj keyframes. A MaskPath keyframe leaves it at
     * its current value.
     */
    public boolean closed;
    /**
     * A null out type on the previous keyframe is neither HOLD nor LINEAR, so interpolation falls
     * through to the bezier branch with zero ease values.
     */
    public InterpolationType inType;
    public InterpolationType outType;

    /**
     * Evaluates the keyframes into result starting at index 0, by the same rules as
     * interpolateValuesFrom.
     */
    public static HResult interpolateValues(
            List<Keyframe> keyframes,
            float timeToInterpolate,
            float gamma,
            float frameRate,
            int numChannels,
            float[] result) {
        return interpolateValuesFrom(keyframes, timeToInterpolate, gamma, frameRate, numChannels, result, 0);
    }

    /**
     * Writes numChannels values into result from index draw_keyframes_lo onward and returns S_OK.
     * It returns E_INVALIDARG for an empty list or a result that is too short, and E_FAIL when no
     * adjacent pair brackets the time. numChannels must not exceed 4, the length of values.
     * Clamping uses the first and last entries, and the search takes the first pair whose interval
     * contains the time, so the list should be sorted ascending by time.
     */
    public static HResult interpolateValuesFrom(
            List<Keyframe> keyframes,
            float timeToInterpolate,
            float gamma,
            float frameRate,
            int numChannels,
            float[] result,
            int draw_keyframes_lo) {
        int i;

        if (keyframes.isEmpty()) {
            return HResult.E_INVALIDARG;
        }

        // The array must hold the whole window from draw_keyframes_lo to draw_keyframes_lo +
        // numChannels - 1. For example, offset 4 with 3 channels needs a length of at least 7.
        if (result == null || result.length < draw_keyframes_lo + numChannels) {
            return HResult.E_INVALIDARG;
        }

        Keyframe first = keyframes.get(0);
        Keyframe last = keyframes.get(keyframes.size() - 1);
        // Times at or before the first keyframe copy its values. Dividing by frameRate converts
        // keyframe time, so frame 15 at frameRate 30 compares as 0.5.
        if (GeometryUtils.isLessOrEqual(timeToInterpolate, first.time / frameRate)) {
            for (i = 0; i < numChannels; ++i) {
                result[draw_keyframes_lo + i] = first.values[i];
            }

            return HResult.S_OK;
        }

        // Times at or after the last keyframe copy its values, so the loop below sees only times
        // inside the keyframe span.
        if (GeometryUtils.isGreaterOrEqual(timeToInterpolate, last.time / frameRate)) {
            for (i = 0; i < numChannels; ++i) {
                result[draw_keyframes_lo + i] = last.values[i];
            }

            return HResult.S_OK;
        }

        // The interval is open at prevTime and closed at nextTime, so a time equal to an inner
        // keyframe belongs to the pair ending there. Since prevTime < timeToInterpolate <=
        // nextTime, the span t1 - t0 is positive and neither lerp nor the t division divides by
        // zero.
        for (i = 0; i < keyframes.size() - 1; ++i) {
            Keyframe prev = keyframes.get(i);
            Keyframe next = keyframes.get(i + 1);
            float prevTime = prev.time / frameRate;
            float nextTime = next.time / frameRate;
            if (timeToInterpolate > prevTime && timeToInterpolate <= nextTime) {
                // The branch depends only on the pair's interpolation types, so every channel
                // takes the same branch, while ease values are read per channel.
                for (int ch = 0; ch < numChannels; ++ch) {
                    float value0 = prev.values[ch];
                    float value1 = next.values[ch];

                    /* If previous keyframe is INTERPOLATION_TYPE_HOLD */
                    if (prev.outType == InterpolationType.IT_HOLD) {
                        // keep the previous value
                        result[draw_keyframes_lo + ch] = prev.values[ch];
                        // HOLD on the previous keyframe overrides the next keyframe's in type.
                        // Because the interval is closed at nextTime, an inner keyframe's own time
                        // still yields the held value of the keyframe before it.
                        continue;
                    }

                    /* If previous keyframe is INTERPOLATION_TYPE_LINEAR and current keyframe is INTERPOLATION_TYPE_LINEAR */
                    if (prev.outType == InterpolationType.IT_LINEAR && next.inType == InterpolationType.IT_LINEAR) {
                        // Linear interpolation
                        result[draw_keyframes_lo + ch] = lerp(timeToInterpolate,
                                prevTime, nextTime, value0, value1);
                        // Linear is used only when both sides are LINEAR. For example, prevTime 0,
                        // nextTime 1 and values 10 and 20 give 15 at time 0.5. A LINEAR side
                        // paired with a BEZIER or null side goes to the bezier path, with that
                        // side's ease left at zero.
                        continue;
                    }

                    float t0 = prev.time / frameRate;
                    float t1 = next.time / frameRate;

                    /* Resolution factor */
                    int resolution = (int) ((gamma * frameRate * (t1 - t0)));
                    // t0 and t1 equal prevTime and nextTime. t is progress from 0 to 1, and dt is
                    // the span in keyframe time units. For example, times 0 and 30 at frameRate 30
                    // give t0 0, t1 1 and dt 30, and time 0.25 gives t 0.25. resolution is gamma
                    // times frames in the span, truncated toward zero: gamma 0.5 over those 30
                    // frames gives 15.
                    float t = (timeToInterpolate - t0) / (t1 - t0);
                    float dt = (t1 - t0) * frameRate;

                    // Out ease is read only when the previous keyframe's out type is BEZIER.
                    // Otherwise speed and influence stay 0, which puts the second control point on
                    // the start point (0, value0).
                    float ea0 = 0.0f;
                    float ea1 = 0.0f;
                    if (prev.outType == InterpolationType.IT_BEZIER) {
                        ea0 = prev.outEaseSpeed[ch];
                        ea1 = prev.outEaseInfluence[ch];
                    }

                    // In ease is read only when the next keyframe's in type is BEZIER. Zero ease
                    // puts the third control point on the end point (1, value1).
                    float eb0 = 0.0f;
                    float eb1 = 0.0f;
                    if (next.inType == InterpolationType.IT_BEZIER) {
                        eb0 = next.inEaseSpeed[ch];
                        eb1 = next.inEaseInfluence[ch];
                    }

                    /* Perform bezier interpolation */
                    {
                        // A new curve is built for every channel on every call, and nothing is
                        // cached between evaluations.
                        BezierCurve curve = new BezierCurve();
                        BezierCurve.Point2[] cp = new BezierCurve.Point2[4];
                        for (int j = 0; j < 4; ++j) {
                            cp[j] = new BezierCurve.Point2();
                        }

                        // Control points run from (0, value0) to (1, value1). The inner points sit
                        // the influence away along x, and speed times influence times dt away
                        // along y. For example, value0 10, out speed 0.1, influence 0.33 and dt 30
                        // give cp[1] at (0.33, 10.99). The in side mirrors this backward from
                        // value1.
                        cp[0].x = 0.0f;
                        cp[0].y = value0;
                        cp[0].time = 0.0f;

                        cp[1].x = ea1;
                        cp[1].y = value0 + ea0 * ea1 * dt;

                        cp[2].x = 1.0f - eb1;
                        cp[2].y = value1 - eb0 * eb1 * dt;

                        cp[3].x = 1.0f;
                        cp[3].y = value1;
                        cp[3].time = 1.0f;
                        curve.setControls(cp, 4);
                        // Math.max keeps the resolution at least 1 when the truncated product is
                        // 0. For example, gamma 0.01 at frameRate 30 over one unit gives 0.3,
                        // which truncates to 0.
                        curve.setResolution(Math.max(1, resolution));
                        curve.setPrecision(-1);
                        curve.rebuild();
                        // The rebuilt curve is sampled at the progress t, not at the absolute
                        // time.
                        result[draw_keyframes_lo + ch] = curve.valueAt(t);
                    }
                }
                // Returns after the first matching pair, with every requested channel written.
                return HResult.S_OK;
            }
        }

        // Reached when no adjacent pair brackets the time after the clamps. An example is a NaN
        // time that gets past the clamp checks, since it fails every plain comparison in the loop.
        return HResult.E_FAIL;
    }

    /**
     * Maps x from the range a..b onto m..n linearly without clamping. For example, lerp(0.25, 0,
     * 1, 10, 20) gives 12.5. When a equals b the float division gives an infinite or NaN result
     * rather than an exception.
     */
    public static float lerp(float x, float a, float b, float m, float n) {
        return (x - a) * (n - m) / (b - a) + m;
    }

    /**
     * Returns the path vertices at the given time, or null for an empty list or when no pair
     * brackets the time. Outside the keyframe span it returns a new list holding the first or last
     * keyframe's own Vertex objects rather than copies, so changing them changes that keyframe.
     * Inside the span it returns newly built vertices. Unlike interpolateValuesFrom, the clamps
     * here use plain comparisons.
     */
    public static List<Vertex> interpolateVertices(
            List<Keyframe> keyframes,
            float timeToInterpolate,
            float gamma,
            float frameRate) {
        if (keyframes.isEmpty()) {
            return null;
        }

        List<Vertex> vertices = new ArrayList<Vertex>();
        Keyframe first = keyframes.get(0);
        Keyframe last = keyframes.get(keyframes.size() - 1);
        int i;
        if (timeToInterpolate <= first.time / frameRate) {
            // take the vertices of the first keyframe
            for (i = 0; i < first.vertices.size(); ++i) {
                vertices.add(first.vertices.get(i));
            }
            return vertices;
        }

        if (timeToInterpolate >= last.time / frameRate) {
            // take the vertices of the last keyframe
            for (i = 0; i < last.vertices.size(); ++i) {
                vertices.add(last.vertices.get(i));
            }
            return vertices;
        }

        // As in interpolateValuesFrom, a pair matches when the time is above prev and at or below
        // next, and the first match wins.
        for (i = 0; i < keyframes.size() - 1; ++i) {
            Keyframe prev = keyframes.get(i);
            Keyframe next = keyframes.get(i + 1);
            if (timeToInterpolate > prev.time / frameRate && timeToInterpolate <= next.time / frameRate) {
                List<Vertex> vertices0 = prev.vertices;
                List<Vertex> vertices1 = next.vertices;
                // The output has as many vertices as prev. next must have at least that many, or
                // vertices1.get throws IndexOutOfBoundsException.
                for (int j = 0; j < vertices0.size(); ++j) {
                    Vertex vertex0 = vertices0.get(j);
                    Vertex vertex1 = vertices1.get(j);
                    // Interpolated vertex, added to the result
                    Vertex vertex = new Vertex();
                    /* If previous keyframe is INTERPOLATION_TYPE_HOLD */
                    if (prev.outType == InterpolationType.IT_HOLD) {
                        // HOLD copies all six components of the previous vertex: position and both
                        // tangents.
                        for (int k = 0; k < 6; ++k) {
                            vertex.values[k] = vertex0.values[k];
                        }

                    } else if (prev.outType == InterpolationType.IT_LINEAR && next.inType == InterpolationType.IT_LINEAR) {
                        /* If previous keyframe is INTERPOLATION_TYPE_LINEAR and current keyframe is INTERPOLATION_TYPE_LINEAR */

                        // Linear interpolation
                        for (int k = 0; k < 6; ++k) {
                            // Linear mode interpolates each of the six components separately
                            // against the actual keyframe times.
                            float value0 = vertex0.values[k];
                            float value1 = vertex1.values[k];
                            vertex.values[k] = lerp(timeToInterpolate, prev.time / frameRate,
                                    next.time / frameRate, value0, value1);
                        }
                    } else {
                        // Bezier mode builds one easing curve per vertex from the channel 0 ease
                        // values only, and the eased result drives all six components.
                        float t0 = prev.time / frameRate;
                        float t1 = next.time / frameRate;

                        /* Resolution factor */
                        int resolution = (int) ((gamma * frameRate * (t1 - t0)));
                        float t = (timeToInterpolate - t0) / (t1 - t0);
                        float dt = (t1 - t0) * frameRate;

                        float ea0 = 0.0f;
                        float ea1 = 0.0f;
                        if (prev.outType == InterpolationType.IT_BEZIER) {
                            ea0 = prev.outEaseSpeed[0];
                            ea1 = prev.outEaseInfluence[0];
                        }

                        float eb0 = 0.0f;
                        float eb1 = 0.0f;
                        if (next.inType == InterpolationType.IT_BEZIER) {
                            eb0 = next.inEaseSpeed[0];
                            eb1 = next.inEaseInfluence[0];
                        }

                        /* Perform bezier interpolation */
                        BezierCurve curve = new BezierCurve();
                        BezierCurve.Point2[] cp = new BezierCurve.Point2[4];
                        for (int l = 0; l < 4; ++l) {
                            cp[l] = new BezierCurve.Point2();
                        }

                        // Unlike the value path, this curve runs from y 0 to y 1, so its output is
                        // an eased progress rather than a value. The inner points use the same
                        // offsets: out speed 0.1, influence 0.33 and dt 30 give cp[1] at (0.33,
                        // 0.99), and cp[2] mirrors this down from 1.
                        cp[0].x = 0.0f;
                        cp[0].y = 0.0f;
                        cp[0].time = 0.0f;

                        cp[1].x = ea1;
                        cp[1].y = 0.0f + ea0 * ea1 * dt;

                        cp[2].x = 1.0f - eb1;
                        cp[2].y = 1.0f - eb0 * eb1 * dt;

                        cp[3].x = 1.0f;
                        cp[3].y = 1.0f;
                        cp[3].time = 1.0f;
                        curve.setControls(cp, 4);
                        curve.setResolution(Math.max(1, resolution));
                        curve.setPrecision(-1);
                        curve.rebuild();
                        // time00 is the eased progress. lerp does not clamp it, so any value
                        // outside 0 to 1 extrapolates past the two vertices.
                        float time00 = curve.valueAt(t);
                        // Components are mapped in x and y pairs: position, then in tangent, then
                        // out tangent. Each is a lerp from vertex0 to vertex1 at the eased
                        // progress, so progress 0.5 between x 0 and x 100 gives 50.
                        for (int n = 0; n < 3; ++n) {
                            vertex.values[2 * n] = lerp(time00, 0.0f, 1.0f, vertex0.values[2 * n],
                                    vertex1.values[2 * n]);
                            vertex.values[2 * n + 1] = lerp(time00, 0.0f, 1.0f, vertex0.values[2 * n + 1],
                                    vertex1.values[2 * n + 1]);
                        }
                    }
                    vertices.add(vertex);
                }
                // Returns once the matching pair is processed, with one new vertex per vertex of
                // prev.
                return vertices;
            }

        }
        // Reached when no pair brackets the time, and callers get null here just as for an empty
        // list.
        return null;
    }

    public final void log(String format, Object... args) {
    }

    /**
     * Orders by time only and returns 0 when GeometryUtils.approxEquals holds, while equals stays
     * Object identity. A TreeSet or TreeMap keyed by Keyframe therefore keeps only one of two
     * keyframes with near-equal times, whereas sorting a list keeps both.
     */
    @Override
    public int compareTo(Keyframe that) {
        if (GeometryUtils.approxEquals(this.time, that.time)) {
            return 0;
        }
        return this.time < that.time ? -1 : 1;
    }

    /**
     * Deep copy: the five arrays are copied element by element and each vertex goes through
     * Vertex.copy, so editing the copy leaves this keyframe unchanged.
     */
    public Keyframe copy() {
        Keyframe copy = new Keyframe();
        copy.time = time;
        copy.keyframeType = keyframeType;
        copy.inType = inType;
        copy.outType = outType;
        copy.closed = closed;
        System.arraycopy(values, 0, copy.values, 0, copy.values.length);
        System.arraycopy(inEaseSpeed, 0, copy.inEaseSpeed, 0, copy.inEaseSpeed.length);
        System.arraycopy(inEaseInfluence, 0, copy.inEaseInfluence, 0, copy.inEaseInfluence.length);
        System.arraycopy(outEaseSpeed, 0, copy.outEaseSpeed, 0, copy.outEaseSpeed.length);
        System.arraycopy(outEaseInfluence, 0, copy.outEaseInfluence, 0, copy.outEaseInfluence.length);
        for (int i = 0; i < vertices.size(); ++i) {
            Vertex vertex = vertices.get(i).copy();
            copy.vertices.add(vertex);
        }
        return copy;
    }

    /**
     * Returns one string per output line, each ending in a newline and prefixed with two dots per
     * indent level, so level 2 gives four dots. Vertex lines get two more dots. The opening and
     * closing lines carry the same hashCode, which is Object's identity hash here.
     */
    public List<String> describe(int indentLevel) {
        List<String> description = new ArrayList<String>();
        StringBuilder indentSB = new StringBuilder();
        for (int i = 0; i < indentLevel; ++i) {
            indentSB.append("..");
        }
        String indentStr = indentSB.toString();
        description.add(indentStr + "[CLGKeyframe " + hashCode() + "]\n");
        description.add(indentStr + "# Time " + time + ", type " + keyframeType + "\n");
        // Vertex lines appear only for path kinds. Every type prints all four value slots, whether
        // used or not.
        if (keyframeType == KeyFrameType.KT_SHAPEOBJ || keyframeType == KeyFrameType.KT_MASKPATH) {
            for (Vertex v : vertices) {
                description.add(indentStr + "..# vertex (" + v.values[0]
                        + ", " + v.values[1] + "), inTangent (" + v.values[2] + ", " + v.values[3] + "), outTangent (" + v.values[4] + ", " + v.values[5] + ")\n");
            }
        }
        description.add(indentStr + "# inType " + inType + ", outType " + outType + ", closed " + closed + "\n");
        description.add(indentStr + "# values( " + values[0] + ", " + values[1] + ", " + values[2] + ", " + values[3] + ")\n");
        description.add(indentStr + "[CLGKeyframe " + hashCode() + ", end]\n");
        return description;
    }

    /**
     * Fills this keyframe from an element's attributes in a fixed order: Time, the in type with
     * its ease, the out type with its ease, then Type with its data. A missing Time, interpolation
     * type, Type, ShapeObj Closed or vertex attribute returns E_FAIL at once, keeping fields
     * already set. A missing data attribute or Vertex list records E_FAIL and loading continues.
     * Float.parseFloat throws an uncaught NumberFormatException on non-numeric text.
     */
    public HResult load(Element keyframeNode) {
        if (keyframeNode == null) {
            return HResult.E_INVALIDARG;
        }

        HResult hr = HResult.S_OK;
        // Time
        {
            // getAttribute returns an empty string for an absent attribute, so isEmpty treats
            // missing and empty attributes alike.
            String String = keyframeNode.getAttribute("Time");
            if (!TextUtils.isEmpty(String)) {
                time = Float.parseFloat(String);
                log("load(), time \"%f\"", time);
            } else {
                log("load(), failed to parse attribute \"Time\"");
                return HResult.E_FAIL;
            }
        }
        // In Interpolation Type
        {
            // Only the exact uppercase strings HOLD, LINEAR and BEZIER are accepted. Any other
            // text, including lowercase, fails the load.
            String String = keyframeNode.getAttribute("InInterpolationType");
            if (!TextUtils.isEmpty(String)) {
                if (String.equals("HOLD")) {
                    inType = InterpolationType.IT_HOLD;
                    log("load(), inType \"IT_HOLD\"");
                } else if (String.equals("LINEAR")) {
                    inType = InterpolationType.IT_LINEAR;
                    log("load(), inType \"IT_LINEAR\"");
                } else if (String.equals("BEZIER")) {
                    inType = InterpolationType.IT_BEZIER;
                    log("load(), inType \"IT_BEZIER\"");
                } else {
                    log("load(), Unknown attribute \"InInterpolationType\": %s", String);
                    return HResult.E_FAIL;
                }
            } else {
                log("load(), failed to parse attribute \"InInterpolationType\"");
                return HResult.E_FAIL;
            }

            // Ease data is read only for BEZIER. For HOLD or LINEAR the in ease arrays keep what
            // they held, which is zero on a fresh instance.
            if (inType == InterpolationType.IT_BEZIER) {
                String = keyframeNode.getAttribute("InEaseSpeedX");
                if (!TextUtils.isEmpty(String)) {
                    inEaseSpeed[0] = Float.parseFloat(String);
                    log("load(), inEaseSpeedX \"%f\"", inEaseSpeed[0]);
                } else {
                    // A missing X speed falls back to 0, and a missing Y or Z falls back to X. For
                    // example, only InEaseSpeedX 2 gives speeds 2, 2, 2.
                    inEaseSpeed[0] = 0;
                }

                String = keyframeNode.getAttribute("InEaseSpeedY");
                if (!TextUtils.isEmpty(String)) {
                    inEaseSpeed[1] = Float.parseFloat(String);
                    log("load(), inEaseSpeedY \"%f\"", inEaseSpeed[1]);
                } else {
                    inEaseSpeed[1] = inEaseSpeed[0];
                }

                String = keyframeNode.getAttribute("InEaseSpeedZ");
                if (!TextUtils.isEmpty(String)) {
                    inEaseSpeed[2] = Float.parseFloat(String);
                    log("load(), inEaseSpeedZ \"%f\"", inEaseSpeed[2]);
                } else {
                    inEaseSpeed[2] = inEaseSpeed[0];
                }

                String = keyframeNode.getAttribute("InEaseInfluenceX");
                if (!TextUtils.isEmpty(String)) {
                    inEaseInfluence[0] = Float.parseFloat(String);
                    log("load(), inEaseInfluenceX \"%f\"", inEaseInfluence[0]);
                } else {
                    inEaseInfluence[0] = 0;
                }

                String = keyframeNode.getAttribute("InEaseInfluenceY");
                if (!TextUtils.isEmpty(String)) {
                    inEaseInfluence[1] = Float.parseFloat(String);
                    log("load(), inEaseInfluenceY \"%f\"", inEaseInfluence[1]);
                } else {
                    inEaseInfluence[1] = inEaseInfluence[0];
                }

                String = keyframeNode.getAttribute("InEaseInfluenceZ");
                if (!TextUtils.isEmpty(String)) {
                    inEaseInfluence[2] = Float.parseFloat(String);
                    log("load(), inEaseInfluenceZ \"%f\"", inEaseInfluence[2]);
                } else {
                    inEaseInfluence[2] = inEaseInfluence[0];
                }

                // The division runs after the fallbacks, so a copied X influence is divided only
                // once. For example, X 33 with no Y gives 0.33 for both.
                inEaseInfluence[0] /= 100.0f;
                inEaseInfluence[1] /= 100.0f;
                inEaseInfluence[2] /= 100.0f;
            }
        }
        // Out Interpolation Type
        {
            String String = keyframeNode.getAttribute("OutInterpolationType");
            if (!TextUtils.isEmpty(String)) {
                if (String.equals("HOLD")) {
                    outType = InterpolationType.IT_HOLD;
                    log("load(), outType \"IT_HOLD\"");
                } else if (String.equals("LINEAR")) {
                    outType = InterpolationType.IT_LINEAR;
                    log("load(), outType \"IT_LINEAR\"");
                } else if (String.equals("BEZIER")) {
                    outType = InterpolationType.IT_BEZIER;
                    log("load(), outType \"IT_BEZIER\"");
                } else {
                    log("load(), Unknown attribute \"OutInterpolationType\": %s", String);
                    return HResult.E_FAIL;
                }
            } else {
                log("load(), failed to parse attribute \"OutInterpolationType\"");
                return HResult.E_FAIL;
            }

            // The out side mirrors the in side, with the same attribute pattern, fallbacks and
            // division by 100, and is read only when the out type is BEZIER.
            if (outType == InterpolationType.IT_BEZIER) {
                String = keyframeNode.getAttribute("OutEaseSpeedX");
                if (!TextUtils.isEmpty(String)) {
                    outEaseSpeed[0] = Float.parseFloat(String);
                    log("load(), outEaseSpeedX \"%f\"", outEaseSpeed[0]);
                } else {
                    outEaseSpeed[0] = 0;
                }

                String = keyframeNode.getAttribute("OutEaseSpeedY");
                if (!TextUtils.isEmpty(String)) {
                    outEaseSpeed[1] = Float.parseFloat(String);
                    log("load(), outEaseSpeedY \"%f\"", outEaseSpeed[1]);
                } else {
                    outEaseSpeed[1] = outEaseSpeed[0];
                }

                String = keyframeNode.getAttribute("OutEaseSpeedZ");
                if (!TextUtils.isEmpty(String)) {
                    outEaseSpeed[2] = Float.parseFloat(String);
                    log("load(), outEaseSpeedZ \"%f\"", outEaseSpeed[2]);
                } else {
                    outEaseSpeed[2] = outEaseSpeed[0];
                }

                String = keyframeNode.getAttribute("OutEaseInfluenceX");
                if (!TextUtils.isEmpty(String)) {
                    outEaseInfluence[0] = Float.parseFloat(String);
                    log("load(), outEaseInfluenceX \"%f\"", outEaseInfluence[0]);
                } else {
                    outEaseInfluence[0] = 0;
                }

                String = keyframeNode.getAttribute("OutEaseInfluenceY");
                if (!TextUtils.isEmpty(String)) {
                    outEaseInfluence[1] = Float.parseFloat(String);
                    log("load(), outEaseInfluenceY \"%f\"", outEaseInfluence[1]);
                } else {
                    outEaseInfluence[1] = outEaseInfluence[0];
                }

                String = keyframeNode.getAttribute("OutEaseInfluenceZ");
                if (!TextUtils.isEmpty(String)) {
                    outEaseInfluence[2] = Float.parseFloat(String);
                    log("load(), outEaseInfluenceZ \"%f\"", outEaseInfluence[2]);
                } else {
                    outEaseInfluence[2] = outEaseInfluence[0];
                }

                outEaseInfluence[0] /= 100.0f;
                outEaseInfluence[1] /= 100.0f;
                outEaseInfluence[2] /= 100.0f;
            }
        }
        // Keyframe Type
        {
            // Type decides both keyframeType and which attributes hold the data, and String is
            // reused for each attribute read.
            String type = keyframeNode.getAttribute("Type");
            String String;
            if (!TextUtils.isEmpty(type)) {
                log("load(), KeyframeType %s", type);
                // Only ShapeObj and MaskPath set keyframeType here. The check below reads
                // keyframeType, so on a fresh instance every other Type reaches the chain of named
                // branches.
                if (type.equals("ShapeObj")) {
                    keyframeType = KeyFrameType.KT_SHAPEOBJ;

                    // Closed
                    String = keyframeNode.getAttribute("Closed");
                    if (!TextUtils.isEmpty(String)) {
                        // Boolean.parseBoolean gives true only for "true" in any letter case. Any
                        // other non-empty text gives false rather than an error.
                        closed = Boolean.parseBoolean(String);
                        log("load(), closed \"%b\"", closed);
                    } else {
                        log("load(), failed to parse attribute \"Closed\"");
                        return HResult.E_FAIL;
                    }
                } else if (type.equals("MaskPath")) {
                    keyframeType = KeyFrameType.KT_MASKPATH;
                }

                // This if pairs with the else-if chain below: path kinds read Vertex elements, and
                // every other Type is matched by name against the remaining branches.
                if (keyframeType == KeyFrameType.KT_SHAPEOBJ || keyframeType == KeyFrameType.KT_MASKPATH) {
                    // getElementsByTagName returns all descendant elements named Vertex in
                    // document order, not only direct children, and it returns only elements, so
                    // the cast below holds.
                    NodeList vertexNodeList = keyframeNode.getElementsByTagName("Vertex");
                    if (vertexNodeList != null && vertexNodeList.getLength() != 0) {
                        for (int i = 0; i < (vertexNodeList).getLength(); ++i) {
                            Element vertexNode = (Element) vertexNodeList.item(i);
                            log("load(), CLGVertex %d", i);
                            // All six vertex attributes are required. The first missing one
                            // returns E_FAIL, with earlier vertices already appended to the list.
                            Vertex vertex = new Vertex();
                            // Pos X
                            String = vertexNode.getAttribute("x");
                            if (!TextUtils.isEmpty(String)) {
                                // Components are stored at the Vertex index constants, matching
                                // the order read by getX through getOutTangentY.
                                vertex.values[vertex.X] = Float.parseFloat(String);
                            } else {
                                log("load(), failed to parse attribute \"Vertex.x\"");
                                return HResult.E_FAIL;
                            }

                            // Pos Y
                            String = vertexNode.getAttribute("y");
                            if (!TextUtils.isEmpty(String)) {
                                vertex.values[vertex.Y] = Float.parseFloat(String);
                            } else {
                                log("load(), failed to parse attribute \"Vertex.y\"");
                                return HResult.E_FAIL;
                            }

                            // InTangentX
                            String = vertexNode.getAttribute("inTangentX");
                            if (!TextUtils.isEmpty(String)) {
                                vertex.values[vertex.IN_TANGENT_X] = Float.parseFloat(String);
                            } else {
                                log("load(), failed to parse attribute \"Vertex.inTangentX\"");
                                return HResult.E_FAIL;
                            }

                            // InTangent Y
                            String = vertexNode.getAttribute("inTangentY");
                            if (!TextUtils.isEmpty(String)) {
                                vertex.values[vertex.IN_TANGENT_Y] = Float.parseFloat(String);
                            } else {
                                log("load(), failed to parse attribute \"Vertex.inTangentY\"");
                                return HResult.E_FAIL;
                            }

                            // OutTangentX
                            String = vertexNode.getAttribute("outTangentX");
                            if (!TextUtils.isEmpty(String)) {
                                vertex.values[vertex.OUT_TANGENT_X] = Float.parseFloat(String);
                            } else {
                                log("load(), failed to parse attribute \"Vertex.outTangentX\"");
                                return HResult.E_FAIL;
                            }

                            // OutTangentY
                            String = vertexNode.getAttribute("outTangentY");
                            if (!TextUtils.isEmpty(String)) {
                                vertex.values[vertex.OUT_TANGENT_Y] = Float.parseFloat(String);
                            } else {
                                log("load(), failed to parse attribute \"Vertex.outTangentY\"");
                                return HResult.E_FAIL;
                            }
                            log("    pos (%f, %f), inTan (%f, %f), outTan(%f, %f)",
                                    vertex.values[vertex.X],
                                    vertex.values[vertex.Y],
                                    vertex.values[vertex.IN_TANGENT_X],
                                    vertex.values[vertex.IN_TANGENT_Y],
                                    vertex.values[vertex.OUT_TANGENT_X],
                                    vertex.values[vertex.OUT_TANGENT_Y]);
                            vertices.add(vertex);
                        }
                    } else {
                        // A path keyframe without Vertex elements records E_FAIL but keeps loading
                        // and ends with no new vertices.
                        log("load(), failed to parse nodeList \"Vertex\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("Color")) {
                    keyframeType = KeyFrameType.KT_COLOR;
                    // Color channels are nested: each is read only if the one before it was
                    // present. A missing ColorG therefore leaves R set, leaves G, B and A
                    // unchanged, and records E_FAIL.
                    String = keyframeNode.getAttribute("ColorR");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);

                        String = keyframeNode.getAttribute("ColorG");
                        if (!TextUtils.isEmpty(String)) {
                            values[1] = Float.parseFloat(String);

                            String = keyframeNode.getAttribute("ColorB");
                            if (!TextUtils.isEmpty(String)) {
                                values[2] = Float.parseFloat(String);

                                String = keyframeNode.getAttribute("ColorA");
                                if (!TextUtils.isEmpty(String)) {
                                    values[3] = Float.parseFloat(String);
                                    log("    color (%f, %f, %f, %f)", values[0], values[1], values[2], values[3]);
                                } else {
                                    log("load(), failed to parse attribute \"Color.ColorA\"");
                                    hr = HResult.E_FAIL;
                                }
                            } else {
                                log("load(), failed to parse attribute \"Color.ColorB\"");
                                hr = HResult.E_FAIL;
                            }
                        } else {
                            log("load(), failed to parse attribute \"Color.ColorG\"");
                            hr = HResult.E_FAIL;
                        }
                    } else {
                        log("load(), failed to parse attribute \"Color.ColorR\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("Opacity")) {
                    // Single-value types store their number in values[0] and leave the other slots
                    // as they were.
                    keyframeType = KeyFrameType.KT_OPACITY;
                    String = keyframeNode.getAttribute("Opacity");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    opacity %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"Opacity\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("StrokeWidth")) {
                    keyframeType = KeyFrameType.KT_STROKEWIDTH;
                    String = keyframeNode.getAttribute("StrokeWidth");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    strokeWidth %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"StrokeWidth\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("AnchorPoint")) {
                    // AnchorPoint, Position and Scale fill three channels in nested order like
                    // Color, and values[3] is not touched.
                    keyframeType = KeyFrameType.KT_ANCHORPOINT;
                    String = keyframeNode.getAttribute("AnchorPointX");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);

                        String = keyframeNode.getAttribute("AnchorPointY");
                        if (!TextUtils.isEmpty(String)) {
                            values[1] = Float.parseFloat(String);

                            String = keyframeNode.getAttribute("AnchorPointZ");
                            if (!TextUtils.isEmpty(String)) {
                                values[2] = Float.parseFloat(String);
                                log("    anchorPoint (%f, %f, %f)", values[0], values[1], values[2]);
                            } else {
                                log("load(), failed to parse attribute \"AnchorPoint.AnchorPointZ\"");
                                hr = HResult.E_FAIL;
                            }
                        } else {
                            log("load(), failed to parse attribute \"AnchorPoint.AnchorPointY\"");
                            hr = HResult.E_FAIL;
                        }
                    } else {
                        log("load(), failed to parse attribute \"AnchorPoint.AnchorPointX\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("Position")) {
                    keyframeType = KeyFrameType.KT_POSITION;
                    String = keyframeNode.getAttribute("PositionX");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);

                        String = keyframeNode.getAttribute("PositionY");
                        if (!TextUtils.isEmpty(String)) {
                            values[1] = Float.parseFloat(String);

                            String = keyframeNode.getAttribute("PositionZ");
                            if (!TextUtils.isEmpty(String)) {
                                values[2] = Float.parseFloat(String);
                                log("    position (%f, %f, %f)", values[0], values[1], values[2]);
                            } else {
                                log("load(), failed to parse attribute \"Position.PositionZ\"");
                                hr = HResult.E_FAIL;
                            }
                        } else {
                            log("load(), failed to parse attribute \"Position.PositionY\"");
                            hr = HResult.E_FAIL;
                        }
                    } else {
                        log("load(), failed to parse attribute \"Position.PositionX\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("PositionX")) {
                    // PositionX, PositionY and PositionZ all read a generic Value attribute rather
                    // than one named after the type.
                    keyframeType = KeyFrameType.KT_POSITIONX;
                    String = keyframeNode.getAttribute("Value");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    positionX %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"PositionX.Value\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("PositionY")) {
                    keyframeType = KeyFrameType.KT_POSITIONY;
                    String = keyframeNode.getAttribute("Value");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    positionY %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"PositionY.Value\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("PositionZ")) {
                    keyframeType = KeyFrameType.KT_POSITIONZ;
                    String = keyframeNode.getAttribute("Value");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    positionZ %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"PositionZ.Value\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("Scale")) {
                    keyframeType = KeyFrameType.KT_SCALE;
                    String = keyframeNode.getAttribute("ScaleX");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);

                        String = keyframeNode.getAttribute("ScaleY");
                        if (!TextUtils.isEmpty(String)) {
                            values[1] = Float.parseFloat(String);

                            String = keyframeNode.getAttribute("ScaleZ");
                            if (!TextUtils.isEmpty(String)) {
                                values[2] = Float.parseFloat(String);
                                log("    scale (%f, %f, %f)", values[0], values[1], values[2]);
                            } else {
                                log("load(), failed to parse attribute \"Scale.ScaleZ\"");
                                hr = HResult.E_FAIL;
                            }
                        } else {
                            log("load(), failed to parse attribute \"Scale.ScaleY\"");
                            hr = HResult.E_FAIL;
                        }
                    } else {
                        log("load(), failed to parse attribute \"Scale.ScaleX\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("Rotation")) {
                    keyframeType = KeyFrameType.KT_ROTATION;
                    String = keyframeNode.getAttribute("Rotation");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    rotation %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"Rotation\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("Start")) {
                    keyframeType = KeyFrameType.KT_START;
                    String = keyframeNode.getAttribute("Start");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    start %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"Start\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("End")) {
                    keyframeType = KeyFrameType.KT_END;
                    String = keyframeNode.getAttribute("End");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    end %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"End\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("Offset")) {
                    keyframeType = KeyFrameType.KT_OFFSET;
                    String = keyframeNode.getAttribute("Offset");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    offset %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"Offset\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("Size")) {
                    // Size fills only values[0] and values[1], nested so that Y is read only after
                    // X.
                    keyframeType = KeyFrameType.KT_SIZE;
                    String = keyframeNode.getAttribute("SizeX");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);

                        String = keyframeNode.getAttribute("SizeY");
                        if (!TextUtils.isEmpty(String)) {
                            values[1] = Float.parseFloat(String);
                            log("    size (%f, %f)", values[0], values[1]);
                        } else {
                            log("load(), failed to parse attribute \"Size.SizeY\"");
                            hr = HResult.E_FAIL;
                        }
                    } else {
                        log("load(), failed to parse attribute \"Size.SizeX\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("Roundness")) {
                    keyframeType = KeyFrameType.KT_ROUNDNESS;
                    String = keyframeNode.getAttribute("Roundness");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    roundness %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"Roundness\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("MiterLimit")) {
                    keyframeType = KeyFrameType.KT_MITERLIMIT;
                    String = keyframeNode.getAttribute("MiterLimit");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    miterLimit %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"MiterLimit\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("Skew")) {
                    keyframeType = KeyFrameType.KT_SKEW;
                    String = keyframeNode.getAttribute("Skew");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    skew %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"Skew\"");
                        hr = HResult.E_FAIL;
                    }
                } else if (type.equals("SkewAxis")) {
                    keyframeType = KeyFrameType.KT_SKEWAXIS;
                    String = keyframeNode.getAttribute("SkewAxis");
                    if (!TextUtils.isEmpty(String)) {
                        values[0] = Float.parseFloat(String);
                        log("    skewAxis %f", values[0]);
                    } else {
                        log("load(), failed to parse attribute \"SkewAxis\"");
                        hr = HResult.E_FAIL;
                    }
                } else {
                    // An unrecognized Type records E_FAIL and leaves keyframeType unchanged, which
                    // is KT_UNKNOWN on a fresh instance.
                    log("load(), Unknown attribute \"Type\": %s", type);
                    hr = HResult.E_FAIL;
                }
            } else {
                log("load(), failed to parse attribute \"Type\"");
                // A missing Type returns at once, after the time and interpolation fields are
                // already set.
                return HResult.E_FAIL;
            }
        }
        // hr is still S_OK unless a data branch recorded E_FAIL.
        return hr;
    }

    /**
     * One path point stored as six floats: position, then the in tangent, then the out tangent.
     * The index constants are instance fields rather than static ones, so they are read through an
     * instance, as load does with vertex.X.
     */
    public static class Vertex {
        // Order: x | y | inTangentX | inTangentY | outTangentX | outTangentY
        public float[] values = new float[6];

        public final int X = 0;
        public final int Y = 1;
        public final int IN_TANGENT_X = 2;
        public final int IN_TANGENT_Y = 3;
        public final int OUT_TANGENT_X = 4;
        public final int OUT_TANGENT_Y = 5;

        public float getX() {
            return values[X];
        }

        public float getY() {
            return values[Y];
        }

        public float getInTangentX() {
            return values[IN_TANGENT_X];
        }

        public float getInTangentY() {
            return values[IN_TANGENT_Y];
        }

        public float getOutTangentX() {
            return values[OUT_TANGENT_X];
        }

        public float getOutTangentY() {
            return values[OUT_TANGENT_Y];
        }

        /**
         * Copies all six floats into the new vertex's own array, so later edits to either vertex
         * do not affect the other.
         */
        public Vertex copy() {
            Vertex copy = new Vertex();
            System.arraycopy(values, 0, copy.values, 0, copy.values.length);
            return copy;
        }
    }
}
