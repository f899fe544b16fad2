/*
 * Tests PurchaseManager against BillingClient, whose static OWNED_SUBS list is what the store
 * reports as owned. The refresh helper queries purchases and idles the main looper until the query
 * listener fires. The buy helper starts a purchase, waits for an error or a completion, expects no
 * completion and returns the error codes. Because OWNED_SUBS is static, forgetPurchases empties it
 * and queries again after each test, so one test's premium state does not reach the next.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

import app.download.LocalServerProcess;

/**
 * Purchases: with the store answering as for a user who bought nothing, every premium
 * check says no and a purchase ends in the billing-unavailable error (3); only a subscription the
 * store reports (set here by the test) makes the user premium, and buying it again answers
 * "already owned" (6).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    /**
     * Built and set up once per test instance, and every query and purchase goes through it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void forgetPurchases() throws InterruptedException {
        BillingClient.OWNED_SUBS.clear();
        // Clearing the list only changes what the store will report; the fresh query carries that
        // into PurchaseManager's state.
        refresh();
    }

    private void refresh() throws InterruptedException {
        // A one-element array, so the anonymous listener can set a flag that await polls.
        boolean[] done = {false};
        PurchaseManager.getInstance().queryPurchases(activity, new PurchaseManager.QueryListener() {
            @Override
            public void onQueried() {
                done[0] = true;
            }
        });
        LocalServerProcess.await(() -> done[0]);
    }

    private List<Integer> buy(String sku) throws InterruptedException {
        List<Integer> errors = new ArrayList<>();
        boolean[] bought = {false};
        PurchaseManager.getInstance().startPurchase(activity, new PurchaseManager.PurchaseListener() {
            @Override
            public void onError(int code) {
                errors.add(code);
            }

            @Override
            public void onPurchaseComplete() {
                bought[0] = true;
            }
        }, sku, true, 10001);
        LocalServerProcess.await(() -> !errors.isEmpty() || bought[0]);
        // Neither test expects a purchase to complete; both end in an error code.
        assertFalse(bought[0]);
        return errors;
    }

    @Test
    public void unpaidUserStaysUnpaid() throws InterruptedException {
        refresh();
        assertFalse(PurchaseManager.hasAccess());
        assertTrue(PurchaseManager.isNotPremium());
        // Index 0 of the subscription list is taken as the yearly plan and index 1 as the monthly
        // one, so both tests rely on that order.
        String yearly = PurchaseManager.getSubscriptionSkuInfos().get(0).sku;
        assertEquals(Collections.singletonList(PurchaseManager.ERROR_BILLING_UNAVAILABLE), buy(yearly));
        assertFalse(PurchaseManager.hasSubscription());
    }

    @Test
    public void subscriptionTheStoreReportsIsPremium() throws InterruptedException {
        String monthly = PurchaseManager.getSubscriptionSkuInfos().get(1).sku;
        // Added before refresh, so the query sees the monthly subscription as owned.
        BillingClient.OWNED_SUBS.add(new Purchase(Collections.singletonList(monthly), 1L, "token", true));
        refresh();
        assertTrue(PurchaseManager.hasAccess());
        // A reported subscription also counts as the trial being used.
        assertTrue(PurchaseManager.isTrialUsed());
        assertEquals(Collections.singletonList(PurchaseManager.ERROR_ALREADY_OWNED), buy(monthly));
    }
}
