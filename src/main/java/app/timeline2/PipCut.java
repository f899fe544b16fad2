/*
 * Picture-in-picture cut that adds an optional blending effect and an optional animation effect to
 * the effects inherited from Cut. describe prints the cut header, then each extra effect that is
 * present as a summary line followed by its full describe output, then the effect list. toString
 * gives the one-line form that Transition.describe uses when it lists its cuts.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.List;

public class PipCut extends Cut {
    public Effect blendingEffect = null;
    public Effect animationEffect = null;
    public java.lang.String mediaPath = null;
    public long mediaOffset = 0;
    public java.lang.String mediaName = null;
    public long mediaLength = 0;

    @Override
    public List<String> describe(int indent)
    {
        List<String> lines = new ArrayList<>();

        String indent_str = "";
        for (int i = 0; i < indent; i++)
            indent_str += "..";

        // The header prints the media's own toString, while toString below prints only the media's
        // file name.
        lines.add(indent_str + "[CutPInP " + this.hashCode() + ", mMedia=" + media + ", TimelineTime " + timelineStart
                + " ~ " + timelineEnd + ", MediaTime " + mediaStart + " ~ " + mediaEnd + "]\n");

        // A blending or animation effect that is absent prints nothing, whereas a null effect list
        // gets a marker line.
        if (blendingEffect != null) {
            lines.add(indent_str + "[CutPInP " + this.hashCode() + ", BlendingEffect " + blendingEffect.toString() + "]\n");
            lines.addAll(blendingEffect.describe(indent + 1));
        }
        if (animationEffect != null) {
            lines.add(indent_str + "[CutPInP " + this.hashCode() + ", Animation " + animationEffect.toString() + "]\n");
            lines.addAll(animationEffect.describe(indent + 1));
        }

        if (effects != null) {
            lines.add(indent_str + "[CutPInP " + this.hashCode() + ", Effect count " + effects.size() + "]\n");

            for (int i = 0; i < effects.size(); i++)
                lines.addAll(effects.get(i).describe(indent + 1));
        } else {
            lines.add(indent_str + "[CutPInP " + this.hashCode() + ", null EffectList]\n");
        }
        lines.add(indent_str + "[CutPInP " + this.hashCode() + ", end]\n");

        return lines;
    }

    public Effect getAnimationEffect() {
        return animationEffect;
    }

    public Effect getBlendingEffect() {
        return blendingEffect;
    }

    public void setBlendingEffect(Effect blendingEffect) {
        this.blendingEffect = blendingEffect;
    }

    @Override
    public String toString() {
        // Calls media.getFileName directly, so media must be set before this runs, including when
        // Transition.describe lists the cut.
        return "[CutPInP " + this.hashCode() + ", mMedia=" + media.getFileName() + ", TimelineTime " + timelineStart
                + " ~ " + timelineEnd + ", MediaTime " + mediaStart + " ~ " + mediaEnd + "]";
    }
}
