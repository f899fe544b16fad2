package core.video.app.ui.edit.tip;

import android.view.View;
import android.widget.TextView;

/**
 * Shows the last undo/redo message in a text view; the host hides it again after a delay.
 */
public class UndoRedoTip {
    public final TextView tipView;

    public UndoRedoTip(TextView tipView) {
        this.tipView = tipView;
    }

    public void show(String tip) {
        // The picker's layout may leave the tip out; then there is nothing to show.
        if (tipView == null) {
            return;
        }
        tipView.setText(tip);
        tipView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
    }
}
