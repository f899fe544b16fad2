/*
 * Undo entry for the picker storyboard in one of three forms, each with its own constructor: a
 * move from one position to another over an item list, an appended item, or an item removed at an
 * index. Fields of the other forms stay null or 0, so removeItemIndex reads 0 in a move or append
 * entry.
 */
package app.undo;

import app.picker.storyboard.PickerStoryboardItem;

import java.util.List;

public class PickerStoryboardCommand implements Command {

    public List<PickerStoryboardItem> moveItems;
    public PickerStoryboardItem appendItem;

    public PickerStoryboardItem removeItem;
    public int removeItemIndex;

    public int fromPosition;
    public int toPosition;

    public PickerStoryboardCommand(int fromPosition, int toPosition,
                                   List<PickerStoryboardItem> items) {
        this.moveItems = items;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
    }


    public PickerStoryboardCommand(PickerStoryboardItem appendItem) {
        this.appendItem = appendItem;
    }


    public PickerStoryboardCommand(PickerStoryboardItem removeItem, int index) {
        this.removeItemIndex = index;
        this.removeItem = removeItem;
    }

    @Override
    public void undo() {

    }

    @Override
    public void redo() {

    }

    /**
     * removeItem itself is left out of the text; only its index is printed.
     */
    @Override
    public String toString() {
        return "UndoPickerStoryboard{" +
                "mMoveItems=" + moveItems +
                ", mAppendItem=" + appendItem +
                ", mRemoveItemIndex=" + removeItemIndex +
                ", mFromPosition=" + fromPosition +
                ", mToPosition=" + toPosition +
                '}';
    }
}
