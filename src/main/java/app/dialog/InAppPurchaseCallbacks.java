package app.dialog;

import com.en.creative.video.editing.widget.InAppPurchaseDialog;

public final class InAppPurchaseCallbacks {

	public static void onStart(InAppPurchaseDialog.PurchaseCallback host) {
		// no-ops
	}

	/**
	 * Default handling: only result code 2 calls onComplete on the host. Every other code is
	 * ignored without effect.
	 */
	public static void handleResult(InAppPurchaseDialog.PurchaseCallback host, int resultCode) {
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

}
