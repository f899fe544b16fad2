/*
 * Title cut that can carry an EffectMask alongside the effects it inherits from Cut. describe
 * prints the header, then the mask's summary and full describe output if a mask is set, then the
 * effect list, and closes with an end line.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.List;

public class TitleCut extends Cut {

    public EffectMask mask = null;

    @Override
    public List<String> describe(int indent)
    {
        List<String> lines = new ArrayList<>();

        String indent_str = "";
        for (int i = 0; i < indent; i++)
            indent_str += "..";

        lines.add(indent_str + "[CutTitle " + this.hashCode() + ", mMedia=" + media + ", TimelineTime " + timelineStart
                + " ~ " + timelineEnd + ", MediaTime " + mediaStart + " ~ " + mediaEnd + "]\n");

        if (mask != null) {
            lines.add(indent_str + "[CutTitle " + this.hashCode() + ", Mask " + mask.toString() + "]\n");
            // The mask's lines go one level deeper; a null mask adds no lines.
            lines.addAll(mask.describe(indent + 1));
        }

        if (effects != null) {
            lines.add(indent_str + "[CutTitle " + this.hashCode() + ", Effect count " + effects.size() + "]\n");

            for (int i = 0; i < effects.size(); i++)
                lines.addAll(effects.get(i).describe(indent + 1));
        } else {
            lines.add(indent_str + "[CutTitle " + this.hashCode() + ", null EffectList]\n");
        }
        lines.add(indent_str + "[CutTitle " + this.hashCode() + ", end]\n");

        return lines;
    }

    public EffectMask getMask() {
        return mask;
    }

    @Override
    public String toString() {
        // media must be set, because its file name is read directly.
        return "[CutTitle " + this.hashCode() + ", mMedia=" + media.getFileName() + ", TimelineTime " + timelineStart
                + " ~ " + timelineEnd + ", MediaTime " + mediaStart + " ~ " + mediaEnd + "]";
    }
}
