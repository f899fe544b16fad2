/*
 * Comparator that keeps a reference to an IAPDetailDialog and ranks every pair of objects as
 * equal.
 */
package app.dialog;

import com.en.creative.video.editing.widget.IAPDetailDialog;

import java.util.Comparator;

public final class IapDetailComparator implements Comparator {
    public final IAPDetailDialog activityDialog;

    public IapDetailComparator(IAPDetailDialog dialog) {
        this.activityDialog = dialog;
    }

    @Override
    public final int compare(Object first, Object second) {
        IAPDetailDialog dialog = this.activityDialog;
        return 0;
    }
}
