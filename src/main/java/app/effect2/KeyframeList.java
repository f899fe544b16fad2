/*
 * Keeps keyframes sorted by a numeric key and samples between them. For a query key it finds the
 * surrounding pair of keyframes and computes the fraction of the way the key lies between them.
 * When either keyframe eases, it maps that fraction through a cubic Bezier built from the pair's
 * ease settings. Sorted key and value arrays, the last found position and the last built curve are
 * cached, so queries that move forward reuse earlier work. Every mutation calls invalidate to drop
 * all of these caches.
 */
package app.effect2;

import anim.curve.BezierCurve;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class KeyframeList <K extends Number & Comparable<K>, V> {

    /**
     * These statics are shared by every list: the default control offsets for a curve side whose
     * keyframe has no ease flag, and the curve resolution. Changing them affects only curves built
     * afterwards.
     */
    static public float defaultEaseIn = 0.3f;
    static public float defaultEaseOut = 0.3f;
    static public int resolution = 100;

    /**
     * One keyframe's value, plus optional ease-out (leaving it) and ease-in (arriving at it)
     * control points in the unit square.
     */
    public static class Keyframe <V> {
        public V value;
        public boolean easeInFlag;
        public float easeInX;
        public float easeInY;
        public boolean easeOutFlag;
        public float easeOutX;
        public float easeOutY;

        public Keyframe(V value) {
            this.value = value;
            this.easeInFlag = false;
            this.easeInX = 0;
            this.easeInY = 0;
            this.easeOutFlag = false;
            this.easeOutX = 0;
            this.easeOutY = 0;
        }

        /**
         * Ease coordinates are clamped into [0, 1], so 1.4 becomes 1 and -0.2 becomes 0. The flags
         * decide whether the coordinates are used at all.
         */
        public Keyframe(V value, boolean easeInFlag, float easeInX, float easeInY, boolean easeOutFlag, float easeOutX, float easeOutY) {
            this.value = value;
            this.easeInFlag = easeInFlag;
            this.easeInX = clamp01(easeInX);
            this.easeInY = clamp01(easeInY);
            this.easeOutFlag = easeOutFlag;
            this.easeOutX = clamp01(easeOutX);
            this.easeOutY = clamp01(easeOutY);
        }

        public final float clamp01(float val) {
            if (val < 0) {
                return 0;
            } else if (val > 1) {
                return 1;
            }
            return val;
        }
    }

    /**
     * Result of sample(). Because it is an inner class, its key and value types follow the owning
     * list.
     */
    public class KeyframeSample {
        // keyframe at or before the sampled key; null before the first keyframe
        public K lowKey;
        public V lowValue;

        // keyframe after the sampled key; null after the last keyframe
        public K highKey;
        public V highValue;

        // linearly interpolated position between low and high
        public float linearT;
        /**
         * The fraction after the Bezier mapping; it equals linearT when neither keyframe eases.
         */
        public float easedT;
        public boolean eased;

        /**
         * Returns the eased fraction when easing applies, otherwise the linear one.
         */
        public float getProgress() {
            return this.eased ? this.easedT : this.linearT;
        }
    }

    /**
     * TreeMap orders keys by compareTo, which is what makes the cached arrays ascend by key.
     */
    public SortedMap<K, Keyframe> keyframeMap;

    /**
     * Lazy array snapshots of the keys and the Keyframe objects, in key order. Each is null until
     * first needed after an invalidate.
     */
    public Object keyCache[];
    public Object valueCache[];

    /**
     * cacheIndex is the last position whose key is at or below the most recent sampled key, or -1
     * if there is none. cacheSearch is the position after it, which is the first key above the
     * sample.
     */
    public int cacheIndex;
    public int cacheSearch;
    /**
     * The curve for the keyframe pair starting at bezierIndex, or null when none is built.
     */
    public BezierCurve bezier;
    public int bezierIndex;

    public KeyframeList() {
        keyframeMap = new TreeMap<>();
        keyCache = null;
        valueCache = null;
        cacheIndex = -1;
        cacheSearch = 0;
        bezier = null;
        bezierIndex = -1;
    }

    /**
     * Replaces any keyframe at the same key. Every mutation drops the caches because positions
     * shift.
     */
    public synchronized void put(final K frame, final V value) {
        keyframeMap.put(frame, new Keyframe<>(value));
        invalidate();
    }

    public synchronized void putWithEase(final K frame, final V value, boolean easeInFlag, float easeInX, float easeInY, boolean easeOutFlag, float easeOutX, float easeOutY) {
        keyframeMap.put(frame, new Keyframe<>(value, easeInFlag, easeInX, easeInY, easeOutFlag, easeOutX, easeOutY));
        invalidate();
    }

    public synchronized void clear() {
        this.keyframeMap.clear();
        invalidate();
    }

    /**
     * A header line appears only when keyframes exist. Each keyframe line shows the key, the value
     * and both ease settings.
     */
    public synchronized List<String> describe(int indentation) {
        List<String> descriptions = new ArrayList<>();

        String indentLine = "";
        for(int i=0; i<indentation; i++) {
            indentLine += "..";
        }

        if (keyframeMap.size() > 0) {
            descriptions.add(indentLine + "-KeyFrameList:");
        }

        for(int i=0; i< keyframeMap.size(); i++) {
            K keyframe = this.getKey(i);
            Keyframe<V> value = this.getEntry(i);
            descriptions.add(indentLine + " [" + keyframe + ": " + value.value
                    + ", easeIn " + value.easeInFlag + " (" + value.easeInX + ", " + value.easeInY + ")"
                    + ", easeOut " + value.easeOutFlag + " (" + value.easeOutX + ", " + value.easeOutY + ")"
                    + "]"
            );
        }
        return descriptions;
    }

    /**
     * Indices follow ascending key order. Out-of-range indices, including -1, return null instead
     * of throwing.
     */
    public synchronized V getValue(int index) {
        if (valueCache == null) {
            valueCache = keyframeMap.values().toArray();
        }
        if ((index >= 0) && (index < keyframeMap.size())) {
            return (V) ((Keyframe) valueCache[index]).value;
        } else {
            return null;
        }
    }

    /**
     * sample() relies on this returning null for -1 and for size() to mark a missing neighbour.
     */
    public synchronized Keyframe<V> getEntry(int index) {
        if (valueCache == null) {
            valueCache = keyframeMap.values().toArray();
        }

        if ((index >= 0) && (index < keyframeMap.size())) {
            return (Keyframe<V>) valueCache[index];
        } else {
            return null;
        }
    }

    /**
     * Returns the map's live key view in ascending order, not a copy.
     */
    public synchronized Set<K> keys() {
        return this.keyframeMap.keySet();
    }

    public synchronized K getKey(int index) {
        if (keyCache == null) {
            keyCache = keyframeMap.keySet().toArray();
        }
        if ((index >= 0) && (index < keyframeMap.size())) {
            return (K) keyCache[index];
        } else {
            return null;
        }
    }

    // returns the keys and values for the sample before and after the param ref in sample space
    public synchronized KeyframeSample sample(K key) {
        // populate key/value caches as necessary
        if (keyCache == null) {
            keyCache = keyframeMap.keySet().toArray();
        }
        if (valueCache == null) {
            valueCache = keyframeMap.values().toArray();
        }

        // if we have a cached index, the key must not be below it in sample space, or we invalidate the cache
        if ((cacheIndex >= 0) && (key.compareTo((K)keyCache[cacheIndex]) < 0)) {
            cacheIndex = -1;
            cacheSearch = 0;
        }
        // search onward from the cached search position
        while((cacheSearch < keyCache.length) && (key.compareTo((K)keyCache[cacheSearch]) >= 0)) {
            cacheIndex = cacheSearch;
            cacheSearch++;
        }

        KeyframeSample result = new KeyframeSample();
        result.lowKey = (cacheIndex >= 0) ? (K)keyCache[cacheIndex] : null;
        // A key equal to a keyframe's key counts as low, so a key exactly at the last keyframe
        // leaves highKey null.
        result.highKey = (cacheSearch < keyCache.length) ? (K)keyCache[cacheSearch] : null;

        Keyframe<V> lowKeyframe = this.getEntry(cacheIndex);
        Keyframe<V> highKeyframe = this.getEntry(cacheSearch);
        result.lowValue = (lowKeyframe != null) ? lowKeyframe.value : null;
        result.highValue = (highKeyframe != null) ? highKeyframe.value : null;
        // Returns early when either neighbour is missing, and reuses the curve when the pair is
        // unchanged.
        updateBezier(cacheIndex, lowKeyframe, highKeyframe);

        if (result.lowKey == null) {
            // key is before the first keyframe
            result.linearT = 1;
            result.eased = false;
            result.easedT = 1;
        } else {
            if (result.highKey == null) {
                // key is at or after the last keyframe
                result.linearT = 0;
                result.eased = false;
                result.easedT = 0;
            } else {
                // key lies between two keyframes; t = key normalized between previous and next
                result.linearT = (key.floatValue() - result.lowKey.floatValue()) / (result.highKey.floatValue() - result.lowKey.floatValue());
                // Easing on either side is enough. updateBezier builds a curve for exactly this
                // case, so bezier is non-null here.
                result.eased = lowKeyframe.easeOutFlag || highKeyframe.easeInFlag;
                if (result.eased) {
                    // convert t through bezier curve to easedT
                    result.easedT = bezier.valueAt(result.linearT);
                } else {
                    result.easedT = result.linearT;
                }
            }
        }
        return result;
    }

    /**
     * Resets every cache to the constructor state. The synchronized mutators call it while holding
     * the list's lock.
     */
    public final void invalidate() {
        keyCache = null;
        valueCache = null;
        cacheIndex = -1;
        cacheSearch = 0;
        bezier = null;
        bezierIndex = -1;
    }

    public synchronized int size() {
        return keyframeMap.size();
    }

    /**
     * Builds a four-point curve from (0,0) to (1,1). The inner controls come from the low
     * keyframe's ease-out and from one minus the high keyframe's ease-in, falling back to the
     * defaults on a side without a flag.
     */
    public final void updateBezier(int lowIndex, Keyframe<V> lowKeyframe, Keyframe<V> highKeyframe) {
        if (lowKeyframe == null || highKeyframe == null) {
            return;
        }
        if (bezier != null) {
            // The cached curve is identified by its low index alone. That is enough because
            // invalidate clears the curve whenever the keyframes change.
            if (bezierIndex == lowIndex) {
                // curve is already built for this keyframe pair
                return;
            }
            bezier = null;
            bezierIndex = -1;
        }

        if (!lowKeyframe.easeOutFlag && !highKeyframe.easeInFlag) {
            // bezier is a straight line thru origin and 1, 1
            bezier = null;
            bezierIndex = -1;
            return;
        }
        // build new bezier curve based on low/high keyframes
        bezier = new BezierCurve();
        BezierCurve.Point2[] controls = {
                new BezierCurve.Point2(), new BezierCurve.Point2(),
                new BezierCurve.Point2(), new BezierCurve.Point2()
        };

        controls[0].x = 0; controls[0].y = 0; controls[0].time = 0;
        if (lowKeyframe.easeOutFlag) {
            // the ease out is built thru 0,0 and the ease_out control
            controls[1].x = lowKeyframe.easeOutX; controls[1].y = lowKeyframe.easeOutY;
        } else {
            // Both default values feed this one point: x comes from defaultEaseIn and y from
            // defaultEaseOut, which gives (0.3, 0.3) as initialised.
            controls[1].x = defaultEaseIn; controls[1].y = defaultEaseOut;
        }
        if (highKeyframe.easeInFlag) {
            // the ease in is built thru 1,1 and the ease_in control
            controls[2].x = 1 - highKeyframe.easeInX; controls[2].y = 1 - highKeyframe.easeInY;
        } else {
            controls[2].x = 1 - defaultEaseIn; controls[2].y = 1 - defaultEaseOut;
        }
        controls[3].x = 1; controls[3].y = 1; controls[3].time = 1;
        bezier.setControls(controls, 4);

        bezier.setResolution(resolution);
        bezier.setPrecision(-1);
        bezier.rebuild();

        bezierIndex = lowIndex;
    }
}
