/*
 * Holds an ARGB color parameter for a GL effect. It keeps a current value, optional keyframes that
 * setProgress samples to overwrite that value, and a binder that uploads the value as a four-float
 * uniform. Channels are plain ints that this class never clamps. The binder divides each channel
 * by 255 when it is created and on every update, so a frame needs setProgress, then the binder's
 * update, then bind to show the sampled color. copy duplicates every keyframe value rather than
 * sharing it.
 */
package app.effect2;

import android.opengl.GLES20;

import java.util.List;
import java.util.Locale;

public class ColorParam extends EffectParam {
    public ColorValue value;
    public KeyframeList<Float, ColorValue> keyFrames = new KeyframeList<>();

    public class ColorValue {
        public int alpha;
        public int red;
        public int green;
        public int blue;

        public ColorValue(ColorValue other) {
            this.alpha = other.alpha;
            this.red = other.red;
            this.green = other.green;
            this.blue = other.blue;
        }

        public ColorValue(int alpha, int red, int green, int blue) {
            this.alpha = alpha;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        /**
         * Each channel moves by the difference times ratio, truncated toward zero. From red 100 to
         * 200 at ratio 0.25 gives 125, and from 200 to 100 at 0.25 gives 200 + (int)(-25.0) = 175.
         * From 0 to 255 at 0.5 gives 127. The ratio is not clamped.
         */
        public void lerp(ColorValue a, ColorValue b, float ratio) {
            alpha = a.alpha + (int) ((b.alpha - a.alpha) * ratio);
            red = a.red + (int) ((b.red - a.red) * ratio);
            green = a.green + (int) ((b.green - a.green) * ratio);
            blue = a.blue + (int) ((b.blue - a.blue) * ratio);
        }

        public void copyFrom(ColorValue other) {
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

    public ColorParam(int alpha, int red, int green, int blue) {
        this(alpha, red, green, blue, ParamType.COLOR.typeCode);
    }

    /**
     * getType still reports COLOR whatever type code is passed here. The keyframe list starts
     * empty, so setProgress leaves the value alone until keyframes are added.
     */
    public ColorParam(int alpha, int red, int green, int blue, int type) {
        super(type);
        value = new ColorValue(alpha, red, green, blue);
        interpolationName = Interpolation.LINEAR.toString();
        keyFrames.clear();
        log(describeSelf());
    }

    public ColorParam(ColorParam other) {
        super(other);
        value = new ColorValue(other.value);
        // The copy keeps the source's interpolation.
        interpolationName = other.getInterpolationName();

        keyFrames.clear();
        // Each keyframe's value is duplicated into a new ColorValue bound to this parameter and
        // re-added with its ease flags and control points. Editing the copy's keyframes therefore
        // leaves the source untouched.
        for (int i = 0; i < other.keyFrames.size(); i++) {
            float time = other.keyFrames.getKey(i);
            KeyframeList.Keyframe keyframe = other.keyFrames.getEntry(i);
            keyFrames.putWithEase(time,new ColorValue((ColorValue) keyframe.value),
                    keyframe.easeInFlag, keyframe.easeInX, keyframe.easeInY,
                    keyframe.easeOutFlag, keyframe.easeOutX, keyframe.easeOutY);
        }

        log(describeSelf());
    }

    @Override
    public EffectParam copy() {
        return new ColorParam(this);
    }

    @Override
    public String describeSelf() {
        return String.format(Locale.US, "[GLFXParamColor(%d) %s, value (%d, %d, %d, %d), adjustable %b]",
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
        return ParamType.COLOR;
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

    public void setAlpha(int alpha) {
        value.alpha = alpha;
    }

    public void setRed(int red) {
        value.red = red;
    }

    public void setGreen(int green) {
        value.green = green;
    }

    public void setBlue(int blue) {
        value.blue = blue;
    }

    @Override
    public ParamBinder createBinding() {
        return new ParamBinder(getName()) {
            // A snapshot of the channels taken when the binder is built. bind uploads these cached
            // floats, not the live value, so they go stale until update runs. Alpha 128 becomes
            // about 0.502, and a channel above 255 yields a float above 1.
            public float alpha = getAlpha() / 255f;
            public float red = getRed() / 255f;
            public float green = getGreen() / 255f;
            public float blue = getBlue() / 255f;

            @Override
            public void load(boolean defaultOnly) {

            }

            @Override
            public void bind(int programId) {
                // The location is looked up on every bind, so one binder works with any program.
                // If the program lacks the uniform, the location is -1 and GL ignores the upload.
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
        if (getInterpolationName().equals(Interpolation.NONE.toString())) {
            return;
        }

        if(keyFrames.size() == 0) {
            return;
        }

        KeyframeList<Float, ColorValue>.KeyframeSample span = keyFrames.sample(curPos);
        ColorValue prev = span.lowValue;
        ColorValue next = span.highValue;
        // With no lower value in the sample, the upper keyframe's value is copied, and with no
        // upper value the lower one's is copied. Only when both exist are they blended by the
        // sample's progress. copyFrom and lerp write fields, so setProgress never makes value
        // alias a stored keyframe.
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
