/*
 * Track holding an ordered list of cuts. describe prints a header, the cut count and each cut's
 * describe output one level deeper in list order, then closes with an end line. Layer.describe
 * calls it for both of its tracks.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.List;

public class Track {
    public List<Cut> cuts;

    public List<String> describe(int indent)
    {
        List<String> lines = new ArrayList<>();

        String indent_str = "";
        for (int i = 0; i < indent; i++)
            indent_str += "..";

        lines.add(indent_str + "[Track " + this.hashCode() + "]\n");
        if (cuts != null) {
            lines.add(indent_str + "[Track " + this.hashCode() + ", cut count " + cuts.size() + "]\n");

            for (int i = 0; i < cuts.size(); i++)
                lines.addAll(cuts.get(i).describe(indent + 1));
        } else {
            // A null list is reported with a marker line rather than treated as empty.
            lines.add(indent_str + "[Track " + this.hashCode() + ", null CutList]\n");
        }
        lines.add(indent_str + "[Track " + this.hashCode() + ", end]\n");

        return lines;
    }

    public List<Cut> getCuts() {
        return cuts;
    }

    public void setCuts(List<Cut> cuts) {
        this.cuts = cuts;
    }

    @Override
    public String toString() {
        return "[Track " + this.hashCode() + "]";
    }
}
