/*
 * Compares the transition IDs a project uses on track 0 with the IDs of the built-in transitions,
 * to find used ones that are not built in. refresh gathers both sets and runs from the
 * constructor. Call it again after the project's clips change, since hasMissing and missingIds
 * read only the stored sets.
 */
package app.core;

import app.effect.model.TransitionItem;
import app.sticker.library.TransitionAdapter;
import app.timeline.Clip;
import app.timeline.ClipEffect;
import app.timeline.MediaClip;
import app.timeline.Project;

import d.e.a.logging.Logger2;

import java.util.HashSet;
import java.util.Set;

public class TrackIdDiff implements Logger2 {
    public Project project;
    public Set<String> usedIds = new HashSet<>();
    public Set<String> builtInIds = new HashSet<>();

    public TrackIdDiff(Project project) {
        this.project = project;
        refresh();
    }

    public final Clip getClip(int index) {
        return getProject().getClip(0, index).getClip();
    }

    public final int getClipCount() {
        return getProject().getClipCount(0);
    }

    public final Project getProject() {
        return project;
    }

    public boolean hasMissing() {
        return missingIds().size() > 0;
    }

    public Set<String> missingIds() {
        Set<String> result = new HashSet<>(usedIds);
        // A fresh copy each call, so callers can change the result without touching usedIds: used
        // {a, b} minus built-in {b, c} gives {a}.
        result.removeAll(builtInIds);
        return result;
    }

    public final void refresh() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < getClipCount(); i++) {
            // Every clip on track 0 is cast to MediaClip; any other Clip type throws
            // ClassCastException.
            MediaClip clip = (MediaClip) getClip(i);

            ClipEffect transition = clip.getInTransition();
            if (transition != null) {
                ids.add(transition.effect.getID());
            }
        }

        // usedIds is replaced with a new set, while builtInIds is cleared in place.
        usedIds = ids;
        builtInIds.clear();

        for (TransitionItem item : TransitionAdapter.createTransitions()) {
            // Entries reporting isNone are left out of builtInIds.
            if (!item.isNone()) {
                String id = item.getSettings().effect.getID();
                builtInIds.add(id);
            }
        }
    }
}
