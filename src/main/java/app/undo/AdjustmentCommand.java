/*
 * Undo entry for image adjustments that pairs an AdjustmentParam snapshot with an AdjustParamType
 * for each direction. The nested AdjustmentParam holds five int settings and reads one of them by
 * type. The constructor stores the four arguments as given, so the entry shares the snapshot
 * objects with the caller.
 */
package app.undo;

import app.editor.actioneffect.AdjustmentPanel.AdjustParamType;

public class AdjustmentCommand implements Command {
    public AdjustmentParam undoParam;
    public AdjustmentParam redoParam;
    /**
     * The types say which setting each snapshot refers to, and the undo and redo fields are
     * separate, so they can name different settings.
     */
    public AdjustParamType undoType;
    public AdjustParamType redoType;

    public AdjustmentCommand(AdjustParamType undoType, AdjustParamType redoType,
                             AdjustmentParam undoParam, AdjustmentParam redoParam) {
        this.undoParam = undoParam;
        this.redoParam = redoParam;
        this.undoType = undoType;
        this.redoType = redoType;
    }

    public AdjustmentParam getRedoParam() {
        return redoParam;
    }

    public AdjustmentParam getUndoParam() {
        return undoParam;
    }

    @Override
    public void undo() {

    }

    @Override
    public void redo() {

    }

    @Override
    public String toString() {
        return "UndoAdjustment{" +
                "mUndoType=" + undoType +
                ", mRedoType=" + redoType +
                ", mUndoParam=" + undoParam +
                ", mRedoParam=" + redoParam +
                '}';
    }

    public static class AdjustmentParam {
        public int sharpness;
        public int brightness;
        public int contrast;
        public int hue;
        public int saturation;

        /**
         * Brightness, contrast, saturation and hue map to their own fields, and every other type
         * falls to the default branch and returns sharpness. A null type throws
         * NullPointerException from the switch.
         */
        public int getValue(AdjustParamType type) {
            switch (type) {
                case BRIGHTNESS:
                    return brightness;
                case CONTRAST:
                    return contrast;
                case SATURATION:
                    return saturation;
                case HUE:
                    return hue;
                default:
                    return sharpness;
            }
        }

        @Override
        public String toString() {
            return "Param{" +
                    "sharpness=" + sharpness +
                    ", brightness=" + brightness +
                    ", contrast=" + contrast +
                    ", hue=" + hue +
                    ", saturation=" + saturation +
                    '}';
        }
    }
}
