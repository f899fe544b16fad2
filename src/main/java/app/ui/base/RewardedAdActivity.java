/*
 * Adds rewarded video ads to PurchaseActivity. It keeps one RewardedVideoAd per activity and
 * tracks reward state in rewardPending plus a bit set, rewardFlags, both of which survive
 * instance-state saves. The purchase entry points load an ad first when isAdsEnabled() is true, so
 * one may be ready when startRewardedAd is called. The ad listener records a reward and reports it
 * through onRewardEarned when the ad closes. It also finishes or fails any load the user is
 * waiting on behind loadingDialog. Per-feature daily counts for features 1 and 2 are kept in
 * RewardAdsSettings, using key and limit tables filled in the static block.
 */
package app.ui.base;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;
import com.en.creative.video.editing.widget.RewardedAdPopUpDialog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import lib.common.util.DeviceInfo;
import app.audio.recorder.Toaster;
import app.dialog.AlertDialogs;
import app.dialog.WaitingDialog;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.settings.RewardAdsSettings;

import java.util.HashMap;
import java.util.Map;

public abstract class RewardedAdActivity extends PurchaseActivity {
    /**
     * Bundle key for the inverted pending-reward flag. It must match between onSaveInstanceState
     * and onRestoreInstanceState.
     */
    private static final String PROPERTY_DELAY = "com.en.creative.video.editing.lk";
    private static final String PROPERTY_REWARDS = "com.en.creative.video.editing.fd";
    /**
     * Static, so the ads SDK is initialized at most once per process, not once per activity.
     */
    public static boolean adsInitialized;
    /**
     * The three maps are static and shared by all instances. Each is filled only for feature ids 1
     * and 2, so other ids have no entries.
     */
    public static Map<Integer, String> rewardKeys = new HashMap<>();
    public static Map<Integer, String> countKeys = new HashMap<>();
    public static Map<Integer, RemoteConfig.ConfigKey> maxPerDayConfig = new HashMap<>();
    public RewardedVideoAd rewardedVideoAd = null;
    public WaitingDialog loadingDialog = null;
    public boolean adLoading = false;
    /**
     * Set by onRewarded and read when the ad closes. While it is true, loadAd does not request
     * another ad.
     */
    public boolean rewardPending = false;
    /**
     * Bit set of features, changed through setRewardFlag and clearRewardFlag.
     */
    public int rewardFlags = 0;
    public RewardAdsSettings prefs = new RewardAdsSettings();

    static {
        rewardKeys.put(1, RewardAdsSettings.getWatermarkCycleTimeKey());
        countKeys.put(1, RewardAdsSettings.getWatermarkCountKey());
        maxPerDayConfig.put(1, RemoteConfigKey.REWARD_AD_REMOVE_WATERMARK_MAX_COUNT_PER_DAY);
        rewardKeys.put(2, RewardAdsSettings.getHighResCycleTimeKey());
        countKeys.put(2, RewardAdsSettings.getHighResCountKey());
        maxPerDayConfig.put(2, RemoteConfigKey.REWARD_AD_PRODUCE_HIGH_RESOLUTION_MAX_COUNT_PER_DAY);
    }

    private void cancelLoadingDialog() {
        Dialog dialog;
        // The field is cleared before cancel(), so the cancel listener's identity check no longer
        // matches and cannot clear a newer dialog.
        if (this.loadingDialog != null && !isFinishingOrDestroyed()) {
            dialog = this.loadingDialog;
            this.loadingDialog = null;
            dialog.cancel();
        }
    }

    public final void clearRewardFlag(int flag) {
        // flag ^ -1 is the bitwise complement, so only the given bits are cleared. For example,
        // flags 3 with flag 1 gives 2.
        this.rewardFlags = (flag ^ (-1)) & this.rewardFlags;
    }

    public final RewardedVideoAdListener createRewardListener() {
        return new RewardedVideoAdListener() {
            public final void dismissRewardDialog() {
                // Uses the tag shared with showRewardedAdPopUp, so closing the ad also closes the
                // popup that offered it.
                if (RewardedAdActivity.this.getSupportFragmentManager() == null) {
                    return;
                }
                DialogFragment dialogFragment = (DialogFragment) RewardedAdActivity.this.getSupportFragmentManager().findFragmentByTag("RewardedAdPopUpDialog");
                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                App.logVerbose(RewardedAdActivity.this.getLogTag(), "onRewarded");
                RewardedAdActivity.this.rewardPending = true;
            }

            @Override
            public void onRewardedVideoAdClosed() {
                App.logVerbose(RewardedAdActivity.this.getLogTag(), "onRewardedVideoAdClosed");
                // The reward is reported on close rather than in onRewarded, so onRewardEarned
                // runs after the ad is gone.
                if (RewardedAdActivity.this.hasPendingReward()) {
                    RewardedAdActivity.this.onRewardEarned();
                }
                dismissRewardDialog();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                App.logVerbose(RewardedAdActivity.this.getLogTag(), "onRewardedVideoAdFailedToLoad: " + errorCode);
                RewardedAdActivity.this.adLoading = false;
                // The error dialog appears only if the user was waiting on the loading dialog. A
                // failed background preload passes silently.
                if (RewardedAdActivity.this.loadingDialog != null) {
                    RewardedAdActivity.this.cancelLoadingDialog();
                    AlertDialogs.showMessageDialog(RewardedAdActivity.this, RewardedAdActivity.this.getString(R.string.network_more_error));
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                App.logVerbose(RewardedAdActivity.this.getLogTag(), "onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                App.logVerbose(RewardedAdActivity.this.getLogTag(), "onRewardedVideoAdLoaded");
                RewardedAdActivity.this.adLoading = false;
                // The ad is shown right away only when the user is waiting. A background preload
                // just stays loaded until startRewardedAd shows it.
                if (RewardedAdActivity.this.loadingDialog != null) {
                    RewardedAdActivity.this.cancelLoadingDialog();
                    RewardedAdActivity.this.rewardedVideoAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                App.logVerbose(RewardedAdActivity.this.getLogTag(), "onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoCompleted() {
            }

            @Override
            public void onRewardedVideoStarted() {
                App.logVerbose(RewardedAdActivity.this.getLogTag(), "onRewardedVideoStarted");
            }
        };
    }

    public final boolean hasFlag(int flag) {
        int flags = this.rewardFlags;
        // True only when every bit of flag is set. For example, flags 3 and flag 2 gives 3 == 3,
        // true; flags 1 and flag 2 gives 3 != 1, false; flag 0 is always true.
        return flags == (flag | flags);
    }

    public final boolean hasPendingReward() {
        return this.rewardPending;
    }

    public final void initRewardedAds() {
        System.currentTimeMillis();
        if (!adsInitialized) {
            MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
            adsInitialized = true;
        }
        System.currentTimeMillis();
        // One ad object per activity, with its listener attached once. A later call reuses it
        // unless resetRewardState or a failed load cleared it.
        if (this.rewardedVideoAd == null) {
            MobileAds.setAppVolume(0.5f);
            RewardedVideoAd rewardedVideoAdInstance = MobileAds.getRewardedVideoAdInstance(this);
            this.rewardedVideoAd = rewardedVideoAdInstance;
            rewardedVideoAdInstance.setRewardedVideoAdListener(createRewardListener());
        }
        // Called on every init. Repeat calls are cheap, because loadAd returns early while a load
        // is running or an ad is loaded.
        loadAd();
    }

    public final boolean isAdLoadFailed() {
        RewardedVideoAd rewardedVideoAd;
        // True only when no load is running, an ad object exists, and it is not loaded, meaning
        // the last load ended without an ad.
        return (this.adLoading || (rewardedVideoAd = this.rewardedVideoAd) == null || rewardedVideoAd.isLoaded()) ? false : true;
    }

    public final boolean isAdReady() {
        RewardedVideoAd rewardedVideoAd;
        // True only when no load is running, an ad object exists, and it is loaded.
        return (this.adLoading || (rewardedVideoAd = this.rewardedVideoAd) == null || !rewardedVideoAd.isLoaded()) ? false : true;
    }

    public final void loadAd() {
        if (this.adLoading) {
            return;
        }
        // Requests only when no loaded ad is waiting and no reward is pending.
        if ((this.rewardedVideoAd == null || !this.rewardedVideoAd.isLoaded()) && !this.rewardPending) {
            this.adLoading = true;
            RewardedVideoAd rewardedVideoAd = this.rewardedVideoAd;
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            Bundle bundle = new Bundle();
            // Passes the "_noRefresh" extra to the AdMob adapter through a network-extras bundle.
            bundle.putBoolean("_noRefresh", true);
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            try {
                rewardedVideoAd.loadAd(getRewardedAdUnitId(), adRequestBuilder.build());
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the request drops the ad object and clears adLoading. The
                // next initRewardedAds then builds a new instance and retries.
                this.rewardedVideoAd = null;
                this.adLoading = false;
            }
        }
    }

    public final void setRewardFlag(int flag) {
        // For example, flags 2 with flag 1 gives 3.
        this.rewardFlags = flag | this.rewardFlags;
    }

    public final void showDevOptionsWarning() {
        new AlertDialogs.MessageDialogBuilder(this, getString(R.string.rewarded_ads_disable_dev_option_activity)).setCancelOnTouchOutside(true).setPositiveAction(new Runnable() {
            @Override
            public void run() {
                try {
                    // The catch covers devices with no handler for the developer-settings screen,
                    // so the button then just closes the dialog.
                    RewardedAdActivity.this.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }).showOnUiThread();
    }

    private void showLoadingDialog() {
        // Only one loading dialog at a time. A second call while one is up does nothing.
        if (this.loadingDialog != null) {
            return;
        }
        this.loadingDialog = new WaitingDialog.Builder(this).setCancelable(true).setCancelListener(new WaitingDialog.CancelListener() {
            @Override
            public void onCancel(WaitingDialog waitingDialog) {
                // Clears the field only if the cancelled dialog is still the current one, so a
                // stale dialog cannot erase a newer reference.
                if (waitingDialog == RewardedAdActivity.this.loadingDialog) {
                    RewardedAdActivity.this.loadingDialog = null;
                }
            }
        }).show2();
    }

    public abstract String getRewardedAdUnitId();

    /**
     * Reads the stored count for the feature, defaulting to 0 when nothing is stored yet.
     */
    public int getRewardCount(int rewardFeature) {
        return this.prefs.getRewardInt(countKeys.get(Integer.valueOf(rewardFeature)), 0);
    }

    public final int getRewardFlags() {
        return this.rewardFlags;
    }

    public long getRewardLimit(int rewardFeature) {
        // The daily limit for the feature, read from remote config.
        return RemoteConfig.getLong(maxPerDayConfig.get(Integer.valueOf(rewardFeature)));
    }

    public void incrementRewardCount(int rewardFeature) {
        // Both key maps are filled for the same ids, so checking rewardKeys also guards the
        // countKeys lookup.
        if (!rewardKeys.containsKey(Integer.valueOf(rewardFeature))) {
            return;
        }
        String countKey = countKeys.get(Integer.valueOf(rewardFeature));
        int count = this.prefs.getRewardInt(countKey, 0);
        this.prefs.setRewardInt(countKey, count + 1);
    }

    public abstract boolean isAdsEnabled();

    public final boolean isRewardUnlocked(int flag) {
        // Both must hold: a reward is pending and every bit of flag is set.
        return hasPendingReward() && hasFlag(flag);
    }

    public abstract void onRewardEarned();

    @Override
    public void onDestroy() {
        RewardedVideoAd rewardedVideoAd = this.rewardedVideoAd;
        if (rewardedVideoAd != null) {
            // The ad is released before super.onDestroy, which then drops the dialog references.
            rewardedVideoAd.destroy(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        RewardedVideoAd rewardedVideoAd = this.rewardedVideoAd;
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The pending-reward flag is stored inverted
        if (bundle.containsKey(PROPERTY_DELAY)) {
            // bundle is dereferenced directly, since Android calls this only with a saved state.
            this.rewardPending = !bundle.getBoolean(PROPERTY_DELAY, true);
        }
        if (bundle.containsKey(PROPERTY_REWARDS)) {
            // Restored as a whole, replacing any flags set before the restore.
            this.rewardFlags = bundle.getInt(PROPERTY_REWARDS, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RewardedVideoAd rewardedVideoAd = this.rewardedVideoAd;
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored inverted, to match the restore side.
        bundle.putBoolean(PROPERTY_DELAY, !this.rewardPending);
        bundle.putInt(PROPERTY_REWARDS, this.rewardFlags);
    }

    public final void resetRewardState(boolean pending) {
        this.rewardPending = pending;
        // Dropping the ad object makes the next initRewardedAds create and wire a fresh instance.
        this.rewardedVideoAd = null;
    }

    /** Resets the feature's reward count once more than a day has passed since the stored time. */
    public void refreshDailyCounter(int rewardFeature) {
        if (!rewardKeys.containsKey(Integer.valueOf(rewardFeature))) {
            return;
        }
        String timeKey = rewardKeys.get(Integer.valueOf(rewardFeature));
        String countKey = countKeys.get(Integer.valueOf(rewardFeature));
        long currentTimeMillis = System.currentTimeMillis();
        // The default is two days before the epoch, so a feature with no stored time always resets
        // on first use. Math.abs means a stored time more than a day in the future also resets.
        // For example, a time stored 25 hours ago resets the count, and one stored 23 hours ago
        // keeps it.
        if (Math.abs(currentTimeMillis - this.prefs.getRewardLong(timeKey, -172800000L)) > 86400000L) {
            this.prefs.setRewardLong(timeKey, currentTimeMillis);
            this.prefs.setRewardInt(countKey, 0);
        }
    }

    /**
     * Checks run in order: access, failed load, low memory, ready ad, and finally waiting. The
     * first match decides the branch.
     */
    public void startRewardedAd() {
        if (!hasRequiredAccess()) {
            new AlertDialogs.MessageDialogBuilder(this, getString(R.string.network_not_available)).setCancelOnTouchOutside(false).showOnUiThread();
        } else if (isAdLoadFailed()) {
            Toaster.showToast(this, R.string.rewarded_ads_load_failed);
        } else if (DeviceInfo.isLowMemory(getApplicationContext())) {
            showDevOptionsWarning();
        } else if (isAdReady()) {
            // Cleared before show() so that only a reward from this viewing, set by onRewarded,
            // counts when the ad closes.
            this.rewardPending = false;
            this.rewardedVideoAd.show();
        } else {
            // With no ad yet, the user waits. onRewardedVideoAdLoaded shows the ad, or
            // onRewardedVideoAdFailedToLoad shows an error, while this dialog is still up.
            showLoadingDialog();
        }
    }

    @Override
    public void showRewardedAd(InAppPurchaseDialog.PurchaseCallback purchaseCallback, RewardedAdPopUpDialog.WatchAdListener watchAdListener, long maxReward, int currentReward, int rewardFeature) {
        if (isAdsEnabled()) {
            // Starts loading before the popup appears, so an ad may already be ready when the user
            // chooses to watch.
            initRewardedAds();
        }
        super.showRewardedAd(purchaseCallback, watchAdListener, maxReward, currentReward, rewardFeature);
    }

    @Override
    public void showPurchaseDialog(int rewardFeature, InAppPurchaseDialog.PurchaseCallback purchaseCallback) {
        if (isAdsEnabled()) {
            initRewardedAds();
        }
        super.showPurchaseDialog(rewardFeature, purchaseCallback);
    }

    @Override
    public void requestPurchase(int rewardFeature, InAppPurchaseDialog.PurchaseCallback purchaseCallback) {
        if (isAdsEnabled()) {
            initRewardedAds();
        }
        // super.requestPurchase may call the overridden showPurchaseDialog, which calls
        // initRewardedAds again. That second call only reaches loadAd, which returns early if a
        // load is running or an ad is loaded.
        super.requestPurchase(rewardFeature, purchaseCallback);
    }
}
