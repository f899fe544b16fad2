/*
 * Default, empty handlers for BaseDialogFragment.ResultListener that take the listener as first
 * argument. notifyResult forwards to onDialogDismissed and notifyResultDetailed to onDialogResult,
 * so all four calls end without doing anything.
 */
package app.dialog;

import android.os.Bundle;

public final class DialogResultCallbacks {

	public static void onDialogDismissed(BaseDialogFragment.ResultListener host, int reqCode, int resultCode,
	                                     Bundle args) {
		// no-ops
	}

	public static void onDialogResult(BaseDialogFragment.ResultListener host, int reasonCode, int reqCode,
	                                  int resultCode, Bundle args) {
		// no-ops
	}

	/*
	 * The same default handlers under the names the listeners call them by.
	 */
	public static void notifyResult(BaseDialogFragment.ResultListener host, int reqCode, int resultCode, Bundle args) {
		onDialogDismissed(host, reqCode, resultCode, args);
	}

	public static void notifyResultDetailed(BaseDialogFragment.ResultListener host, int reasonCode, int reqCode,
	                                        int resultCode, Bundle args) {
		onDialogResult(host, reasonCode, reqCode, resultCode, args);
	}
}
