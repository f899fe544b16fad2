/*
 * Keyframed value track that blends between the keyframes around a given progress. addKeyframe
 * appends keyframes, and sortKeyframes must order them before valueAt runs, because its forward
 * scan relies on ascending times. valueAt then clamps, wraps or interpolates with the curve's
 * Interpolator2. forType builds linear, looping curves for int, float, long and packed ARGB colour
 * values.
 */
package particle;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ValueCurve<T> {
    public ArrayList<Keyframe<T>> keyframes;

    /**
     * When set and there are at least two keyframes, progress past the last keyframe's time wraps
     * around.
     */
    public boolean looping;

    public enum ValueType {
        Int,
        Float,
        Long,
        Color
    }

    public static class Keyframe<T>
    {
        public float time;
        public T value;

        public Keyframe () {
            time = 0.0f;
        }
    }

    public interface Interpolator2<T>
    {
        T interpolate (float progress, T start, T end);
    }

    public ValueCurve(boolean looping, Interpolator2<T> interpolator) {
        this.looping = looping;
        this.interpolator = interpolator;

        keyframes = new ArrayList<>();
    }

    public Interpolator2<T> interpolator;

    /**
     * Returns a raw ValueCurve whose value type matches the enum; a null type matches no branch
     * and yields null.
     */
    static public ValueCurve forType (ValueType type) {

        ValueCurve curve = null;
        if (ValueType.Int == type) {
            curve = new ValueCurve<Integer>(true, new Interpolator2<Integer>() {
                public Integer interpolate (float progress, Integer start, Integer end) {
                    // Truncates toward zero, e.g. 10 to 20 at 0.25 gives 12.5, returned as 12.
                    return (int) (start + (end - start) * progress);
                }
            });
        }
        else if (ValueType.Float == type) {
            curve = new ValueCurve<Float>(true, new Interpolator2<Float>() {
                public Float interpolate (float progress, Float start, Float end) {
                    return start + (end - start) * progress;
                }
            });
        }
        else if (ValueType.Long == type) {
            curve = new ValueCurve<Long>(true, new Interpolator2<Long>() {
                public Long interpolate (float progress, Long start, Long end) {
                    return (long) (start + (end - start) * progress);
                }
            });
        }
        else if (ValueType.Color == type) {
            curve = new ValueCurve<Integer>(true, new Interpolator2<Integer>() {
                public Integer interpolate (float progress, Integer start, Integer end) {
                    // Each ARGB channel is blended on its own and truncated, e.g. alpha 255 to 0
                    // at 0.5 gives 127.
                    int alpha0 = Color.alpha(start);
                    int red0 = Color.red(start);
                    int green0 = Color.green(start);
                    int blue0 = Color.blue(start);
                    int alpha1 = Color.alpha(end);
                    int red1 = Color.red(end);
                    int green1 = Color.green(end);
                    int blue1 = Color.blue(end);
                    int alpha = (int) (alpha0 + (alpha1 - alpha0) * progress);
                    int red = (int) (red0 + (red1 - red0) * progress);
                    int green = (int) (green0 + (green1 - green0) * progress);
                    int blue = (int) (blue0 + (blue1 - blue0) * progress);

                    return Color.argb(alpha, red, green, blue);
                }
            });
        }
        return curve;
    }

    /**
     * Appends without sorting and without checking for duplicate times.
     */
    public void addKeyframe (float time, T value) {
        Keyframe<T> keyframe = new Keyframe<T>();
        keyframe.time = time;
        keyframe.value = value;
        keyframes.add(keyframe);
    }

    public void clear () {
        keyframes.clear();
    }

    public void sortKeyframes () {
        // Collections.sort is stable, so keyframes with equal times keep the order they were added
        // in.
        Collections.sort(keyframes, new Comparator<Keyframe<T>>() {
            @Override
            public int compare (Keyframe<T> f0, Keyframe<T> f1) {
                if (f0.time < f1.time) {
                    return -1;
                }
                else if (f0.time > f1.time) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        });
    }

    /**
     * defValue is returned only when there are no keyframes.
     */
    public T valueAt (float progress, T defValue) {
        int count = keyframes.size();
        if (count > 0) {
            if (looping && count > 1) {
                float maxTime = keyframes.get(count-1).time;
                if (maxTime > 0.0f && progress > maxTime) {
                    // E.g. with a last time of 2.0, progress 5.0 wraps to 1.0. Progress 4.0 wraps
                    // to 0, which becomes 2.0, so exact multiples give the last value, not the
                    // first.
                    progress %= maxTime;
                    if (progress == 0.0f) {
                        progress = maxTime;
                    }
                }
            }

            int segment = 0;
            for (; segment < count; ++segment) {
                if (keyframes.get(segment).time >= progress) {
                    break;
                }
            }

            // Progress at or before the first keyframe gives the first value, and progress past
            // the last keyframe gives the last value.
            if (0 == segment) {
                defValue = keyframes.get(0).value;
            }
            else if (count == segment) {
                defValue = keyframes.get(count-1).value;
            }
            else {
                // Keyframe segment-1 lies below progress and keyframe segment at or above it, so
                // with sorted times the length is positive. E.g. keyframes (0, 10) and (1, 20) at
                // progress 0.25 give fraction 0.25 and, for a float curve, 12.5.
                float segmentLength = keyframes.get(segment).time - keyframes.get(segment-1).time;
                float value = (progress - keyframes.get(segment-1).time) / segmentLength;
                defValue = interpolator.interpolate(value, keyframes.get(segment-1).value, keyframes.get(segment).value);
            }
        }
        return defValue;
    }

    public int size() {
        return keyframes.size();
    }
}
