/*
 * Layer of two tracks plus transition and effect lists. describe emits track1, then track2, then
 * the transitions, then the effects, and each child's own describe runs one indent deeper.
 * Group.describe calls this for its layer. Setters and public fields write the same references,
 * and the lists are stored as given.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.List;

public class Layer {

    public List<Transition> transitions;
    public List<Effect> effects;
    public Track track2;
    public Track track1;

    public List<String> describe(int indent)
    {

        List<String> lines = new ArrayList<>();

        String indent_str = "";
        for (int i = 0; i < indent; i++)
            indent_str += "..";

        lines.add(indent_str + "[Layer " + this.hashCode() + "]\n");
        if(track1 != null)
            lines.addAll(track1.describe(indent + 1));
        else
            lines.add(indent_str + "Track 1: null\n");

        if(track2 != null)
            lines.addAll(track2.describe(indent + 1));
        else
            lines.add(indent_str + "Track 2: null\n");

        if(transitions != null) {
            lines.add(indent_str + "[Layer " + this.hashCode() + ", Transition count " + transitions.size() + "]\n");
            // An empty list still prints its count line with 0 and no entries, while a null list
            // gets its own marker line instead.
            for (int i = 0; i < transitions.size(); i++)
                lines.addAll(transitions.get(i).describe(indent + 1));
        } else
            lines.add(indent_str + "[Layer " + this.hashCode() + ", null Transition list]\n");

        if(effects != null) {
            lines.add(indent_str + "[Layer " + this.hashCode() + ", Effect count " + effects.size() + "]\n");
            for (int i = 0; i < effects.size(); i++)
                lines.addAll(effects.get(i).describe(indent + 1));
        } else
            lines.add(indent_str + "[Layer " + this.hashCode() + ", null Effect list]\n");

        // The end line closes the block, so nested output from tracks and cuts can be matched to
        // this layer's header.
        lines.add(indent_str + "[Layer " + this.hashCode() + ", end]\n");

        return lines;
    }

    public List<Effect> getEffects() {
        return effects;
    }

    public Track getTrack1() {
        return track1;
    }

    public Track getTrack2() {
        return track2;
    }

    public List<Transition> getTransitions() {
        return transitions;
    }

    public void setEffects(List<Effect> effects) {
        this.effects = effects;
    }

    public void setTrack1(Track track1) {
        this.track1 = track1;
    }

    public void setTrack2(Track track2) {
        this.track2 = track2;
    }

    public void setTransitions(List<Transition> transitions) {
        this.transitions = transitions;
    }

    @Override
    public String toString() {
        return "[Layer " + this.hashCode() + "]";
    }
}
