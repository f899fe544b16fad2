/*
 * A boolean effect parameter that keyframes can drive and that reaches a shader as a float
 * uniform. setProgress samples the keyframe list and writes the chosen boolean into value. Binders
 * made by createBinding copy value as 1.0 or 0.0 when they are created and again on each update(),
 * then upload that copy on bind. The copy constructor gives the new parameter its own keyframe
 * list.
 */
package app.effect2;

import android.opengl.GLES20;

import java.util.List;
import java.util.Locale;

///////////////////////////////////////////////////////////////////////////
// GLFX :: EffectParam.BoolParam
///////////////////////////////////////////////////////////////////////////

/**
 * Boolean effect parameter.
 *
 */
public class BoolParam extends EffectParam {

    public boolean value = false;
    public KeyframeList<Float, Boolean> keyframes = new KeyframeList<>();

    public BoolParam(boolean initialState)
    {
        // Passes the BOOLEAN type code on to the two-argument constructor.
        this(initialState, ParamType.BOOLEAN.typeCode);
    }

    @Override
    public EffectParam copy()
    {
        return new BoolParam(this);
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

            // This is a snapshot taken when the binder is built, so later setValue or setProgress
            // calls reach the shader only after update().
            public float var = getValue() ? 1.0f : 0.0f;

            @Override
            public void bind(int bindedPID)
            {
                // The location is looked up again on every bind, so one binder works with
                // whichever program id it is given.
                int location = GLES20.glGetUniformLocation(bindedPID, uniformName);
                GLES20.glUniform1f(location, var);
            }

            @Override
            public void update()
            {
                var = getValue() ? 1.0f : 0.0f;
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
        return String.format(Locale.US, "[GLFXParamBool(%d) %s, value %b, adjustable %b]", type, uniformName, value, adjustable);
    }

    @Override
    public ParamType getType()
    {
        return ParamType.BOOLEAN;
    }

    @Override
    public void setProgress(float progress)
    {
        // With NONE interpolation, value keeps whatever was last set directly, and the keyframes
        // are ignored.
        if (getInterpolationName().equals(Interpolation.NONE.toString())) {
            return;
        }

        if (keyframes.size() == 0) return;

        KeyframeList<Float, Boolean>.KeyframeSample sample = keyframes.sample(progress);

        Boolean start = sample.lowValue;
        Boolean end = sample.highValue;
        // If one neighbour is missing, the other is used; when both exist the low value wins, so
        // the result steps between keyframes and never blends.
        if (start == null) {
            value = end;
        } else if (end == null) {
            value = start;
        } else {
            value = start;
        }
    }


    public boolean getValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }

    public BoolParam(boolean initialState, int typeCode)
    {
        super(typeCode);
        value = initialState;
        // A new parameter always starts with STEP interpolation and no keyframes.
        interpolationName = Interpolation.STEP.toString();
        keyframes.clear();
        log(describeSelf());
    }

    public BoolParam(BoolParam other)
    {
        super(other);
        value = other.value;
        // Interpolation is reset to STEP here and is not copied from the source.
        interpolationName = Interpolation.STEP.toString();
        keyframes.clear();
        {
            for (int i = 0; i < other.keyframes.size(); i++) {
                float key = other.keyframes.getKey(i);
                KeyframeList.Keyframe src = other.keyframes.getEntry(i);
                Boolean boolValueImmutable = (Boolean) src.value;
                // Each keyframe gets a new Boolean and keeps the source's ease settings, so
                // changing this list leaves the source list alone.
                keyframes.putWithEase(key, new Boolean(boolValueImmutable.booleanValue()), src.easeInFlag, src.easeInX, src.easeInY, src.easeOutFlag, src.easeOutX, src.easeOutY);
            }
        }
        log(describeSelf());
    }

    // Logging is disabled; the call sites are kept.
    public static void log(String message, Object... args)
    {
    }
}
