/*
 * Full-screen dialog that offers one feature two ways: by buying a subscription or by watching a
 * rewarded ad. Callers set maxReward, currentReward and rewardFeature before showing it. These
 * three values are saved across recreation and decide the title, the hint text and whether the
 * watch button is enabled. The continue button starts a purchase of the watermark subscription and
 * dismisses on completion. The watch button is passed to a WatchAdListener. An activity that
 * implements RewardedAdHost receives the dialog on attach and is notified on detach.
 */
package com.en.creative.video.editing.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.sydevel.SydeVelManager;
import analytics.FlurryAgentUtils;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.dialog.BouncyEdgeEffectFactory;
import app.dialog.InAppPackAdapter;
import app.dialog.LoggingDialogFragment;
import app.core.PurchaseManager;
import app.audio.recorder.Toaster;
import app.recycler.RecyclerBinder;
import app.image.TextShrinker;

import java.util.ArrayList;
import java.util.List;

public class RewardedAdPopUpDialog extends LoggingDialogFragment {

    /**
     * Upper limit of rewarded uses. Values above 999999 hide the hint text.
     */
    public long maxReward;
    /**
     * 1 selects the watermark-removal wording, 2 the high-resolution wording plus a scroll to the
     * ultra-HD benefit. Any other value leaves the layout defaults.
     */
    public int rewardFeature;
    /**
     * Uses already consumed. The watch button is enabled only while this is below maxReward.
     */
    public int currentReward;
    public TextView subscribeText;
    public InAppPurchaseDialog.PurchaseCallback purchaseListener;
    /**
     * Set in onAttach when the activity implements RewardedAdHost; cleared in onDetach after
     * notifying it.
     */
    public RewardedAdHost rewardHost = null;
    public WatchAdListener watchAdListener;

    public RewardedAdPopUpDialog() {
        // Style 2 is DialogFragment.STYLE_NO_FRAME.
        setStyle(2, R.style.NoTitleFullscreenDialog);
    }

    public interface RewardedAdHost {
        void attachDialog(RewardedAdPopUpDialog dialog);
        void onHostDismissed();
    }

    public interface WatchAdListener {
        void onWatchAdClick();
    }

    public final View.OnClickListener closeClickListener = this::onCloseClicked;
    public final View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Always buys the watermark subscription, whatever rewardFeature is. The dialog closes
            // only through the success callback.
            showRewardedAd(PurchaseManager.subscriptionWatermark, new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    };

    public final View.OnClickListener watchAdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no listener set, tapping the watch button does nothing.
            if (watchAdListener != null) {
                watchAdListener.onWatchAdClick();
            }
        }
    };

    private void onCloseClicked(View view) {
        // Allowing state loss lets the dialog close even after the activity has saved its state.
        dismissAllowingStateLoss();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pop_up_rewarded_ad, container, false);
    }

    public final void setupFreeTrialText() {
        // When the remote flag is off, the subscribe text keeps the value set by
        // setupSubscribeSection.
        if (!RemoteConfig.getBoolean(RemoteConfigKey.IAP_SHOW_SUBSCRIPTION_FREE_TRIAL)) {
            return;
        }
        final List<PurchaseManager.SkuInfo> infoList = new ArrayList<>();
        infoList.add(new PurchaseManager.SkuInfo(PurchaseManager.subscriptionWatermark, 12));
        PurchaseManager.getInstance().querySkuInfos(infoList, new PurchaseManager.SubscriptionCallback() {
            @Override
            public void onSkuInfos(List<PurchaseManager.SkuInfo> list) {
                // The query result arrives asynchronously and may come after the dialog has
                // detached; in that case the text is left alone.
                if (getActivity() == null) {
                    return;
                }

                // Only one SKU was requested, so only the first entry is read.
                PurchaseManager.SkuInfo info = list.get(0);
                // Free-trial wording appears only when the SKU offers a free period and the user
                // has not used a trial yet.
                boolean showFreeTxt = info.freePeriod > 0
                        && !PurchaseManager.isTrialUsed();
                if (showFreeTxt) {
                    subscribeText.setText(R.string.IAP_start_free_trial_no_limit);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (rewardHost != null) {
            // The reference is dropped after notifying, so the host hears about this attach at
            // most once.
            rewardHost.onHostDismissed();
            rewardHost = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones restoreState reads.
        outState.putLong("state.max_reward", maxReward);
        outState.putInt("state.current_reward", currentReward);
        outState.putInt("state.reward_feature", rewardFeature);
        super.onSaveInstanceState(outState);
    }

    public final void restoreState(Bundle state) {
        if (state == null) {
            return;
        }

        // Each key is checked on its own, so a missing key keeps the value the setters gave.
        if (state.containsKey("state.max_reward")) {
            maxReward = state.getLong("state.max_reward");
        }
        if (state.containsKey("state.current_reward")) {
            currentReward = state.getInt("state.current_reward");
        }
        if (state.containsKey("state.reward_feature")) {
            rewardFeature = state.getInt("state.reward_feature");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // restoreState runs before setupSubscribeSection and updateRewardHint, so the title, hint
        // and button use saved values. setupFeatureList runs first and sees rewardFeature as it
        // was before restoring.
        setupFeatureList();
        bindButtons();
        restoreState(savedInstanceState);
        setupSubscribeSection();
        updateRewardHint();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Restoring twice is harmless because each value is just overwritten with the same saved
        // number.
        restoreState(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back press closes the dialog the same way the close button does.
                dismissAllowingStateLoss();
            }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only activities implementing RewardedAdHost are registered and told about this dialog.
        if (activity instanceof RewardedAdHost) {
            rewardHost = (RewardedAdHost) activity;
            rewardHost.attachDialog(this);
        }
    }

    public final void setupFeatureList() {
        RecyclerView recyclerView = (RecyclerView) findView(R.id.iapLiteFeatures);
        RecyclerBinder mRecyclerBinder = new RecyclerBinder<>(recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setEdgeEffectFactory(new BouncyEdgeEffectFactory());

        List<int[]> ItemModeList = InAppPurchaseDialog.createBenefitList();
        InAppPackAdapter mAdapter = new InAppPackAdapter(ItemModeList) {
            @Override
            public int getItemLayoutId() {
                return R.layout.dialog_in_app_pack_view2;
            }
        };
        mAdapter.setLooping(false);
        mRecyclerBinder.setAdapter(mAdapter);

        // Posting defers the scroll until the RecyclerView has laid out its items.
        if (rewardFeature == 2) {
            // scroll to some feature item
            int scrollIndex = indexOfFeature(ItemModeList, R.drawable.iap_img_thumbnails_ultra_hd_videos);
            mRecyclerBinder.recyclerView.post(() -> {
                mAdapter.recyclerViewSource.scrollToPosition(scrollIndex);
            });
        }
    }

    public final void bindButtons() {
        ImageView close = (ImageView) findView(R.id.img_close);
        View continueBtn = findView(R.id.btnContinue);
        View watchBtn = findView(R.id.btnWatchRewardAd);

        close.setOnClickListener(closeClickListener);
        continueBtn.setOnClickListener(continueClickListener);
        watchBtn.setOnClickListener(watchAdClickListener);
    }

    public final void showRewardedAd(final String sku, final Runnable successCallback) {
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // No purchase starts while updateHoldState returns true.
        if (SydeVelManager.INSTANCE.updateHoldState()) {
            return;
        }
        PurchaseManager.getInstance().startPurchase(getActivity(),
                new PurchaseManager.PurchaseListener() {
                    @Override
                    public void onCancelled() {
                        // This path runs the success callback (which dismisses), notifies
                        // purchaseListener if set, and logs the SKU.
                        runCallback();
                        if (purchaseListener != null) {
                            purchaseListener.onComplete();
                        }
                        FlurryAgentUtils.logIapPurchaseSku(sku);
                    }

                    @Override
                    public void onError(int result) {
                        // Result 6 is treated like completion, 5 is silently ignored, and any
                        // other code shows a billing-unavailable toast that includes the app name.
                        if (result == 6) {
                            runCallback();
                        } else if (result != 5){
                            Toaster.show(getView(), String.format(App.getStringRes(R.string.IAP_billing_unavailable), App.getStringRes(R.string.app_name)));
                        }
                    }

                    public final void runCallback() {
                        if (successCallback != null) {
                            successCallback.run();
                        }
                    }
                }, sku, true, 10001);
    }

    public final void setupSubscribeSection() {
        subscribeText = (TextView) findView(R.id.subscribeText);
        boolean usedTrail = PurchaseManager.isTrialUsed();
        if (!usedTrail) {
            subscribeText.setText(R.string.IAP_start_subscribe_now);
        } else {
            subscribeText.setText(R.string.IAP_start_subscribe_now);
        }
        // The query is asynchronous, so its free-trial text can replace the text below after the
        // line shrink has already run.
        setupFreeTrialText();
        TextShrinker.shrinkTextToLines(subscribeText,1);
        updateRewardedTitle();
    }

    public final void updateRewardedTitle() {
        TextView rewardedTitle = (TextView) findView(R.id.rewarded_title);
        // Any rewardFeature other than 1 or 2 leaves the layout's default title.
        if (rewardFeature == 1) {
            rewardedTitle.setText(getString(R.string.IAP_pop_up_rewarded_ad_remove_watermark));
        } else if(rewardFeature == 2) {
            rewardedTitle.setText(getString(R.string.IAP_pop_up_rewarded_ad_produce_high_resolution));
        }
    }

    public void updateRewardHint() {
        if (getContext() == null) {
            return;
        }
        // For example, currentReward 2 and maxReward 5 fill the placeholders with "2" and "5".
        String rewardedHint = getString(R.string.IAP_pop_up_rewarded_ad_limited_usage_times,
                String.valueOf(currentReward), String.valueOf(maxReward));
        TextView rewardedHintText = (TextView) findView(R.id.pop_up_rewarded_ad_limited_hint);

        // Above this limit the hint is hidden, but its text is still set below.
        if (maxReward > 999999) {
            rewardedHintText.setVisibility(View.GONE);
        }
        if (rewardedHintText != null) {
            rewardedHintText.setText(rewardedHint);
        }
        updateWatchButton();
    }

    /**
     * Linear search for the first row whose first int equals destId; returns -1 when none matches.
     */
    public final int indexOfFeature(List<int[]> ItemModeList, int destId) {
        int scrollIndex = -1;
        for (int z = 0; z < ItemModeList.size(); z++) {
            int[] item = ItemModeList.get(z);
            if (item[0] == destId){
                scrollIndex = z;
                break;
            }
        }
        return scrollIndex;
    }

    public void setMaxReward(long maxReward) {
        this.maxReward = maxReward;
    }

    public void setRewardFeature(int rewardFeature) {
        this.rewardFeature = rewardFeature;
    }

    public void setCurrentReward(int currentReward) {
        this.currentReward = currentReward;
    }

    public void setPurchaseListener(InAppPurchaseDialog.PurchaseCallback callback) {
        this.purchaseListener = callback;
    }

    public void setWatchAdListener(WatchAdListener watchAdListener) {
        this.watchAdListener = watchAdListener;
    }

    public final void updateWatchButton() {
        View watchBtn = findView(R.id.btnWatchRewardAd);
        if (watchBtn == null) {
            return;
        }
        // For example, current 3 and max 3 disable the button and dim it to half alpha. A
        // maxReward of 0 always disables it.
        boolean hasReward = currentReward < maxReward;
        watchBtn.setEnabled(hasReward);
        watchBtn.setAlpha(hasReward ? 1f : 0.5f);
        if (hasReward) {
            TextView watchText = (TextView) findView(R.id.textWatchRewardAd);
            if (rewardFeature == 2) {
                watchText.setText(R.string.IAP_pop_up_rewarded_ad_watch_produce);
            } else if(rewardFeature == 1) {
                watchText.setText(R.string.IAP_pop_up_rewarded_ad_watch_watermark);
            }
        }
    }
}
