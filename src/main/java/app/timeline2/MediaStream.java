/*
 * Root of the timeline tree, holding the list of groups whose describe output forms the top of the
 * debug tree.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MediaStream {
    public final List<Group> groups;

    public MediaStream(List<Group> groups) {
        // Null is rejected here; the given list itself is kept rather than copied, so later
        // changes made by the caller show through.
        Objects.requireNonNull(groups, "Argument could not be null.");
        this.groups = groups;
    }

    public MediaStream()
    {
        // Collections.emptyList is immutable, so a stream built this way cannot gain groups
        // through getGroups.
        this(Collections.emptyList());
    }

    public List<String> describe(int indent)
    {
        List<String> lines = new ArrayList<>();
        String indent_str = "";
        for (int i = 0; i < indent; i++)
            indent_str += "..";

        lines.add(indent_str + "[MediaStream " + hashCode() + ", group count " + groups.size() + "]\n");
        for (int i = 0; i < groups.size(); i++)
            lines.addAll(groups.get(i).describe(indent + 1));
        lines.add(indent_str + "[MediaStream " + hashCode() + ", end]\n");

        return lines;
    }

    public List<Group> getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        // Uses the list's own toString, which prints each group in its short "[Group hash]" form.
        return "[MediaStream " + this.hashCode() + " " + groups +"]";
    }
}
