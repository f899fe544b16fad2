/*
 * Integer choice parameter: an index into a fixed array of option strings, optionally driven over
 * progress by keyframes that hold indices. setProgress picks the index from the keyframe at or
 * before the progress and holds it until the next keyframe. The binder from createBinding passes
 * its copy of the index to the shader as an int uniform, and update refreshes that copy.
 */
package app.effect2;

import android.opengl.GLES20;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ParamSelection extends EffectParam {

    /**
     * Maps progress keys to option indices. Stored values are not clamped to the options range.
     */
    public KeyframeList<Float, Integer> keyframes = new KeyframeList<>();

    /**
     * This is a no-op, so debug messages are discarded.
     */
    public static void logDebug(String description, Object... args) {
    }

    public final String[] options;
    public int selectedIndex = 0;

    public ParamSelection(int selected, String[] options, int type) {
        super(type);

        this.options = options;
        // Needs options assigned first, because the clamping reads options.length.
        this.setSelectedIndex(selected);
        // Setting STEP rather than the default NONE lets setProgress use the keyframes.
        setInterpolationName(Interpolation.STEP.toString());
        this.keyframes.clear();

        logDebug(describeSelf());
    }

    /**
     * Clamps into range: with 5 options, 7 becomes 4 and -2 becomes 0.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex >= options.length) {
            this.selectedIndex = options.length - 1;
        } else if (selectedIndex < 0) {
            this.selectedIndex = 0;
        } else {
            this.selectedIndex = selectedIndex;
        }
    }

    public String describeSelf() {
        return String.format(Locale.US, "[GLFXParamSelection(%d) %s, value %d(%s), adjustable %b]", type, uniformName, selectedIndex, options[selectedIndex], adjustable);
    }

    public List<String> describeChildren(int indentation) {
        if (keyframes != null) {
            return keyframes.describe(indentation);
        } else {
            return null;
        }
    }

    public EffectParam copy() {
        return new ParamSelection(this);
    }


    @Override
    public ParamBinder createBinding() {
        // The binder's uniform name is this parameter's name, not uniformName. It keeps its own
        // copy of the index, taken now and refreshed by update().
        return new ParamBinder(this.getName()) {
            public int selectedIndex = getSelectedIndex();

            @Override
            public void load(boolean isOnRenderThread) {
            }

            @Override
            public void bind(int program) {
                // The uniform location is looked up again on every bind.
                int optionLoc = GLES20.glGetUniformLocation(program, uniformName);
                GLES20.glUniform1i(optionLoc, selectedIndex);
            }

            @Override
            public void release() {

            }

            @Override
            public void update() {
                selectedIndex = getSelectedIndex();
            }
        };
    }


    @Override
    public ParamType getType() {
        return ParamType.SELECTION;
    }


    @Override
    public void setProgress(float progress) {
        // Returns without changing anything when interpolation is NONE or no keyframes exist, so
        // the current index stays.
        if (getInterpolationName().equals(Interpolation.NONE.toString())) {
            logDebug("setProgress (%.4f), no interpolate", progress);
            return;
        }
        if (keyframes.size() == 0) {
            logDebug("setProgress (%.4f), no keyframe", progress);
            return;
        }

        // This gives step behaviour. With keyframes 0.2→1 and 0.6→3, progress 0.1 gives index 1,
        // because before the first keyframe that keyframe is used. Progress 0.4 gives 1, and 0.7
        // gives 3.
        KeyframeList<Float, Integer>.KeyframeSample sample = keyframes.sample(progress);
        if (sample.lowValue == null) {
            logDebug("setProgress (%.4f), use next %d (null prev)", progress, sample.highValue);
            selectedIndex = sample.highValue;
        } else if (sample.highValue == null) {
            logDebug("setProgress (%.4f), use prev %d (null next)", progress, sample.lowValue);
            selectedIndex = sample.lowValue;
        } else {
            logDebug("setProgress (%.4f), use prev %d", progress, sample.lowValue);
            selectedIndex = sample.lowValue;
        }
    }

    public String[] getOptions() {
        return options;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedOption() {
        return options[selectedIndex];
    }


    public ParamSelection(ParamSelection param) {
        super(param);
        // The options array is duplicated, and the keyframes are rebuilt one by one with their
        // ease settings, so the copy gets new Keyframe objects.
        this.options = Arrays.copyOf(param.options, param.options.length);
        this.selectedIndex = param.selectedIndex;

        // Forced to STEP, overriding the name copied by the base constructor.
        this.setInterpolationName(Interpolation.STEP.toString());
        this.keyframes.clear();
        for(int i=0; i<param.keyframes.size(); i++) {
            Float frame = param.keyframes.getKey(i);
            KeyframeList.Keyframe<Integer> value = param.keyframes.getEntry(i);
            this.keyframes.putWithEase(frame, new Integer(value.value), value.easeInFlag, value.easeInX, value.easeInY, value.easeOutFlag, value.easeOutX, value.easeOutY);
        }

        logDebug(describeSelf());
    }

}
