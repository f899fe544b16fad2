/*
 * Comparator holding an IAPDetailDialog that reports every pair as equal, so a stable sort such as
 * List.sort leaves the order unchanged.
 */
package app.dialog;

import com.en.creative.video.editing.widget.IAPDetailDialog;

import java.util.Comparator;

public final class IapDetailSecondComparator implements Comparator {

	public final IAPDetailDialog dialog;

	public IapDetailSecondComparator(IAPDetailDialog dialog) {
		this.dialog = dialog;

	}

	@Override
	public final int compare(Object obj, Object obj2) {
		IAPDetailDialog dialog = this.dialog;
		return 0;
	}
}
