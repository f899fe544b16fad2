/*
 * Timeline effect spanning startTime to endTime that holds either an audio effect or an effect2
 * definition. copy, describe and getDisplayName check the audio effect first, so when both are set
 * the definition is left out of describe and display output. describe returns debug lines that the
 * Group, Layer and cut describe methods merge into one indented tree, each level indented one step
 * deeper.
 */
package app.timeline2;

import app.effect.AudioEffect;
import java.util.ArrayList;
import java.util.List;

public class Effect {
    public long startTime;
    public long endTime;
    public app.effect2.Effect effectDef;
    public AudioEffect audioEffect;

    /**
     * Copies the times directly and each non-null definition through that definition's own copy
     * method; a null definition stays null in the copy.
     */
    public Effect copy()
    {
        Effect copy = new Effect();
        copy.startTime = this.startTime;
        copy.endTime = this.endTime;

        if (this.effectDef != null)
            copy.effectDef = this.effectDef.copy();
        if (this.audioEffect != null)
            copy.audioEffect = this.audioEffect.copy();

        return copy;
    }

    public List<String> describe(int indent)
    {
        List<String> lines = new ArrayList<>();
        String indent_str = "";
        // Each indent level adds "..", so indent 2 prefixes "....".
        for (int i = 0; i < indent; i++)
            indent_str += "..";

        if (audioEffect != null) {
            lines.add(indent_str + "[Effect " + hashCode() + ", audioEffect, TimelineTime " + startTime + " ~ " + endTime + "] \n");
            // The audio effect's lines go one level deeper, under this effect's header line.
            lines.addAll(audioEffect.describe(indent + 1));
        } else if (effectDef != null) {
            lines.add(indent_str + "[Effect " + this.hashCode() + ", " + effectDef.getName() + ", TimelineTime " + startTime + " ~ "
                    + endTime + "] \n");
            lines.addAll(effectDef.detailedInformation(indent + 1));
        } else {
            // With neither definition set, a NULL marker line is written, and the end line below
            // still follows it.
            lines.add(indent_str + "[Effect NULL]\n");
        }
        lines.add(indent_str + "[Effect " + this.hashCode() + ", end]\n");

        return lines;

    }

    public AudioEffect getAudioEffect() {
        return audioEffect;
    }

    public long getEndTime() {
        return endTime;
    }

    public app.effect2.Effect getEffectDef() {
        return effectDef;
    }

    public String getDisplayName() {
        if (audioEffect != null) {
            return audioEffect.toString();
        } else {
            // Falls back to "No Effect" when neither definition is present.
            return "[GLFX " + (effectDef != null ? effectDef.getName() : "No Effect") + "]";
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setAudioEffect(AudioEffect audioEffect) {
        this.audioEffect = audioEffect;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEffectDef(app.effect2.Effect effectDef) {
        this.effectDef = effectDef;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "[Effect " + this.hashCode() + ", " + getDisplayName() + ", TimelineTime " + startTime + " ~ " + endTime + "]";
    }
}
