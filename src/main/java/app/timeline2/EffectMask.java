/*
 * Effect subclass that adds a mask media and a mask shape. Its describe reports only the effect2
 * definition and the mask media and leaves out any audio effect. toString still goes through
 * getDisplayName, so an audio effect is preferred there.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.List;

public class EffectMask extends Effect {

    public Media maskMedia = null;
    public CutMaskTexture maskShape = null;

    @Override
    public List<String> describe(int indent)
    {
        List<String> lines = new ArrayList<>();
        String indent_str = "";
        for (int i = 0; i < indent; i++)
            indent_str += "..";

        if (effectDef != null) {
            lines.add(indent_str + "[EffectMask " + hashCode() + ", " + effectDef.getName() + ", TimelineTime " + startTime + " ~ "
                    + endTime + "] \n");
            lines.addAll(effectDef.detailedInformation(indent + 1));
        } else {
            lines.add(indent_str + "[EffectMask NULL]\n");
        }
        // The mask media is printed one level deeper as its toString summary, not expanded through
        // a describe call.
        if (maskMedia != null)
            lines.add(indent_str + ".." + maskMedia.toString());
        lines.add(indent_str + "[EffectMask " + this.hashCode() + ", end]\n");

        return lines;
    }

    public void setMaskShape(CutMaskTexture maskShape) {
        this.maskShape = maskShape;
    }

    public Media getMaskMedia() {
        return maskMedia;
    }

    public CutMaskTexture getMaskShape() {
        return maskShape;
    }
    @Override
    public String toString() {
        return "[EffectMask " + this.hashCode() + ", " +getDisplayName() + ", TimelineTime " + startTime +
                " ~ " + endTime + "]";
    }
}
