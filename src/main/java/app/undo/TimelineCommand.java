package app.undo;

import app.timeline.Project;
import app.timeline.TimelineEditor;
import app.timeline.TimelineUnit;

import java.util.Collections;
import java.util.List;

/**
 * Each constructor fills its own group of fields. The rest keep Java defaults: null lists and
 * false flags.
 */
public class TimelineCommand implements Command {

    public List<TimelineItem> undoItems;
    public List<TimelineItem> redoItems;
    public boolean removeItem;
    public boolean addItem;

    public boolean trimHead;
    public boolean trimTail;


    public boolean ripple;
    public boolean locked;

    /** The project and track that the ADD and DELETE items put their units in and take them out of. */
    public Project project;
    public int trackIndex;

    public TimelineCommand(boolean addItem, boolean removeItem) {
        this.addItem = addItem;
        this.removeItem = removeItem;
    }

    public TimelineCommand(boolean trimHead,boolean trimTail,boolean ripple,boolean locked) {
        this.trimHead = trimHead;
        this.trimTail = trimTail;
        this.ripple = ripple;
        this.locked = locked;
    }

    public TimelineCommand(List<TimelineItem> undoItems, List<TimelineItem> redoItems) {
        this.undoItems = undoItems;
        this.redoItems = redoItems;
    }

    /** A unit just put in the track: undo takes it out again and redo puts it back. */
    public TimelineCommand(Project project, int trackIndex, TimelineUnit added) {
        this(Collections.singletonList(TimelineItem.of(added, ItemOperation.DELETE)),
                Collections.singletonList(TimelineItem.of(added, ItemOperation.ADD)));
        this.addItem = true;
        this.project = project;
        this.trackIndex = trackIndex;
    }

    @Override
    public void undo() {
        apply(undoItems);
    }

    @Override
    public void redo() {
        apply(redoItems);
    }

    /**
     * An ADD item puts its unit back in the track at the place the unit had there and a DELETE
     * item takes its unit out; the units after it move on, or back, to follow it without a gap.
     * The unit's own place counts, not the item's times: a trim of a clip before it moves it.
     */
    private void apply(List<TimelineItem> items) {
        if (items == null || project == null) {
            return;
        }
        for (TimelineItem item : items) {
            if (item.operation == ItemOperation.ADD) {
                int index = TimelineEditor.countClipsBefore(project, trackIndex, item.unit.getBeginUs());
                project.addClip(trackIndex, index, item.unit);
                TimelineEditor.shiftClips(project, item.unit.getEndUs(), trackIndex, index + 1, project.getClipCount(trackIndex));
            } else if (item.operation == ItemOperation.DELETE) {
                int index = 0;
                while (project.getClip(trackIndex, index) != item.unit) {
                    index++;
                }
                project.removeClip(trackIndex, index);
                TimelineEditor.shiftClips(project, item.unit.getBeginUs(), trackIndex, index, project.getClipCount(trackIndex));
            }
        }
    }


    public enum ItemOperation { DELETE, ADD, TRIM }

    /**
     * One affected timeline unit with its timing. The operation field says whether it was deleted,
     * added or trimmed.
     */
    public static class TimelineItem {
        public TimelineUnit unit;
        public ItemOperation operation;
        public long startTime;
        public long endTime;
        public long offset;
        public long duration;

        /** unit with operation; undo and redo read the unit's own place, not times kept here. */
        static TimelineItem of(TimelineUnit unit, ItemOperation operation) {
            TimelineItem item = new TimelineItem();
            item.unit = unit;
            item.operation = operation;
            return item;
        }
    }
}
