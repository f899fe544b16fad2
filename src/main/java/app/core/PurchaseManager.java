package app.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

/**
 * The app's one door to Play Billing: it connects the billing client, keeps what the user owns,
 * answers the premium checks (a live subscription is premium), looks up prices and starts
 * purchases. Listeners hear back on the main thread.
 *
 * <p>Error codes handed to {@link PurchaseListener#onError(int)} are the ones the dialogs read:
 * 5 is silent, 6 means the product is owned already (carry on as bought), anything else shows the
 * billing-unavailable message.
 */
public final class PurchaseManager {

    private static final String TAG = "PurchaseManager";

    public static final int ERROR_BILLING_UNAVAILABLE = 3;
    /** Another purchase flow is running: the dialogs stay silent. */
    public static final int ERROR_BUSY = 5;
    public static final int ERROR_ALREADY_OWNED = 6;
    /** A restore found nothing to restore. */
    public static final int ERROR_NOT_OWNED = 8;

    /** Subscription products used when the remote config names none. */
    public static final String DEFAULT_YEARLY = "subscription_yearly";
    public static final String DEFAULT_MONTHLY = "subscription_monthly";
    public static final String DEFAULT_WATERMARK = "subscription_watermark";

    /** Subscription that also removes the watermark (the rewarded-ad dialog sells it). */
    public static String subscriptionWatermark = DEFAULT_WATERMARK;

    private static final PurchaseManager instance = new PurchaseManager();

    /** Products owned at the last query, by type. */
    private static final Set<String> ownedSubs = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> ownedInApp = Collections.synchronizedSet(new HashSet<>());
    private static volatile boolean trialUsed;

    private Context appContext;
    private BillingClient client;
    private boolean connecting;
    private boolean purchasing;
    private final List<Runnable> whenReady = new ArrayList<>();

    private PurchaseManager() {
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    // Premium checks: every one of them asks whether a subscription is live.

    public static boolean hasSubscription() {
        return !ownedSubs.isEmpty();
    }

    public static boolean isSubscribed() {
        return hasSubscription();
    }

    public static boolean hasAccess() {
        return hasSubscription();
    }

    public static boolean isSupported() {
        return hasSubscription();
    }

    public static boolean isNotPremium() {
        return !hasSubscription();
    }

    /** True once the user has held a subscription, so a free trial is no longer offered. */
    public static boolean isTrialUsed() {
        return trialUsed;
    }

    /** Purchases need an activity that is still on screen. */
    public static boolean checkPlayServices(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /** Refreshes what the user owns, with the context of the last connection when none is given. */
    public static void setUpgradeState(Activity activity, boolean notify) {
        Context context = activity != null ? activity : instance.appContext;
        if (context == null) {
            return;
        }
        instance.runWhenReady(context, () -> instance.refreshOwned(null));
    }

    /** Yearly plan first, then monthly, as the subscription dialogs read them. */
    public static ArrayList<SkuInfo> getSubscriptionSkuInfos() {
        ArrayList<SkuInfo> list = new ArrayList<>();
        list.add(new SkuInfo(remoteSku(RemoteConfigKey.IAP_SUBSCRIPTION_YEARLY, DEFAULT_YEARLY), 12));
        list.add(new SkuInfo(remoteSku(RemoteConfigKey.IAP_SUBSCRIPTION_MONTHLY, DEFAULT_MONTHLY), 1));
        return list;
    }

    public static ArrayList<SkuInfo> getDefaultSkuInfos() {
        ArrayList<SkuInfo> list = new ArrayList<>();
        list.add(new SkuInfo(DEFAULT_YEARLY, 12));
        list.add(new SkuInfo(DEFAULT_MONTHLY, 1));
        return list;
    }

    private static String remoteSku(RemoteConfigKey key, String fallback) {
        String sku = RemoteConfig.getString(key);
        return TextUtils.isEmpty(sku) ? fallback : sku;
    }

    public boolean isReady() {
        return client != null && client.isReady();
    }

    /** Connects to billing and reads what the user owns. */
    public void start(Context context, ConnectionListener listener) {
        runWhenReady(context, () -> refreshOwned(listener::onConnected));
    }

    /** Reads what the user owns again; the listener hears when it is known. */
    public void queryPurchases(Context context, QueryListener listener) {
        runWhenReady(context, () -> refreshOwned(listener::onQueried));
    }

    /** Restore: a live subscription completes, none is reported as an error. */
    public void queryAllPurchases(PurchaseListener listener) {
        if (appContext == null) {
            listener.onError(ERROR_BILLING_UNAVAILABLE);
            return;
        }
        runWhenReady(appContext, () -> refreshOwned(() -> {
            if (hasSubscription()) {
                listener.onPurchaseComplete();
            } else {
                listener.onError(ERROR_NOT_OWNED);
            }
        }));
    }

    /** Hands every purchase held, one-time products first, then subscriptions. */
    public void handleResult(ResultCallback callback) {
        if (appContext == null) {
            callback.onResult(new ArrayList<>(), new ArrayList<>());
            return;
        }
        runWhenReady(appContext, () -> client.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (r1, inApp) -> client.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                        (r2, subs) -> callback.onResult(orEmpty(inApp), orEmpty(subs)))));
    }

    /** Prices of the subscription plans; the infos are filled in place. */
    public void querySkuInfos(List<SkuInfo> infos, SubscriptionCallback callback) {
        Context context = appContext;
        if (context == null) {
            callback.onError(ERROR_BILLING_UNAVAILABLE);
            return;
        }
        List<String> skus = new ArrayList<>();
        for (SkuInfo info : infos) {
            skus.add(info.sku);
        }
        runWhenReady(context, () -> querySkuDetails(BillingClient.SkuType.SUBS, skus, (code, details) -> {
            if (code != BillingClient.BillingResponseCode.OK) {
                callback.onError(code);
                return;
            }
            for (SkuInfo info : infos) {
                SkuDetails d = details.get(info.sku);
                if (d != null) {
                    info.fill(d);
                }
            }
            callback.onSkuInfos(infos);
        }));
    }

    /** Prices of one-time products (web store packs), each marked active when owned already. */
    public void querySkuDetails(ArrayList<String> skuIds, SkuDetailsCallback callback) {
        Context context = appContext;
        if (context == null) {
            callback.onError(ERROR_BILLING_UNAVAILABLE);
            return;
        }
        runWhenReady(context, () -> querySkuDetails(BillingClient.SkuType.INAPP, skuIds, (code, details) -> {
            if (code != BillingClient.BillingResponseCode.OK) {
                callback.onError(code);
                return;
            }
            Map<String, OfferInfo> offers = new HashMap<>();
            for (SkuDetails d : details.values()) {
                offers.put(d.getSku(), new OfferInfo(d.getSku(), ownedInApp.contains(d.getSku()), d.getPrice()));
            }
            callback.onSuccess(offers);
        }));
    }

    /**
     * Buys sku (a subscription when subs is true). An owned product answers error 6 at once; a
     * flow already running answers 5.
     */
    public void startPurchase(Activity activity, PurchaseListener listener, String sku, boolean subs, int requestCode) {
        if ((subs ? ownedSubs : ownedInApp).contains(sku)) {
            listener.onError(ERROR_ALREADY_OWNED);
            return;
        }
        if (purchasing) {
            listener.onError(ERROR_BUSY);
            return;
        }
        purchasing = true;
        String type = subs ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        runWhenReady(activity, () -> querySkuDetails(type, Collections.singletonList(sku), (code, details) -> {
            SkuDetails d = details == null ? null : details.get(sku);
            if (d == null) {
                purchasing = false;
                listener.onError(ERROR_BILLING_UNAVAILABLE);
                return;
            }
            BillingResult result = client.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(d).build());
            purchasing = false;
            int response = result.getResponseCode();
            if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
                listener.onCancelled();
            } else if (response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                listener.onError(ERROR_ALREADY_OWNED);
            } else if (response != BillingClient.BillingResponseCode.OK) {
                listener.onError(ERROR_BILLING_UNAVAILABLE);
            } else {
                // The store has taken the order: read back what is owned now.
                refreshOwned(() -> {
                    if ((subs ? ownedSubs : ownedInApp).contains(sku)) {
                        listener.onPurchased(sku);
                        listener.onPurchaseComplete();
                    } else {
                        listener.onCancelled();
                    }
                });
            }
        }));
    }

    // Connection

    private void runWhenReady(Context context, Runnable task) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (isReady()) {
            task.run();
            return;
        }
        whenReady.add(task);
        if (connecting) {
            return;
        }
        connecting = true;
        if (client == null) {
            client = BillingClient.newBuilder(appContext).setListener((r, p) -> refreshOwned(null))
                    .enablePendingPurchases().build();
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                connecting = false;
                List<Runnable> tasks = new ArrayList<>(whenReady);
                whenReady.clear();
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "billing setup failed: " + result.getDebugMessage());
                    purchasing = false;
                    return;
                }
                for (Runnable t : tasks) {
                    t.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false;
            }
        });
    }

    /** Reads both purchase lists into the owned sets, then runs done (may be null). */
    private void refreshOwned(Runnable done) {
        client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (r1, subs) -> {
            if (r1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                replace(ownedSubs, subs);
                trialUsed |= !ownedSubs.isEmpty();
            }
            client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (r2, inApp) -> {
                if (r2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    replace(ownedInApp, inApp);
                }
                if (done != null) {
                    done.run();
                }
            });
        });
    }

    private static void replace(Set<String> owned, List<Purchase> purchases) {
        synchronized (owned) {
            owned.clear();
            for (Purchase p : orEmpty(purchases)) {
                owned.addAll(p.getSkus());
            }
        }
    }

    private void querySkuDetails(String type, List<String> skus, DetailsAnswer answer) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        client.querySkuDetailsAsync(params, (result, list) -> {
            Map<String, SkuDetails> bySku = new HashMap<>();
            for (SkuDetails d : orEmpty(list)) {
                bySku.put(d.getSku(), d);
            }
            answer.onAnswer(result.getResponseCode(), bySku);
        });
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    private interface DetailsAnswer {
        void onAnswer(int code, Map<String, SkuDetails> details);
    }

    // Models and callbacks

    /** A subscription plan: product id, months it runs, its price and free-trial days. */
    public static class SkuInfo {
        private static final Pattern PERIOD = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

        public String sku;
        public int month;
        public String price;
        /** Price in millionths of the currency unit, as text. */
        public String priceInMillions;
        public int freePeriod;

        public SkuInfo(String sku, int month) {
            this.sku = sku;
            this.month = month;
        }

        void fill(SkuDetails d) {
            price = d.getPrice();
            priceInMillions = Long.toString(d.getPriceAmountMicros());
            freePeriod = days(d.getFreeTrialPeriod());
        }

        /** Days in an ISO 8601 period: "P7D" is 7, "P1W" 7, "P1M" 30. */
        static int days(String period) {
            if (TextUtils.isEmpty(period)) {
                return 0;
            }
            Matcher m = PERIOD.matcher(period);
            if (!m.matches()) {
                return 0;
            }
            int[] unit = {365, 30, 7, 1};
            int days = 0;
            for (int i = 0; i < 4; i++) {
                if (m.group(i + 1) != null) {
                    days += Integer.parseInt(m.group(i + 1)) * unit[i];
                }
            }
            return days;
        }
    }

    /** A one-time product's price label, and whether the user owns it. */
    public static class OfferInfo {
        public final String id;
        public final boolean active;
        public final String label;

        public OfferInfo(String id, boolean active, String label) {
            this.id = id;
            this.active = active;
            this.label = label;
        }
    }

    public interface PurchaseListener {
        /** The product is bought (or restored). */
        default void onPurchaseComplete() {
        }

        /** Logs the product just bought. */
        default void onPurchased(String sku) {
            PurchaseEvents.logPurchaseEvent(this, sku);
        }

        default void onMessage(String message) {
            PurchaseEvents.logPurchaseEvent(this, message);
        }

        default void onCancelled() {
        }

        default void onError(int code) {
        }
    }

    public interface SubscriptionCallback {
        void onSkuInfos(List<SkuInfo> skuInfos);

        default void onSkuInfo(SkuInfo skuInfo) {
            SubscriptionNotifier.notifySkuInfo(this, skuInfo);
        }

        default void onBatch(List<SkuInfo> skuInfos, int delayMs) {
            SubscriptionNotifier.notifyBatchResult(this, skuInfos, delayMs);
        }

        default void onError(int errorCode) {
            SubscriptionNotifier.notifyError(this, errorCode);
        }
    }

    public interface SkuDetailsCallback {
        void onSuccess(Map<String, OfferInfo> offers);

        void onError(int error);
    }

    /** Both purchase lists: one-time products, then subscriptions. */
    public interface ResultCallback {
        void onResult(List inapp, List subs);
    }

    public interface ConnectionListener {
        default void onConnected() {
        }
    }

    public interface QueryListener {
        default void onQueried() {
        }
    }
}
