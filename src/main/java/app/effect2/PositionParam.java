/*
 * Models a 2D position effect parameter: a mutable x/y pair, keyframes that setProgress samples to
 * move it, and a binder that uploads it as a two-float uniform. Setters and sampling write into
 * the one PositionValue held in value. The binder keeps its own copies of x and y until update
 * runs, so a frame needs setProgress, then update, then bind. Coordinates are plain floats with no
 * range enforced.
 */
package app.effect2;

import android.opengl.GLES20;

import java.util.List;
import java.util.Locale;

public class PositionParam extends EffectParam {
    public PositionValue value;
    public KeyframeList<Float, PositionValue> keyFrames = new KeyframeList<>();

    public class PositionValue {
        public float x;
        public float y;

        public PositionValue(PositionValue other) {
            this.x = other.x;
            this.y = other.y;
        }

        public PositionValue(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Results keep their fractions with no truncation: x from 0.2 to 0.8 at ratio 0.5 gives
         * about 0.5. The ratio is not clamped, so 1.5 extrapolates past b.
         */
        public void lerp(PositionValue a, PositionValue b, float ratio) {
            x = a.x + (b.x - a.x) * ratio;
            y = a.y + (b.y - a.y) * ratio;
        }

        public void copyFrom(PositionValue other) {
            this.x = other.x;
            this.y = other.y;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "[Position (X %f, Y %f)]", x, y);
        }
    }

    /**
     * Defaults to the point (0.5, 0.5) with the POSITION type code.
     */
    public PositionParam() {
        this(0.5f, 0.5f, ParamType.POSITION.typeCode);
    }

    public PositionParam(float x, float y, int type) {
        super(type);
        value = new PositionValue(x, y);
        interpolationName = Interpolation.LINEAR.toString();
        keyFrames.clear();
        log(describeSelf());
    }

    public PositionParam(PositionParam other) {
        super(other);
        value = new PositionValue(other.value);
        // The copy is given LINEAR interpolation whatever the source uses.
        interpolationName = Interpolation.LINEAR.toString();

        keyFrames.clear();
        for (int i = 0; i < other.keyFrames.size(); i++) {
            float time = other.keyFrames.getKey(i);
            KeyframeList.Keyframe keyframe = other.keyFrames.getEntry(i);
            // Null source entries are skipped. The rest become new PositionValue objects owned by
            // this parameter, with their ease settings.
            if(keyframe != null) {
                keyFrames.putWithEase(time, new PositionValue((PositionValue) keyframe.value),
                        keyframe.easeInFlag, keyframe.easeInX, keyframe.easeInY,
                        keyframe.easeOutFlag, keyframe.easeOutX, keyframe.easeOutY);
            }
        }

        log(describeSelf());
    }

    @Override
    public EffectParam copy() {
        return new PositionParam(this);
    }

    @Override
    public String describeSelf() {
        return String.format(Locale.US, "[GLFXParamPosition(%d) %s, value (%.4f, %.4f), adjustable %b]",
                type, uniformName, value.x, value.y, adjustable);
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
        return ParamType.POSITION;
    }

    public float getX() {
        return value.x;
    }

    public float getY() {
        return value.y;
    }

    public void setX(float x) {
        this.value.x = x;
    }

    public void setY(float y) {
        this.value.y = y;
    }

    /**
     * Each call builds a new PositionValue, so the caller holds no reference into the list. No
     * ease settings are attached.
     */
    public void addKeyFrame(float time, float x, float y) {
        PositionValue position = new PositionValue(x, y);
        keyFrames.put(time, position);
    }

    @Override
    public ParamBinder createBinding() {
        return new ParamBinder(getName()) {
            // Snapshot from creation. bind uploads these fields, so changes to value reach GL only
            // after update.
            public float x = getX();
            public float y = getY();

            @Override
            public void load(boolean defaultOnly) {

            }

            @Override
            public void bind(int programId) {
                // Resolved on each bind, so one binder can serve several programs. An absent
                // uniform gives -1, and GL ignores the upload.
                int handle = GLES20.glGetUniformLocation(programId, uniformName);
                GLES20.glUniform2f(handle, x, y);
            }

            @Override
            public void update() {
                x = getX();
                y = getY();
            }

            @Override
            public void release() {

            }
        };
    }

    @Override
    public void setProgress(float curPos) {
        // NONE or an empty keyframe list keeps the current position.
        if (getInterpolationName().equals(Interpolation.NONE.toString())) {
            log("setProgress(%s, %.4f): Interpolation.NONE", uniformName, curPos);
            return;
        }

        if(keyFrames.size() == 0) {
            log("setProgress(%s, %.4f): empty mKeyFrameList", uniformName, curPos);
            return;
        }

        KeyframeList<Float, PositionValue>.KeyframeSample span = keyFrames.sample(curPos);
        PositionValue prev = span.lowValue;
        PositionValue next = span.highValue;
        // A lone neighbour is copied, and two are blended by the sample's progress. Fields are
        // copied, so setProgress never makes value share an object with a keyframe.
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
