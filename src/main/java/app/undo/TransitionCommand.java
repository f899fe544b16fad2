/*
 * Undo entry for a clip transition that keeps a ClipEffect and a PlaybackCallbacks for each
 * direction. redo or undo logs the entry, then calls applyTrack with the matching pair and an undo
 * flag. toString reads each effect's name and duration for the logs.
 */
package app.undo;

import android.util.Log;

import app.editor.actioneffect.PlaybackCallbacks;
import app.timeline.ClipEffect;
import app.effect2.Effect;

public class TransitionCommand implements Command {

    public static final String TAG = "k";
    public final ClipEffect redoTrx;
    public final ClipEffect undoTrx;

    public final PlaybackCallbacks redoWorker;
    public final PlaybackCallbacks undoWorker;

    /**
     * Takes the redo values before the undo ones, the reverse of TrimEditCommand. Effects are
     * stored as copy() results, with null staying null, while the workers are kept as passed.
     */
    public TransitionCommand(ClipEffect redoTrx, ClipEffect undoTrx, PlaybackCallbacks redoWorker, PlaybackCallbacks undoWorker) {
        this.redoTrx = redoTrx != null ? redoTrx.copy() : null;;
        this.undoTrx = undoTrx != null ? undoTrx.copy() : null;;

        this.redoWorker = redoWorker;
        this.undoWorker = undoWorker;
    }

    public PlaybackCallbacks getRedoWorker() {
        return redoWorker;
    }

    public PlaybackCallbacks getUndoWorker() {
        return undoWorker;
    }

    @Override
    public void redo() {
        Log.e(TAG, "redo: " + toString());
        applyTrack(redoTrx, getRedoWorker(), false);
    }

    @Override
    public void undo() {
        Log.e(TAG, "undo: " + toString());
        applyTrack(undoTrx, getUndoWorker(), true);
    }

    public void applyTrack(ClipEffect trx, PlaybackCallbacks workerCallback, boolean isUndoAction) {
        throw null;
    }

    @Override
    public String toString() {
        // A missing transition or effect prints as the text null, and a missing transition's
        // duration prints as -1.
        String undoTrxName = "null";
        if (undoTrx != null) {
            Effect undoEffect = undoTrx.effect;
            if (undoEffect != null) {
                undoTrxName = undoEffect.getName();
            }
        }

        String redoTrxName = "null";
        if (redoTrx != null) {
            Effect redoEffect = redoTrx.effect;
            if (redoEffect != null) {
                redoTrxName = redoEffect.getName();
            }
        }

        return "UndoTransition{" +
                "mRedoTrx=" + redoTrxName +
                ", mRedoTrxDuration=" + (redoTrx != null ? redoTrx.getDurationUs() : -1) +
                ", mUndoTrxDuration=" + (undoTrx != null ? undoTrx.getDurationUs(): -1) +
                ", mUndoTrx=" + undoTrxName +
                ", mRedoWorker=" + redoWorker +
                ", mUndoWorker=" + undoWorker +
                '}';
    }
}
