package app.editor.main.dialog;

import com.android.billingclient.api.Purchase;
import com.en.creative.video.editing.widget.IAPDetailDialog;

import java.util.Comparator;

/**
 * Orders purchases of the IAP detail list by purchase time, oldest first.
 */
public final class DateAscComparator implements Comparator<Purchase> {
    public final IAPDetailDialog dialog;

    public DateAscComparator(IAPDetailDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int compare(Purchase first, Purchase second) {
        return Long.compare(first.getPurchaseTime(), second.getPurchaseTime());
    }
}
