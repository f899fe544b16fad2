/*
 * Transition spanning startTime to endTime that links a list of cuts through an effect2
 * definition. describe lists its cuts only by their toString summaries, so a cut's full tree is
 * printed under its track and not repeated here. applyPercentage writes a two-keyframe ramp into
 * one float parameter of the effect.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.List;

public class Transition {

    public static boolean isNoTransition(app.effect2.Effect effect)
    {
        // True only for a non-null effect whose ID is "0" and whose name is "NoTransition";
        // matching only one of the two gives false.
        return effect != null && "0".equals(effect.getID()) &&
                "NoTransition".equals(effect.getName());
    }

    public long startTime;
    public long endTime;
    public List<Cut> cuts;
    public app.effect2.Effect effect;

    public List<String> describe(int indent)
    {
        List<String> lines = new ArrayList<>();
        String indent_str = "";
        for (int i = 0; i < indent; i++)
            indent_str += "..";

        lines.add(indent_str + "[Transition " + this.hashCode() + ", " + (effect != null? effect.getName(): "No Effect") +
                ", TimelineTime " + startTime + " ~ " + endTime + "]\n");

        // An empty list is reported the same way as a null one.
        if (cuts != null && cuts.size() > 0) {
            lines.add(indent_str + "[Transition " + this.hashCode() + ", Cut count " + cuts.size() + "]\n");
            for (Cut cut : cuts )
                lines.add (indent_str + ".." + cut.toString() + "\n");
        } else {
            lines.add(indent_str + "[Transition " + this.hashCode() + ", null Cut list]\n");
        }
        lines.add(indent_str + "[Transition " + this.hashCode() + ", end]\n");

        return lines;

    }

    public List<Cut> getCuts() {
        return cuts;
    }

    public long getEndTime() {
        return endTime;
    }

    public app.effect2.Effect getEffect() {
        return effect;
    }

    public long getStartTime() {
        return startTime;
    }

    public void applyPercentage(float selectedPresent, float affectedPresent){
        if (effect != null) {
        // The parameter is looked up by name and cast to FloatParam. If there is no effect or no
        // such parameter, nothing changes.
        app.effect2.FloatParam percentage_effect = (app.effect2.FloatParam) effect.getParameter(
                                            "IDS_Tr_Param_Percentage_Name");
            if (percentage_effect != null) {
                // With selected 0.2 and affected 0.8 this sets offset 0.2 and range 0.6, and adds
                // keyframes 0 → 0.2 and 1 → 0.8, so the value goes from the selected to the
                // affected amount between the two keyframes.
                percentage_effect.setOffset(selectedPresent);
                percentage_effect.setRange(affectedPresent - selectedPresent);
                percentage_effect.addKeyFrame(0f, selectedPresent);
                percentage_effect.addKeyFrame(1f, affectedPresent);
            }
        }
    }

    public void setCuts(List<Cut> cuts) {
        this.cuts = cuts;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEffect(app.effect2.Effect effect) {
        this.effect = effect;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        // Prints "No Effect" when no definition is set, matching the header line in describe.
        return "[Transition " + this.hashCode() + ", " + (effect != null? effect.getName(): "No Effect") +
                ", TimelineTime " + startTime + " ~ " + endTime + "]";
    }
}
