/*
 * Compares purchases by purchase time.
 */
package app.editor.main.dialog;

import com.android.billingclient.api.Purchase;
import com.en.creative.video.editing.widget.IAPDetailDialog;

import java.util.Comparator;

/**
 * Orders the subscriptions of the IAP detail list newest first.
 */
public final class SubsPurchaseComparator implements Comparator<Purchase> {
    public final IAPDetailDialog dialog;

    public SubsPurchaseComparator(IAPDetailDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int compare(Purchase first, Purchase second) {
        // The arguments are swapped, so purchase times 200 and 100 sort 200 first.
        return Long.compare(second.getPurchaseTime(), first.getPurchaseTime());
    }
}
