package app.dialog;

import com.en.creative.video.editing.widget.TrimView;

/**
 * Default bodies of {@link TrimView.OnValueChangeListener} methods that a listener overrides only
 * to hand on: a listener that has no use for the drag state does nothing on it.
 */
public final class TrimCallbacks {

    private TrimCallbacks() {
    }

    /** Dragging began or ended on a handle: nothing to do by default. */
    public static void onStateChanged(TrimView.OnValueChangeListener listener, boolean dragging, int side) {
    }
}
