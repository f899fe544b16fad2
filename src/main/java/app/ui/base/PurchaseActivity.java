/*
 * Base activity that ties purchase dialogs to subscription-state checks run by the SydeVelManager
 * singleton. The constructor builds an AccountHost that supplies request fields, the status URL
 * and the hold-check interval, and turns hold, pause and thanks events into dialogs on this
 * activity. The host is registered in onCreate and again in onResume. onResume then calls
 * checkSubscription, which asks PurchaseManager whether a subscription exists, or starts
 * PurchaseManager if it is not ready. requestPurchase stores a callback, and the hold and pause
 * dialogs fire it once when they are dismissed. The purchase, premium and rewarded-ad popups are
 * fragment dialogs found by fixed tags, so a new one replaces any one already showing.
 */
package app.ui.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;
import com.en.creative.video.editing.widget.InAppPurchasePremiumDialog;
import com.en.creative.video.editing.widget.RewardedAdPopUpDialog;

import app.sydevel.SydeVelManager;
import app.sydevel.AccountHost;
import app.analytics2.Analytics;
import app.core.PurchaseManager;
import app.dialog.AlertDialogs;
import app.download.ApiManager;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

import java.util.Calendar;

import okhttp3.FormBody;

public abstract class PurchaseActivity extends BaseActivity {
    /**
     * Built once per instance. Because SydeVelManager is a shared singleton, its callbacks reach
     * whichever activity registered its host most recently.
     */
    public AccountHost billingListener;
    public InAppPurchaseDialog purchaseDialog;
    /**
     * Set by requestPurchase. It is consumed by the hold or pause dialog's dismiss listener, which
     * calls onRetry and then clears it.
     */
    public InAppPurchaseDialog.PurchaseCallback pendingCallback;
    public RewardedAdPopUpDialog rewardedAdDialog;

    public PurchaseActivity() {
        super();
        // Handed to SydeVelManager in onCreate and onResume. Its callbacks reach whichever
        // activity set it last.
        this.billingListener = new AccountHost() {
            @Override
            public FormBody.Builder decorateRequest(final FormBody.Builder a) {
                // Adds four fixed form fields to the builder it is given and returns that same
                // builder, so the caller can keep chaining.
                return a.add("product", "Creative Video Editing Mobile for Android").add("version", "1.0").add("versiontype", "Deluxe").add("platform", "Android");
            }

            @Override
            public String getIssuer() {
                return "acd";
            }

            @Override
            public String getPackageName() {
                return "com.en.creative.video.editing";
            }

            @Override
            public String getServerUrl() {
                return ApiManager.getGoogleSubscriptionStatusUrl();
            }

            @Override
            public long getHoldCheckInterval(final long minInterval) {
                // Converts the remote-config day count to milliseconds and never goes below the
                // manager's minimum. For example, 3 days gives 259200000 ms; a config of 0 returns
                // minInterval.
                return Math.max(RemoteConfig.getLong(RemoteConfigKey.IAP_ACCOUNT_HOLD_CHECK_DAY) * 86400000L, minInterval);
            }

            @Override
            public void onError(final Throwable t) {
                Analytics.logException(t);
            }

            @Override
            public void onHold() {
                // No dialog is shown once the activity is finishing or destroyed. The same guard
                // is used in onPaused and showThanks.
                if (PurchaseActivity.this.isFinishingOrDestroyed()) {
                    return;
                }
                // The positive button opens the store subscriptions page. The dismiss listener
                // runs however the dialog closes, including after the positive button, so the
                // pending callback fires in every case.
                new AlertDialogs.MessageDialogBuilder(PurchaseActivity.this, this.getSydeVelMessage()).setTitle(PurchaseActivity.this.getString(R.string.payment_fail_title)).setPositiveTextWithSize(PurchaseActivity.this.getString(R.string.payment_detail_button), App.getAppResources().getDimension(R.dimen.t10dp)).setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        PurchaseActivity.this.openSubscriptionSettings();
                    }
                }).setNegativeTextWithSize(PurchaseActivity.this.getString(R.string.cancel), App.getAppResources().getDimension(R.dimen.t10dp)).setDismissListener(dialogInterface -> PurchaseActivity.this.clearPendingOnRetry(dialogInterface)).showOnUiThread();
            }

            @Override
            public void onPaused() {
                if (PurchaseActivity.this.isFinishingOrDestroyed()) {
                    return;
                }
                // The message is the pause description, a blank line, then the tips text.
                final StringBuilder sb = new StringBuilder();
                sb.append(PurchaseActivity.this.getString(R.string.pause_subscription_description));
                sb.append("\n\n");
                sb.append(PurchaseActivity.this.getString(R.string.pause_subscription_tips_message));
                new AlertDialogs.MessageDialogBuilder(PurchaseActivity.this, sb.toString()).setTitle(PurchaseActivity.this.getString(R.string.pause_subscription_dialog_title)).setPositiveText(PurchaseActivity.this.getString(R.string.pause_subscription_resume_button_text).trim()).setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        PurchaseActivity.this.openSubscriptionSettingsFromDialog();
                    }
                }).setNegativeText(PurchaseActivity.this.getString(R.string.cancel)).setDismissListener(dialogInterface -> PurchaseActivity.this.clearPendingOnCancel(dialogInterface)).showOnUiThread();
            }

            @Override
            public void showThanks() {
                if (PurchaseActivity.this.isFinishingOrDestroyed()) {
                    return;
                }
                new AlertDialogs.MessageDialogBuilder(PurchaseActivity.this, PurchaseActivity.this.getString(R.string.payment_success_message)).setTitle(PurchaseActivity.this.getString(R.string.payment_success_title)).setPositiveText(PurchaseActivity.this.getString(R.string.ok)).showOnUiThread();
            }

            public final String getSydeVelMessage() {
                final String message = PurchaseActivity.this.getString(R.string.payment_fail_message_account_hold);
                // Whole days left until the account hold ends, at least one
                final int days = Math.round((SydeVelManager.INSTANCE.getHoldEndTime() - Calendar.getInstance().getTimeInMillis()) * 1.0F / 8.64E07F);
                return String.format(message, Integer.valueOf(days <= 0 ? 1 : days));
            }
        };
    }

    /**
     * Records the check time with the manager first. It then fires onRetry at most once, because
     * the callback is cleared right after, so a second dismissal does nothing.
     */
    private void clearPendingOnCancel(final DialogInterface dialogInterface) {
        SydeVelManager.INSTANCE.markLastCheck();
        if (this.pendingCallback != null) {
            this.pendingCallback.onRetry();
            this.pendingCallback = null;
        }
    }

    /**
     * Same steps as clearPendingOnCancel, used as the hold dialog's dismiss listener.
     */
    private void clearPendingOnRetry(final DialogInterface dialogInterface) {
        SydeVelManager.INSTANCE.markLastCheck();
        if (this.pendingCallback != null) {
            this.pendingCallback.onRetry();
            this.pendingCallback = null;
        }
    }

    private void openSubscriptionSettings() {
        // A VIEW intent on the store URL, so the store app or a browser handles it.
        this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/account/subscriptions")));
    }

    private void openSubscriptionSettingsFromDialog() {
        this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/account/subscriptions")));
    }

    public void showPremiumDialog() {
        new InAppPurchasePremiumDialog().show(this.getSupportFragmentManager(), "InAppPurchasePremiumDialog");
    }

    /**
     * Dismisses any dialog already under the tag so at most one purchase dialog is shown. The
     * callback goes to the new dialog and is also kept in purchaseDialog until onDestroy.
     */
    public void showPurchaseDialog(final int rewardFeature, final InAppPurchaseDialog.PurchaseCallback pendingCallback) {
        final DialogFragment dialogFragment = (DialogFragment) this.getSupportFragmentManager().findFragmentByTag("InAppPurchaseDialog");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        (this.purchaseDialog = new InAppPurchaseDialog()).setPurchaseCallback(pendingCallback);
        this.purchaseDialog.show(this.getSupportFragmentManager(), "InAppPurchaseDialog");
    }

    public void showRewardedAd(final InAppPurchaseDialog.PurchaseCallback purchaseCallback, final RewardedAdPopUpDialog.WatchAdListener watchAdListener, final long maxReward, final int currentReward, final int rewardFeature) {
        // Only reorders the arguments. Subclasses override this entry point to prepare ads before
        // the popup appears.
        this.showRewardedAdPopUp(watchAdListener, purchaseCallback, maxReward, currentReward, rewardFeature);
    }

    public void showRewardedAdPopUp(final RewardedAdPopUpDialog.WatchAdListener watchAdListener, final InAppPurchaseDialog.PurchaseCallback purchaseCallback, final long maxReward, final int currentReward, final int rewardFeature) {
        // Same replace-by-tag pattern as showPurchaseDialog. All configuration is set before
        // show().
        final DialogFragment dialogFragment = (DialogFragment) this.getSupportFragmentManager().findFragmentByTag("RewardedAdPopUpDialog");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        (this.rewardedAdDialog = new RewardedAdPopUpDialog()).setWatchAdListener(watchAdListener);
        this.rewardedAdDialog.setPurchaseListener(purchaseCallback);
        this.rewardedAdDialog.setMaxReward(maxReward);
        this.rewardedAdDialog.setCurrentReward(currentReward);
        this.rewardedAdDialog.setRewardFeature(rewardFeature);
        this.rewardedAdDialog.show(this.getSupportFragmentManager(), "RewardedAdPopUpDialog");
    }

    /**
     * Checks run in order: remote-config flag, then network. Only if both pass is PurchaseManager
     * started, with a listener that overrides nothing.
     */
    public void checkSydeVelEnabled() {
        if (!RemoteConfig.getBoolean(RemoteConfigKey.IAP_ACCOUNT_HOLD_ENABLE)) {
            this.logVerbose("Account hold disable.");
            return;
        }
        this.logVerbose("Account hold enable.");
        if (!ApiManager.isNetworkConnected()) {
            this.logVerbose("Network not connected");
            return;
        }
        PurchaseManager.getInstance().start(this, new PurchaseManager.ConnectionListener() {
        });
    }

    /**
     * Does nothing offline. When PurchaseManager is ready, an active subscription leads to
     * checkThanks and no subscription leads to a hold check. Otherwise it tries to start
     * PurchaseManager, and the next resume checks again.
     */
    public void checkSubscription() {
        if (!ApiManager.isNetworkConnected()) {
            return;
        }
        if (PurchaseManager.getInstance().isReady()) {
            final boolean hasSubscription = PurchaseManager.hasSubscription();
            this.logVerboseFormatted("sub = %s", hasSubscription);
            if (hasSubscription) {
                SydeVelManager.INSTANCE.checkThanks();
                return;
            }
            SydeVelManager.INSTANCE.checkSydeVel(null);
        } else {
            this.checkSydeVelEnabled();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Registers after super.onCreate so the singleton's callbacks can reach this activity as
        // soon as it exists.
        SydeVelManager.INSTANCE.setHost(this.billingListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the dialog references. The next show call always creates fresh instances.
        this.purchaseDialog = null;
        this.rewardedAdDialog = null;
    }

    public void onPurchaseHook() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again on every resume so that, after another activity took over the singleton,
        // callbacks come back to the one in front.
        SydeVelManager.INSTANCE.setHost(this.billingListener);
        // Runs after registration, so any hold, pause or thanks dialog this check triggers is
        // raised on this activity.
        this.checkSubscription();
    }

    public void requestPurchase(final int rewardFeature, final InAppPurchaseDialog.PurchaseCallback pendingCallback) {
        // Stored before branching so either path can consume it later. pendingCallback must not be
        // null, because the hold branch calls it directly.
        this.pendingCallback = pendingCallback;
        if (!SydeVelManager.INSTANCE.updateHoldState()) {
            this.showPurchaseDialog(rewardFeature, pendingCallback);
        } else {
            // While updateHoldState reports true, no purchase dialog is shown and the caller is
            // told a restore is starting.
            pendingCallback.onRestoreStart();
        }
    }

    /** The store's subscription page, where a subscriber manages the plan. */
    public void showSubscriptionPage() {
        openSubscriptionSettings();
    }
}
