/*
 * Default bodies for InAppPurchaseDialog.PurchaseCallback that take the callback as first
 * argument. Only handleResult acts: result code 2 calls onComplete on the callback, and onError
 * and onStates route there. The other handlers, called directly or through their aliases, do
 * nothing.
 */
package app.dialog;

import com.en.creative.video.editing.widget.InAppPurchaseDialog;

public final class InAppPurchaseCallbacks {

	public static void onStart(InAppPurchaseDialog.PurchaseCallback host) {
		// no-ops
	}

	public static void handleResult(InAppPurchaseDialog.PurchaseCallback host, int resultCode) {
		// Any other code is ignored.
		if (resultCode == 2) {
			host.onComplete();
		}
	}

	public static void onFail(InAppPurchaseDialog.PurchaseCallback host) {
		// no-ops
	}

	public static void onCancel(InAppPurchaseDialog.PurchaseCallback host) {
		// no-ops
	}

	public static void onRestore(InAppPurchaseDialog.PurchaseCallback host) {
		// no-ops
	}

	/*
	 * The same default bodies under the names the callbacks call them by.
	 */
	public static void onOpened(InAppPurchaseDialog.PurchaseCallback host) {
		onStart(host);
	}

	public static void onError(InAppPurchaseDialog.PurchaseCallback host, int resultCode) {
		handleResult(host, resultCode);
	}

	public static void onStates(InAppPurchaseDialog.PurchaseCallback host, int resultCode) {
		handleResult(host, resultCode);
	}

	public static void onRetry(InAppPurchaseDialog.PurchaseCallback host) {
		onFail(host);
	}

	public static void onDismiss(InAppPurchaseDialog.PurchaseCallback host) {
		onCancel(host);
	}

	public static void onClosed(InAppPurchaseDialog.PurchaseCallback host) {
		onCancel(host);
	}

	public static void onOther(InAppPurchaseDialog.PurchaseCallback host) {
		onCancel(host);
	}

	public static void onRestoreStart(InAppPurchaseDialog.PurchaseCallback host) {
		onRestore(host);
	}
}
