package app.editor.main.dialog;

import com.android.billingclient.api.Purchase;
import com.en.creative.video.editing.widget.IAPDetailDialog;

import java.util.Comparator;

/**
 * Orders purchases of the IAP detail list by their first product id, A to Z.
 */
public final class SkuAscComparator implements Comparator<Purchase> {
    public final IAPDetailDialog dialog;

    public SkuAscComparator(IAPDetailDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int compare(Purchase first, Purchase second) {
        return first.getSkus().get(0).compareTo(second.getSkus().get(0));
    }
}
