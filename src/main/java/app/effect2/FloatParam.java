/*
 * Models a float effect parameter whose value can be set directly, through an integer slider scale
 * (the visual range), or by sampling keyframes over time. The visual mapping treats offset as the
 * value at visualMin and offset + range as the value at visualMax. Both directions first pass
 * checkVisualRange, which requires the visual bounds and the adjustable flag. setProgress
 * overwrites value from the keyframes, while getValueAt computes the same result without storing
 * it. The binder from createBinding uploads its cached value as one float uniform after update.
 */
package app.effect2;

import android.opengl.GLES20;

import java.util.List;
import java.util.Locale;

public class FloatParam extends EffectParam {
    public float range;
    public float offset;
    public float value = 0;

    /**
     * Null until setVisualRange runs; the visual accessors throw while either bound is null.
     */
    public Integer visualMin = null;
    public Integer visualMax = null;

    public KeyframeList<Float, Float> keyFrames = new KeyframeList<>();


    public FloatParam() {
        this(1f, 0f, 0f);
    }

    public FloatParam(float range, float offset, float value) {
        this(range, offset, value, EffectParam.ParamType.FLOAT.typeCode);
    }

    public FloatParam(float range, float offset, float value, int type) {
        super(type);
        this.range = range;
        this.offset = offset;
        this.value = value;
        interpolationName = Interpolation.LINEAR.toString();
        keyFrames.clear();
        log(describeSelf());
    }

    public FloatParam(FloatParam other) {
        super(other);
        this.range = other.range;
        this.offset = other.offset;
        this.value = other.value;
        this.visualMin = other.visualMin;
        this.visualMax = other.visualMax;

        // The copy keeps the source's interpolation.
        interpolationName = other.getInterpolationName();

        keyFrames.clear();
        for (int i = 0; i < other.keyFrames.size(); i++) {
            float time = other.keyFrames.getKey(i);
            KeyframeList.Keyframe keyframe = other.keyFrames.getEntry(i);
            // Null entries from the source list are skipped. The rest are re-added with fresh
            // Float values and their ease settings.
            if(keyframe != null) {
                keyFrames.putWithEase(time, new Float((Float) keyframe.value),
                        keyframe.easeInFlag, keyframe.easeInX, keyframe.easeInY,
                        keyframe.easeOutFlag, keyframe.easeOutX, keyframe.easeOutY);
            }
        }

        log(describeSelf());
    }

    @Override
    public EffectParam copy() {
        return new FloatParam(this);
    }

    @Override
    public String describeSelf() {
        return String.format(Locale.US, "[GLFXParamFloat(%d) %s, value %.4f (offset %.4f, range %.4f), visual %d~%d, adjustable %b]",
                    type, uniformName, value, offset, range, visualMin, visualMax, adjustable);

    }

    @Override
    public List<String> describeChildren(int indent) {
        if(keyFrames != null) {
            return keyFrames.describe(indent);
        }

        return null;
    }

    @Override
    public ParamBinder createBinding() {
        return new ParamBinder(getName()) {
            // Captured when the binder is built. bind uploads this field, so call update after
            // value changes.
            public float value = getValue();

            @Override
            public void load(boolean defaultOnly) {

            }

            @Override
            public void bind(int programId) {
                int handle = GLES20.glGetUniformLocation(programId, uniformName);
                GLES20.glUniform1f(handle, value);
            }

            @Override
            public void update() {
                value = getValue();
            }

            @Override
            public void release() {

            }
        };
    }

    @Override
    public ParamType getType() {
        return ParamType.FLOAT;
    }

    public void setRange(float range) {
        this.range = range;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setVisualRange(int visualMin, int visualMax) {
        this.visualMin = visualMin;
        this.visualMax = visualMax;
    }

    // Maps a value from the visual range onto offset..offset+range
    public void setVisualValue(int visualValue) {
        checkVisualRange();
        // With visual 0..100, range 2 and offset -1, visualValue 25 gives 25 * 2 / 100 - 1 = -0.5.
        // The input is not clamped, so 150 gives 2.0, beyond offset + range. Equal visual bounds
        // divide by zero and produce an infinite or NaN value.
        value = (float) (visualValue - visualMin) * (float) range / (float) (visualMax - visualMin) + offset;
    }

    public void addKeyFrame(float time, float value) {
        // Stored with put, so no ease settings are attached, unlike keyframes copied through the
        // copy constructor.
        keyFrames.put(time, value);
    }

    public float getKeyFrameTime(int index) {
        return keyFrames.getKey(index);
    }

    public float getKeyFrameValue(int index) {
        return keyFrames.getValue(index);
    }

    public int getKeyFrameCount() {
        return keyFrames.size();
    }

    public float getRange() {
        return range;
    }

    public float getOffset() {
        return offset;
    }

    public float getValue() {
        return value;
    }

    public int getVisualMin() {
        checkVisualRange();
        return visualMin;
    }

    public int getVisualMax() {
        checkVisualRange();
        return visualMax;
    }

    public int getVisualValue() {
        checkVisualRange();
        // Inverse of setVisualValue, rounded and then clamped to the visual bounds. With visual
        // 0..100, range 2 and offset -1, value -0.5 gives round(0.5 * 100 / 2) = 25. Value 5 would
        // give 300 before being clamped to 100.
        int visualValue = visualMin + Math.round((value - offset) * (visualMax - visualMin) / range);
        return Math.min(visualMax, Math.max(visualMin, visualValue));
    }

    @Override
    public void setProgress(float time) {
        // Under NONE the keyframes are ignored and value keeps whatever was set directly.
        if (getInterpolationName().equals(EffectParam.Interpolation.NONE.toString())) {
            log("setProgress (%.4f), no interpolate", time);
            return;
        }

        if (keyFrames.size() == 0) {
            log("setProgress (%.4f), no keyframe", time);
            return;
        }

        KeyframeList<Float, Float>.KeyframeSample span = keyFrames.sample(time);
        Float prev = span.lowValue;
        Float next = span.highValue;
        if (prev == null) {
            value = next;
            log("setProgress (%.4f), using next value %f", time, next);
        } else if (next == null) {
            value = prev;
            log("setProgress (%.4f), using prev value %f", time, prev);
        } else {
            // Linear blend by the sample's progress: prev 2 and next 6 at progress 0.25 give 3.0.
            value = prev + (next - prev) * span.getProgress();
            log("setProgress (%.4f), using interpolated value %f (ratio %f)", time, value, span.getProgress());
        }
    }

    /**
     * Same sampling as setProgress, but it returns the result without changing value. It falls
     * back to the current value under NONE or when there are no keyframes.
     */
    public float getValueAt(float time) {
        if (getInterpolationName().equals(EffectParam.Interpolation.NONE.toString())) {
            return value;
        }

        if (keyFrames.size() == 0) {
            return value;
        }

        KeyframeList<Float, Float>.KeyframeSample span = keyFrames.sample(time);
        Float prev = span.lowValue;
        Float next = span.highValue;
        if (prev == null) {
            return next;
        } else if (next == null) {
            return prev;
        } else {
            return prev + (next - prev) * span.getProgress();
        }
    }

    public final void checkVisualRange() {
        // Both bounds must be set and isAdjustable must be true. Otherwise any visual getter or
        // setter fails with an IllegalStateException whose message lists the flag and bounds.
        if(visualMin == null || visualMax == null || !isAdjustable()) {
            throw new IllegalStateException("This GLFX Parameter cannot set visual value. ["
                    + isAdjustable() + "] " + visualMin + " ~ " + visualMax);
        }
    }

    public static void log(String format, Object... args) {
    }
}
