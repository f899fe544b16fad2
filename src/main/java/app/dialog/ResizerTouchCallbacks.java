/*
 * Default empty bodies for the start and end of a resize touch, taking the ResizerView.Handle and
 * the touch as arguments.
 */
package app.dialog;

import com.en.creative.video.editing.widget.ResizerView;

public final class ResizerTouchCallbacks {

	public static void onResizeStart(ResizerView.Handle host, ResizerView.Touch source) {
		// no-ops
	}

	public static void onResizeEnd(ResizerView.Handle host, ResizerView.Touch source) {
		// no-ops
	}

}
