/*
 * Stores an ARGB picker color for a GL effect and animates it from keyframes. setProgress samples
 * the keyframe list and writes the result into the single value object. createBinding hands out a
 * binder that caches each channel divided by 255 and uploads them as a four-float uniform. The
 * cached floats change only in update, so the order per frame is setProgress, update, bind.
 * getType always reports COLORPICKER, whatever type code the constructor received.
 */
package app.effect2;

import android.opengl.GLES20;

import java.util.List;
import java.util.Locale;

public class ColorPickerParam extends EffectParam {
    public ColorPickerValue value;
    public KeyframeList<Float, ColorPickerValue> keyFrames = new KeyframeList<>();

    public class ColorPickerValue {
        public int alpha;
        public int red;
        public int green;
        public int blue;

        public ColorPickerValue(ColorPickerValue other) {
            this.alpha = other.alpha;
            this.red = other.red;
            this.green = other.green;
            this.blue = other.blue;
        }

        public ColorPickerValue(int alpha, int red, int green, int blue) {
            this.alpha = alpha;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        /**
         * Each channel moves by the difference times ratio, truncated toward zero. Green 40 to 90
         * at ratio 0.5 becomes 65, and 90 to 40 at 0.3 becomes 90 + (int)(-15.0) = 75. Neither the
         * ratio nor the result is clamped to 0..255.
         */
        public void lerp(ColorPickerValue a, ColorPickerValue b, float ratio) {
            alpha = a.alpha + (int) ((b.alpha - a.alpha) * ratio);
            red = a.red + (int) ((b.red - a.red) * ratio);
            green = a.green + (int) ((b.green - a.green) * ratio);
            blue = a.blue + (int) ((b.blue - a.blue) * ratio);
        }

        public void copyFrom(ColorPickerValue other) {
            this.alpha = other.alpha;
            this.red = other.red;
            this.green = other.green;
            this.blue = other.blue;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "[Color (A %d, R %d, G %d, B %d)]", alpha, red, green, blue);
        }
    }

    /**
     * This is the only constructor taking raw channels, so callers must always supply the type
     * code. Keyframes start empty and interpolation starts as LINEAR.
     */
    public ColorPickerParam(int alpha, int red, int green, int blue, int type) {
        super(type);
        value = new ColorPickerValue(alpha, red, green, blue);
        interpolationName = Interpolation.LINEAR.toString();
        keyFrames.clear();
        log(describeSelf());
    }

    public ColorPickerParam(ColorPickerParam other) {
        super(other);
        value = new ColorPickerValue(other.value);
        // The copy keeps the source's interpolation.
        interpolationName = other.getInterpolationName();

        keyFrames.clear();
        // Each copied keyframe gets its own ColorPickerValue plus the source's ease-in and
        // ease-out settings, so the two parameters never share mutable values.
        for (int i = 0; i < other.keyFrames.size(); i++) {
            float time = other.keyFrames.getKey(i);
            KeyframeList.Keyframe keyframe = other.keyFrames.getEntry(i);
            keyFrames.putWithEase(time,new ColorPickerValue((ColorPickerValue) keyframe.value),
                    keyframe.easeInFlag, keyframe.easeInX, keyframe.easeInY,
                    keyframe.easeOutFlag, keyframe.easeOutX, keyframe.easeOutY);
        }

        log(describeSelf());
    }

    @Override
    public EffectParam copy() {
        return new ColorPickerParam(this);
    }

    @Override
    public String describeSelf() {
        return String.format(Locale.US, "[GLFXParamColorPicker(%d) %s, value (%d, %d, %d, %d), adjustable %b]",
                type, uniformName, value.alpha, value.red, value.green, value.blue, adjustable);
    }

    @Override
    public List<String> describeChildren(int indent) {
        if(keyFrames != null) {
            return keyFrames.describe(indent);
        }

        return null;
    }

    @Override
    public ParamType getType() {
        return ParamType.COLORPICKER;
    }

    public int getAlpha() {
        return value.alpha;
    }

    public int getRed() {
        return value.red;
    }

    public int getGreen() {
        return value.green;
    }

    public int getBlue() {
        return value.blue;
    }

    @Override
    public ParamBinder createBinding() {
        return new ParamBinder(getName()) {
            // Normalized copies taken at creation: red 255 becomes 1.0 and red 0 becomes 0.0. bind
            // reads these fields, not value.
            public float alpha = getAlpha() / 255f;
            public float red = getRed() / 255f;
            public float green = getGreen() / 255f;
            public float blue = getBlue() / 255f;

            @Override
            public void load(boolean defaultOnly) {

            }

            @Override
            public void bind(int programId) {
                // Looked up on each bind rather than cached, so the binder can serve different
                // programs. A missing uniform yields -1, which GL ignores on upload.
                int handle = GLES20.glGetUniformLocation(programId, uniformName);
                // Uniform is laid out as RGBA, normalized to 0..1
                GLES20.glUniform4f(handle, red, green, blue, alpha);
            }

            @Override
            public void update() {
                alpha = getAlpha() / 255f;
                red = getRed() / 255f;
                green = getGreen() / 255f;
                blue = getBlue() / 255f;
            }

            @Override
            public void release() {

            }
        };
    }

    @Override
    public void setProgress(float curPos) {
        // NONE interpolation or an empty keyframe list leaves value exactly as constructed or last
        // sampled.
        if (getInterpolationName().equals(Interpolation.NONE.toString())) {
            return;
        }

        if(keyFrames.size() == 0) {
            return;
        }

        KeyframeList<Float, ColorPickerValue>.KeyframeSample span = keyFrames.sample(curPos);
        ColorPickerValue prev = span.lowValue;
        ColorPickerValue next = span.highValue;
        // If the sample has no lower value the upper one is copied, and vice versa. Fields are
        // copied, so setProgress never makes value alias a keyframe object.
        if (prev == null) {
            this.value.copyFrom(next);

        } else if (next == null) {
            this.value.copyFrom(prev);

        } else {
            this.value.lerp(prev, next, span.getProgress());
        }
    }

    public static void log(String format, Object... args) {
    }
}
