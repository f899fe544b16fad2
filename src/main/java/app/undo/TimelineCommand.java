package app.undo;

import app.timeline.TimelineUnit;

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

    @Override
    public void undo() {

    }

    @Override
    public void redo() {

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
    }
}
