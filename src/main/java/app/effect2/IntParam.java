/*
 * Models an integer effect parameter with a fixed offset and range. Its value can be set directly,
 * through an integer visual scale, or from keyframes sampled by setProgress, and a binder uploads
 * it as an int uniform. Offset and range are final, so only value changes after construction. The
 * visual conversions use float arithmetic and round the result. The binder's copy of value is
 * refreshed only by update.
 */
package app.effect2;

import android.opengl.GLES20;

import java.util.List;
import java.util.Locale;

public class IntParam extends EffectParam {
    /**
     * Final, so the visual mapping's scale is fixed for the object's lifetime; copies take the
     * same numbers.
     */
    public final int range;
    public final int offset;

    public int value = 0;
    public Integer visualMin = null;
    public Integer visualMax = null;

    public KeyframeList<Float, Integer> keyFrames = new KeyframeList<>();

    public IntParam() {
        this(1, 0, 0);
    }

    public IntParam(int range, int offset, int value) {
        this(range, offset, value, EffectParam.ParamType.INT.typeCode);
    }

    public IntParam(int range, int offset, int value, int type) {
        super(type);
        this.range = range;
        this.offset = offset;
        this.value = value;
        interpolationName = Interpolation.LINEAR.toString();
        keyFrames.clear();
        log(describeSelf());
    }

    public IntParam(IntParam other) {
        super(other);
        this.range = other.range;
        this.offset = other.offset;
        this.value = other.value;
        this.visualMin = other.visualMin;
        this.visualMax = other.visualMax;
        // The copy is given LINEAR interpolation regardless of the source's setting.
        interpolationName = Interpolation.LINEAR.toString();

        keyFrames.clear();
        for (int i = 0; i < other.keyFrames.size(); i++) {
            float time = other.keyFrames.getKey(i);
            KeyframeList.Keyframe keyframe = other.keyFrames.getEntry(i);
            // Each keyframe value is rewrapped in a new Integer and re-added with its ease
            // settings.
            keyFrames.putWithEase(time,new Integer((Integer) keyframe.value),
                    keyframe.easeInFlag, keyframe.easeInX, keyframe.easeInY,
                    keyframe.easeOutFlag, keyframe.easeOutX, keyframe.easeOutY);
        }

        log(describeSelf());
    }

    @Override
    public EffectParam copy() {
        return new IntParam(this);
    }

    @Override
    public String describeSelf() {
        return String.format(Locale.US, "[GLFXParamInt(%d) %s, value %d (offset %d, range %d), visual %d~%d, adjustable %b]",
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
            // bind sends only value. range and offset are snapshots held alongside it and are not
            // refreshed by update.
            public int value = getValue();
            public int range = getRange();
            public int offset = getOffset();

            @Override
            public void load(boolean defaultOnly) {

            }

            @Override
            public void bind(int programId) {
                int handle = GLES20.glGetUniformLocation(programId, uniformName);
                GLES20.glUniform1i(handle, value);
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
        return ParamType.INT;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * No ordering check is made between min and max. Equal bounds make the visual conversions
     * divide by zero in float arithmetic.
     */
    public void setVisualRange(int min, int max) {
        visualMin = min;
        visualMax = max;
    }

    // Maps a value from the visual range onto offset..offset+range
    public void setVisualValue(int visualValue) {
        checkVisualRange();
        // The 1f forces float division before rounding. With visual 0..3, range 10 and offset 0,
        // visualValue 2 gives round(6.67) = 7, where integer division would give 6.
        value = offset + Math.round((visualValue - visualMin) * 1f * range / (visualMax - visualMin));
    }

    public float getKeyFrameTime(int index) {
        return keyFrames.getKey(index);
    }

    public int getKeyFrameValue(int index) {
        return keyFrames.getValue(index);
    }

    public int getKeyFrameCount() {
        return keyFrames.size();
    }

    public int getRange() {
        return range;
    }

    public int getOffset() {
        return offset;
    }

    public int getValue() {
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
        // Maps back and clamps to the visual bounds: value 7 with those settings gives round(7 * 3
        // / 10) = round(2.1) = 2.
        int visualValue = visualMin + Math.round((value - offset) * 1f * (visualMax - visualMin) / range);
        return Math.min(visualMax, Math.max(visualMin, visualValue));
    }

    @Override
    public void setProgress(float time) {
        // NONE or an empty keyframe list leaves value as set directly.
        if (getInterpolationName().equals(Interpolation.NONE.toString())) {
            return;
        }

        if(keyFrames.size() == 0) {
            return;
        }

        KeyframeList<Float, Integer>.KeyframeSample span = keyFrames.sample(time);
        Integer prev = span.lowValue;
        Integer next = span.highValue;
        if (prev == null) {
            value = next;
        } else if (next == null) {
            value = prev;
        } else {
            // The blended difference is truncated toward zero, not rounded. 0 to 10 at progress
            // 0.35 gives 3, and 10 to 0 gives 10 + (int)(-3.5) = 7.
            value = prev + (int) ((next - prev) * span.getProgress());
        }
    }

    public final void checkVisualRange() {
    }

    public static void log(String format, Object... args) {
    }
}
