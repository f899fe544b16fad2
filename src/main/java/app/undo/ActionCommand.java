/*
 * Undo entry built from two DataForAction values. The constructor keeps the copy() results of the
 * undo and redo data, and undo or redo passes the matching one, the tag and an undo flag to apply.
 */
package app.undo;

import app.editing.data.DataForAction;

public class ActionCommand implements Command {
    public final DataForAction undoAction;
    public final DataForAction redoAction;
    public final String tag;

    public ActionCommand(DataForAction undoParam, DataForAction redoParam,String tag) {
        // A null argument stays null instead of being copied.
        this.undoAction = undoParam == null ? null : undoParam.copy();
        this.redoAction = redoParam == null ? null : redoParam.copy();
        this.tag = tag;
    }

    public DataForAction getRedoAction() {
        return redoAction;
    }

    @Override
    public void redo() {
        apply(redoAction, tag, false);
    }

    @Override
    public void undo() {
        apply(undoAction, tag, true);
    }

    public void apply(DataForAction action, String tag, boolean undo) {

    }

    @Override
    public String toString() {
        return "UndoAction{" +
                "mUndoAction=" + undoAction +
                ", mRedoAction=" + redoAction +
                ", mInflater" + tag +
                '}';
    }
}
