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

/**
 * Finds transitions used on track 0 that are not among the built-in transition list.
 */
public class TrackIdDiff implements Logger2 {
    public Project project;
    public Set<String> trackIds = new HashSet<>();
    public Set<String> skippedIds = new HashSet<>();

    public TrackIdDiff(Project project) {
        // The sets are filled during construction. Call refresh again after the project changes.
        this.project = project;
        refresh();
    }

    public final Clip getTrack(int i) {
        return getProject().getClip(0, i).getClip();
    }

    public final int getTrackCount() {
        return getProject().getClipCount(0);
    }

    public final Project getProject() {
        return project;
    }

    public boolean hasMissing() {
        return missingIds().size() > 0;
    }

    public Set<String> missingIds() {
        // This returns a new set, so callers may change it without affecting the stored sets.
        Set<String> result = new HashSet<>(trackIds);
        result.removeAll(skippedIds);
        return result;
    }

    public final void refresh() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < getTrackCount(); i++) {
            // Every clip on track 0 must be a MediaClip, or this cast throws ClassCastException.
            MediaClip track = (MediaClip) getTrack(i);

            ClipEffect settings = track.getInTransition();
            if (settings != null) {
                ids.add(settings.effect.getID());
            }
        }

        // trackIds is replaced with a new set, while skippedIds is cleared in place.
        trackIds = ids;
        skippedIds.clear();

        for (TransitionItem item : TransitionAdapter.createTransitions()) {
            // The "none" entry is excluded.
            if (!item.isNone()) {
                String id = item.getSettings().effect.getID();
                skippedIds.add(id);
            }
        }
    }
}
