/*
 * A rectangle parameter (left, top, right, bottom) that keyframes can animate and that reaches a
 * shader as a four-float uniform. The getters and setters read and write one shared box object.
 * setProgress overwrites that box in place, interpolating linearly between neighbouring keyframes.
 * Binders from createBinding copy the four values when created and on each update(), then send
 * them with glUniform4f on bind. getBox returns the live box, so changes made through it are seen
 * by later updates.
 */
package app.effect2;

import android.opengl.GLES20;

import java.util.List;
import java.util.Locale;

///////////////////////////////////////////////////////////////////////////
// GLFX :: EffectParam.BoundingBoxParam
///////////////////////////////////////////////////////////////////////////

/**
 * EffectParam with a range {left, top, right, bottom} to setup a logical rectangle.
 *
 */
public class BoundingBoxParam extends EffectParam {

    /**
     * The current values. setProgress overwrites them in place from keyframes.
     */
    public BoundingBox box;
    /**
     * Each keyframe holds its own BoundingBox instance, separate from box.
     */
    public KeyframeList<Float, BoundingBoxParam.BoundingBox> keyframes = new KeyframeList<>();

    public BoundingBoxParam(float l, float t, float r, float b)
    {
        this(l, t, r, b, ParamType.BOUNDINGBOX.typeCode);
    }

    public float getLeft()
    {
        return box.left;
    }

    public float getRight()
    {
        return box.right;
    }

    public float getTop()
    {
        return box.top;
    }

    public void setBottom(float bottom)
    {
        box.bottom = bottom;
    }

    public void addKeyframe(float progress, float left, float top, float right, float bottom)
    {
        // A new box for each keyframe keeps later edits to box or to other frames from changing
        // this one.
        BoundingBoxParam.BoundingBox boundingBox = new BoundingBoxParam.BoundingBox(left, top, right, bottom);
        keyframes.put(progress, boundingBox);
    }

    public void setLeft(float left)
    {
        box.left = left;
    }

    public void setRight(float right)
    {
        box.right = right;
    }

    public void setTop(float top)
    {
        this.box.top = top;
    }

    @Override
    public EffectParam copy()
    {
        return new BoundingBoxParam(this);
    }

    @Override
    public List<String> describeChildren(int tabCount)
    {
        return keyframes != null ? keyframes.describe(tabCount) : null;
    }

    @Override
    public ParamBinder createBinding()
    {
        return new ParamBinder(getName()) {

            // These are copies of the box values, so bind sends what the last update() read, not
            // the current box.
            float left = getLeft();
            float top = getTop();
            float right = getRight();
            float bottom = getBottom();

            @Override
            public void bind(int bindedPID)
            {
                int location = GLES20.glGetUniformLocation(bindedPID, uniformName);
                // The four values become the uniform's x, y, z and w components in the order left,
                // top, right, bottom.
                GLES20.glUniform4f(location, left, top, right, bottom);
            }

            @Override
            public void update()
            {
                left = getLeft();
                top = getTop();
                right = getRight();
                bottom = getBottom();
            }

            @Override
            public void load(boolean forceReload)
            {
            }

            @Override
            public void release()
            {
            }

        };
    }

    @Override
    public String describeSelf()
    {
        return String.format(Locale.US, "[GLFXParamBoundingBox(%d) %s, value (%.4f, %.4f) ~ (%.4f, %.4f), adjustable %b]",
                type, uniformName, box.left, box.top, box.right, box.bottom, adjustable);
    }

    @Override
    public ParamType getType()
    {
        return ParamType.BOUNDINGBOX;
    }

    @Override
    public void setProgress(float progress)
    {
        if (getInterpolationName().equals(Interpolation.NONE.toString())) {
            return;
        }

        // Without keyframes, box keeps the values from the constructor or the setters.
        if (keyframes.size() == 0) return;

        KeyframeList<Float, BoundingBoxParam.BoundingBox>.KeyframeSample sample = keyframes.sample(progress);

        BoundingBoxParam.BoundingBox start = sample.lowValue;
        BoundingBoxParam.BoundingBox end = sample.highValue;
        // When only one neighbouring keyframe exists, its values are copied into box and nothing
        // is blended.
        if (start == null) {
            box.set(end);
        } else if (end == null) {
            box.set(start);
        } else {
            // Example: start (0, 0, 1, 1), end (0.2, 0.2, 0.8, 0.8) and a sample progress of 0.5
            // give (0.1, 0.1, 0.9, 0.9).
            box.lerp(start, end, sample.getProgress());
        }
    }

    public void clearKeyframes()
    {
        keyframes.clear();
    }

    public float getBottom()
    {
        return this.box.bottom;
    }

    public BoundingBoxParam.BoundingBox getBox()
    {
        return box;
    }

    public BoundingBoxParam(float l, float t, float r, float b, int typeCode)
    {
        super(typeCode);
        box = new BoundingBoxParam.BoundingBox(l, t, r, b);
        // A new parameter starts with LINEAR interpolation and no keyframes.
        interpolationName = Interpolation.LINEAR.toString();
        keyframes.clear();
        log(describeSelf());
    }

    public BoundingBoxParam(BoundingBoxParam other)
    {
        super(other);
        // The box is copied, so the copy and the source can animate on their own.
        box = new BoundingBox(other.box);
        // The source's interpolation name is carried over.
        interpolationName = other.getInterpolationName();
        keyframes.clear();
        {
            for (int i = 0; i < other.keyframes.size(); i++) {
                float key = other.keyframes.getKey(i);
                KeyframeList.Keyframe src = other.keyframes.getEntry(i);
                // This local box is the keyframe's value, not the field of the same name.
                BoundingBox box = (BoundingBox) src.value;
                // Each keyframe is cloned with its ease settings, so later edits do not reach the
                // source's list.
                keyframes.putWithEase(key, new BoundingBox(box), src.easeInFlag, src.easeInX, src.easeInY, src.easeOutFlag, src.easeOutX, src.easeOutY);
            }
        }
        log(describeSelf());
    }

    // Logging is disabled; the call sites are kept.
    public static void log(String message, Object... args)
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // GLFX :: EffectParam.BoundingBox
    ///////////////////////////////////////////////////////////////////////////
    public class BoundingBox {

        /**
         * BoundingBox is a non-static inner class, so every instance is bound to the
         * BoundingBoxParam that created it.
         */
        public float bottom;
        public float left;
        public float right;
        public float top;

        public BoundingBox(float l, float t, float r, float b)
        {
            this.left = l;
            this.top = t;
            this.right = r;
            this.bottom = b;
        }

        /**
         * ratio=0 gives the first box and ratio=1 the second. Nothing is clamped, so values outside 0..1
         * extrapolate.
         */
        public void lerp(BoundingBox a, BoundingBox b, float ratio)
        {
            this.left = a.left + (b.left - a.left) * ratio;
            this.top = a.top + (b.top - a.top) * ratio;
            this.right = a.right + (b.right - a.right) * ratio;
            this.bottom = a.bottom + (b.bottom - a.bottom) * ratio;
        }

        /**
         * Copies all four edges; setProgress uses this when only one neighbouring keyframe is
         * available.
         */
        public void set(BoundingBox boundingBox)
        {
            this.left = boundingBox.left;
            this.top = boundingBox.top;
            this.right = boundingBox.right;
            this.bottom = boundingBox.bottom;
        }

        public String toString()
        {
            return String.format(Locale.US, "[BoundingBox (L %f, T %f) ~ (R %f, B %f)]", left, top, right, bottom);
        }

        /**
         * Copies the four edges into a new, separate instance.
         */
        public BoundingBox(BoundingBox other)
        {
            this.left = other.left;
            this.top = other.top;
            this.right = other.right;
            this.bottom = other.bottom;
        }
    }
}
