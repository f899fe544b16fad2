/*
 * Undo entry for rectangles in one of two forms: a single undo and redo rect with a changingHead
 * flag, or head and tail rects for both directions. useHeadTail records which constructor ran, and
 * the other form's fields stay null.
 */
package app.undo;

import android.graphics.RectF;

public class KenBurnsCommand implements Command {
    public RectF undoRect;
    public RectF redoRect;
    public boolean changingHead;

    public RectF undoHeadRect;
    public RectF undoTailRect;
    public RectF redoHeadRect;
    public RectF redoTailRect;
    public boolean useHeadTail;

    public KenBurnsCommand(RectF undoRect, RectF redoRect,boolean changingHead) {
        this.undoRect = undoRect;
        this.redoRect = redoRect;
        this.changingHead = changingHead;
        this.useHeadTail = false;
    }

    /**
     * Sets useHeadTail so toString prints the four head and tail rects, while undoRect, redoRect
     * and changingHead stay at null and false.
     */
    public KenBurnsCommand(RectF undoHeadRect,RectF undoTailRect, RectF redoHeadRect,RectF redoTailRect) {


        this.undoHeadRect = undoHeadRect;
        this.undoTailRect = undoTailRect;
        this.redoHeadRect = redoHeadRect;
        this.redoTailRect = redoTailRect;

        this.useHeadTail = true;
    }

    @Override
    public void undo() {

    }

    @Override
    public void redo() {

    }

    @Override
    public String toString() {
        if (useHeadTail) {
            return "UndoKenBurns{" +
                    "mUndoHeadRect=" + undoHeadRect +
                    ", mUndoTailRect=" + undoTailRect +
                    ", mRedoHeadRect=" + redoHeadRect +
                    ", mRedoTailRect=" + redoTailRect +
                    '}';
        } else {
            return "UndoKenBurns{" +
                    "mUndoRect=" + undoRect +
                    ", mRedoRect=" + redoRect +
                    ", mChangingHead=" + changingHead +
                    '}';
        }

    }
}
