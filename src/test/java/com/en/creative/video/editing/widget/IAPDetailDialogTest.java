/*
 * Fills the stub billing client's static purchase list with two one-time purchases, runs the
 * purchase query and waits for it, then opens the purchase detail dialog and reads its list. The
 * query has to finish before the dialog is shown, and both steps are waited on by polling, because
 * results arrive asynchronously.
 */
package com.en.creative.video.editing.widget;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.PurchaseManager;
import app.download.LocalServerProcess;

/**
 * Purchases: the purchase detail dialog lists the one-time purchases the store reports
 * (set here by the test), newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPDetailDialogTest {

    @After
    public void forgetPurchases() {
        // OWNED_INAPP is static; clearing it after each test keeps purchases from leaking into
        // later tests in the same JVM.
        BillingClient.OWNED_INAPP.clear();
    }

    @Test
    public void listsTheStoresPurchases() throws InterruptedException {
        // Purchase times 1000 and 2000: pack.b is the newer, so newest-first puts it at index 0.
        BillingClient.OWNED_INAPP.add(new Purchase(Collections.singletonList("pack.a"), 1000L, "t1", false));
        BillingClient.OWNED_INAPP.add(new Purchase(Collections.singletonList("pack.b"), 2000L, "t2", false));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The billing connection the launcher opens at start.
        boolean[] queried = {false};
        // The flag is a one-element array because the anonymous listener can only capture
        // effectively final locals, yet must still change the value.
        PurchaseManager.getInstance().queryPurchases(activity, new PurchaseManager.QueryListener() {
            @Override
            public void onQueried() {
                queried[0] = true;
            }
        });
        LocalServerProcess.await(() -> queried[0]);
        IAPDetailDialog dialog = new IAPDetailDialog();
        dialog.show(activity.getSupportFragmentManager(), "IAPDetailDialog");

        // The adapter is filled asynchronously, so the poll waits both for inAppList to exist and
        // for it to hold both purchases.
        LocalServerProcess.await(() -> dialog.inAppList != null && dialog.inAppList.adapter.getItemCount() == 2);
        List<String> skus = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            skus.add(dialog.inAppList.adapter.getItem(i).getSkus().get(0));
        }
        assertEquals(List.of("pack.b", "pack.a"), skus);
    }
}
