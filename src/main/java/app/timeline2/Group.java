/*
 * Group holding a layer plus lists of blending and global effects. describe walks them in a fixed
 * order: the layer first, then the blending effects, then the global effects, each child one level
 * deeper. Header and end lines frame the output. MediaStream.describe calls this for each group,
 * and the walk continues down through Layer to tracks and cuts.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.List;

public class Group {
    public List<Effect> blendingEffects;
    public Layer layer;
    public List<Effect> globalEffects;

    public List<String> describe(int indent)
    {
        List<String> lines = new ArrayList<>();

        String indent_str = "";
        for (int i = 0; i < indent; i++)
            indent_str += "..";

        lines.add(indent_str + "[Group " + this.hashCode() + "]\n");
        if (layer != null)
            lines.addAll(layer.describe(indent + 1));
        else
            lines.add(indent_str + "[Group " + this.hashCode() + ", null Layer]\n");

        if (blendingEffects != null) {
            // The count line comes before the children, so a reader can see where the blending
            // list starts; an empty list prints count 0 and no children.
            lines.add(indent_str + "[Group " + this.hashCode() + ", BlendingEffect count " + blendingEffects.size() + "]\n");
            for (int i = 0; i < blendingEffects.size(); i++)
                lines.addAll(blendingEffects.get(i).describe(indent + 1));
        } else {
            lines.add(indent_str + "[Group " + this.hashCode() + ", null BlendingEffectList]\n");
        }

        if (globalEffects != null) {
            lines.add(indent_str + "[Group " + this.hashCode() + ", GlobalEffect count " + globalEffects.size() + "]\n");
            for (int i = 0; i < globalEffects.size(); i++)
                lines.addAll(globalEffects.get(i).describe(indent + 1));
        } else {
            // Each null list gets a marker line, so describe does not dereference a null list.
            lines.add(indent_str + "[Group " + this.hashCode() + ", null GlobalEffectList]\n");
        }

        lines.add(indent_str + "[Group " + this.hashCode() + ", end]\n");

        return lines;
    }

    public List<Effect> getBlendingEffects() {
        return blendingEffects;
    }

    public List<Effect> getGlobalEffects() {
        return globalEffects;
    }

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    @Override
    public String toString() {
        return "[Group " + this.hashCode() + "]";
    }
}
