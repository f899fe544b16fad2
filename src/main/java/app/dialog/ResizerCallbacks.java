/*
 * Default empty body for ResizerView.Target's onResize, taking the target as first argument.
 */
package app.dialog;

import com.en.creative.video.editing.widget.ResizerView;

public final class ResizerCallbacks {

	public static void onResize(ResizerView.Target host, float offi, float offj, float den) {
		// no-ops
	}

}
