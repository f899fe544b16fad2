/*
 * Undo entry for one DataForTrim change. It stores copy() results of the before and after data,
 * with null staying null, plus a TrimEditType for each, and undo or redo passes the matching pair
 * and an undo flag to apply.
 */
package app.undo;

import app.editing.data.DataForTrim;

public class TrimEditCommand implements Command {
    public final DataForTrim undoTrim;
    public final DataForTrim redoTrim;
    public final TrimEditType undoType;
    public final TrimEditType redoType;

    public TrimEditCommand(DataForTrim undoTrim, DataForTrim redoTrim, TrimEditType undoType, TrimEditType redoType) {
        this.undoTrim = undoTrim == null ? null : undoTrim.copy();;
        this.redoTrim = redoTrim == null ? null : redoTrim.copy();;
        this.undoType = undoType;
        this.redoType = redoType;
    }

    public DataForTrim getRedoTrim() {
        return redoTrim;
    }

    @Override
    public void redo() {
        apply(redoTrim, redoType, false);
    }

    @Override
    public void undo() {
        apply(undoTrim, undoType, true);
    }


    public void apply(DataForTrim trim, TrimEditType type, boolean isUndoAction) {

    }

    /**
     * Kind of change stored for each direction; the constructor takes undo values first, opposite
     * to TransitionCommand.
     */
    public enum TrimEditType {
        ROTATE, FLIP, ROI, TRIM_IN, TRIM_OUT
    }

    @Override
    public String toString() {
        return "UndoTrimEdit{" +
                "mUndoTrim=" + undoTrim +
                ", mRedoTrim=" + redoTrim +
                ", mUndoType=" + undoType +
                ", mRedoType=" + redoType +
                '}';
    }
}
