/*
 * Groups a layer's transform keyframes by channel (anchor, combined position, per-axis position,
 * scale, rotation, opacity) and turns them into one InterpolatedValues sample. load() fills the
 * eight lists from KeyFrame elements, and interpolate() samples each list through Keyframe's
 * static helpers. copy() duplicates the set keyframe by keyframe, and translate() shifts stored
 * position values in place. All four methods work on the same public lists.
 */
package anim.curve;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KeyFrameSet {
    public List<Keyframe> anchorPoints = new ArrayList<>();
    public List<Keyframe> positions = new ArrayList<>();
    public List<Keyframe> positionXs = new ArrayList<>();
    public List<Keyframe> positionYs = new ArrayList<>();
    public List<Keyframe> positionZs = new ArrayList<>();
    public List<Keyframe> scales = new ArrayList<>();
    public List<Keyframe> rotations = new ArrayList<>();
    public List<Keyframe> opacities = new ArrayList<>();

    public final void log(String format, Object... args) {
    }

    /**
     * Builds new lists holding each keyframe's copy() result in the same order, so adding or
     * removing keyframes on the clone leaves this set's lists untouched.
     */
    public KeyFrameSet copy() {
        KeyFrameSet clone = new KeyFrameSet();
        for (int i = 0; i < this.anchorPoints.size(); ++i) {
            Keyframe k = this.anchorPoints.get(i).copy();
            clone.anchorPoints.add(k);
        }
        for (int i = 0; i < this.positions.size(); ++i) {
            Keyframe k = this.positions.get(i).copy();
            clone.positions.add(k);
        }
        for (int i = 0; i < this.positionXs.size(); ++i) {
            Keyframe k = this.positionXs.get(i).copy();
            clone.positionXs.add(k);
        }
        for (int i = 0; i < this.positionYs.size(); ++i) {
            Keyframe k = this.positionYs.get(i).copy();
            clone.positionYs.add(k);
        }
        for (int i = 0; i < this.positionZs.size(); ++i) {
            Keyframe k = this.positionZs.get(i).copy();
            clone.positionZs.add(k);
        }
        for (int i = 0; i < this.scales.size(); ++i) {
            Keyframe k = this.scales.get(i).copy();
            clone.scales.add(k);
        }
        for (int i = 0; i < this.rotations.size(); ++i) {
            Keyframe k = this.rotations.get(i).copy();
            clone.rotations.add(k);
        }
        for (int i = 0; i < this.opacities.size(); ++i) {
            Keyframe k = this.opacities.get(i).copy();
            clone.opacities.add(k);
        }
        return clone;
    }

    /**
     * Vector channels ask the helpers for 3 components when isTransform3D is set and 2 otherwise,
     * while opacity always asks for 1. Any failing channel makes the method return null instead of
     * a partly filled result.
     */
    public InterpolatedValues interpolate(float frame, float range, float start, boolean isTransform3D) {
        InterpolatedValues values = new InterpolatedValues();
        HResult hResult = HResult.S_OK;
        hResult = Keyframe.interpolateValues(this.anchorPoints, frame, range, start, isTransform3D ? 3 : 2, values.anchor);
        if (!HResult.failed(hResult)) {
            // A combined position track takes precedence: when it holds any keyframe the per-axis
            // lists are ignored entirely, even if they also hold keyframes.
            if (!this.positions.isEmpty()) {
                hResult = Keyframe.interpolateValues(this.positions, frame, range, start, isTransform3D ? 3 : 2, values.position);
                if (HResult.failed(hResult)) {
                    return null;
                }
            } else {
                // Each per-axis list is sampled as a single component written into its own slot of
                // values.position (X to 0, Y to 1, Z to 2), so the three axes can be keyed
                // independently.
                hResult = Keyframe.interpolateValuesFrom(this.positionXs, frame, range, start, 1, values.position, 0);
                if (HResult.failed(hResult)) {
                    return null;
                }
                hResult = Keyframe.interpolateValuesFrom(this.positionYs, frame, range, start, 1, values.position, 1);
                if (HResult.failed(hResult)) {
                    return null;
                }
                hResult = Keyframe.interpolateValuesFrom(this.positionZs, frame, range, start, 1, values.position, 2);
                if (HResult.failed(hResult)) {
                    return null;
                }
            }
            // The nested checks skip every later channel once one fails; hResult then holds the
            // failing code and the check below returns null.
            hResult = Keyframe.interpolateValues(this.scales, frame, range, start, isTransform3D ? 3 : 2, values.scale);
            if (!HResult.failed(hResult)) {
                hResult = Keyframe.interpolateValues(this.rotations, frame, range, start, isTransform3D ? 3 : 2, values.rotation);
                if (!HResult.failed(hResult)) {
                    hResult = Keyframe.interpolateValues(this.opacities, frame, range, start, 1, values.opacity);
                    if (!HResult.failed(hResult)) {
                        // do nothing
                    }
                }
            }
        }
        // isSucceeded treats S_FALSE as success, so a helper that returns S_FALSE still yields the
        // filled values.
        if (!HResult.isSucceeded(hResult)) {
            return null;
        } else {
            return values;
        }
    }

    /**
     * Follows the same parsing rules as KeyFrameRange.load but sorts into eight channel lists;
     * keyframes are appended to whatever the lists already hold.
     */
    public HResult load(Element xml) {
        if (xml == null) {
            return HResult.E_INVALIDARG;
        }
        HResult hResult = HResult.S_OK;
        NodeList nodeList = xml.getElementsByTagName("KeyFrame");
        if (nodeList == null || nodeList.getLength() == 0) {
            this.log("load(), failed to parse nodeList \"KeyFrame\"");
            hResult = HResult.E_FAIL;
            return hResult;
        }
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Element element = (Element) nodeList.item(i);
            this.log("load(), CLGKeyFrame %d", i);
            Keyframe kf = new Keyframe();
            hResult = kf.load(element);
            // A keyframe that fails to parse, or whose type is outside the eight channels, stops
            // the loop; keyframes sorted before it remain in their lists.
            if (HResult.failed(hResult)) {
                this.log("load(), fail to call CLGKeyFrame.load()");
                break;
            }
            KeyFrameType type = kf.keyframeType;
            if (type == KeyFrameType.KT_ANCHORPOINT) {
                this.anchorPoints.add(kf);
            } else if (type == KeyFrameType.KT_POSITION) {
                this.positions.add(kf);
            } else if (type == KeyFrameType.KT_POSITIONX) {
                this.positionXs.add(kf);
            } else if (type == KeyFrameType.KT_POSITIONY) {
                this.positionYs.add(kf);
            } else if (type == KeyFrameType.KT_POSITIONZ) {
                this.positionZs.add(kf);
            } else if (type == KeyFrameType.KT_SCALE) {
                this.scales.add(kf);
            } else if (type == KeyFrameType.KT_ROTATION) {
                this.rotations.add(kf);
            } else if (type == KeyFrameType.KT_OPACITY) {
                this.opacities.add(kf);
            } else {
                this.log("load(), unknown CLGKeyFrame type: %s", type);
                hResult = HResult.E_FAIL;
                break;
            }
        }
        // The per-channel count summary is logged only after a fully successful load.
        if (HResult.failed(hResult)) {
            return hResult;
        }
        this.log("load(): Keyframe count: AP(%d), Ps(%d), PositionXs(%d), Ys(%d), Zs(%d), Scales(%d), Rots(%d), Opc(%d)\n", this.anchorPoints.size(), this.positions.size(), this.positionXs.size(), this.positionYs.size(), this.positionZs.size(), this.scales.size(), this.rotations.size(), this.opacities.size());
        return hResult;
    }

    /**
     * Changes the stored keyframe value arrays in place, so every later interpolate() sees the
     * shifted positions; Z values and the anchor, scale, rotation and opacity channels are never
     * touched.
     */
    public void translate(float xDistance, float yDistance) {
        // Combined position keyframes carry x in values[0] and y in values[1], so both shifts
        // apply; e.g. a keyframe at (10, 20) translated by (5, -3) becomes (15, 17).
        for (int i = 0; i < this.positions.size(); ++i) {
            Keyframe gk = this.positions.get(i);
            float[] values = gk.values;
            values[0] = values[0] + xDistance;
            values[1] = values[1] + yDistance;
        }
        // Per-axis X keyframes receive only the horizontal shift.
        for (int i = 0; i < this.positionXs.size(); ++i) {
            Keyframe gk = this.positionXs.get(i);
            float[] values = gk.values;
            values[0] = values[0] + xDistance;
        }
        for (int i = 0; i < this.positionYs.size(); ++i) {
            Keyframe gk = this.positionYs.get(i);
            float[] values = gk.values;
            values[1] = values[1] + yDistance;
        }
    }
}
