/*
 * Undo entry with three shapes, chosen by constructor and recorded in undoRedoType: 0 stores
 * pattern positions, 1 a normalized rectangle with progress values, and 2 a pair of RectF. Fields
 * a constructor does not set keep their defaults: -1 for positions, progress and scale, and the
 * unit rectangle 0,0,1,1 for both rects.
 */
package app.undo;

import android.graphics.RectF;

import app.timeline.RoiEffect;

public class InstaFillCommand implements Command {
    public int undoPatternPos = -1;
    public int redoPatternPos =-1;
    public int undoProgress = -1;
    public int redoProgress = -1;
    public RectF undoRect = new RectF(0f,0f,1f,1f);
    public RectF redoRect = new RectF(0f,0f,1f,1f);
    public float redoScale = -1f;

    public int undoRedoType = 0;


    public InstaFillCommand(int undoPos,int redoPos) {
        this.undoPatternPos = undoPos;
        this.redoPatternPos = redoPos;
        this.undoRedoType = 0;
    }

    public InstaFillCommand(RoiEffect.NormalizedRect undoRect, RoiEffect.NormalizedRect redoRect, int undoProgress,
                            int redoProgress) {
        this.undoRect = undoRect.toRectF();
        this.redoRect = redoRect.toRectF();
        this.undoProgress = undoProgress;
        this.redoProgress = redoProgress;
        this.undoRedoType = 1;
    }

    /**
     * Keeps the caller's RectF objects themselves, so later changes to them show in this entry.
     */
    public InstaFillCommand(RectF undoRect, RectF redoRect) {
        this.undoRect = undoRect;
        this.redoRect = redoRect;
        this.undoRedoType = 2;
    }

    /**
     * Shares type 1 with the rectangle constructor. Here redoRect keeps the unit default and
     * redoScale is set, while there redoScale stays -1.
     */
    public InstaFillCommand(RoiEffect.NormalizedRect undoRect, float redoScale, int undoProgress,
                            int redoProgress) {
        this.undoRect = undoRect.toRectF();
        this.redoScale = redoScale;
        this.undoProgress = undoProgress;
        this.redoProgress = redoProgress;
        this.undoRedoType = 1;
    }

    @Override
    public void undo() {

    }

    @Override
    public void redo() {

    }

    @Override
    public String toString() {
        return "UndoInstaFill{" +
                "mUndoPatternPos=" + undoPatternPos +
                ", mRedoPatternPos=" + redoPatternPos +
                ", mUndoProgress=" + undoProgress +
                ", mRedoProgress=" + redoProgress +
                ", mUndoRect=" + undoRect +
                ", mRedoRect=" + redoRect +
                ", mRedoScale=" + redoScale +
                ", undoRedoType=" + undoRedoType +
                '}';
    }

}
