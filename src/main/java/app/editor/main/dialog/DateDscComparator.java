package app.editor.main.dialog;

import com.android.billingclient.api.Purchase;
import com.en.creative.video.editing.widget.IAPDetailDialog;

import java.util.Comparator;

/**
 * Orders purchases of the IAP detail list by purchase time, newest first.
 */
public final class DateDscComparator implements Comparator<Purchase> {
    public final IAPDetailDialog dialog;

    public DateDscComparator(IAPDetailDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int compare(Purchase first, Purchase second) {
        return Long.compare(second.getPurchaseTime(), first.getPurchaseTime());
    }
}
