/*
 * Shows a frameless list of premium features with two purchase buttons underneath. onViewCreated
 * builds it in a fixed order: setupButtons wires the buttons, populateFeatureTypes adds one row
 * per feature id and picks a preview image, then the inherited setupFeatures runs. A tap on a
 * feature row goes to listener2 and then closes the dialog. The subscribe button starts the host
 * activity's purchase flow. The other button buys one subscription product directly through
 * PurchaseManager. Results from either flow are passed to the inherited listener, which is
 * separate from listener2.
 */
package com.en.creative.video.editing.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.sydevel.SydeVelManager;
import app.ui.base.PurchaseActivity;
import analytics.FlurryAgentUtils;
import app.core.PremiumFeatures;
import app.core.PurchaseEvents;
import app.core.PurchaseManager;
import app.core.SubscriptionNotifier;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.image.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class PremiumItemListDialog extends InAppPurchaseLiteDialog {
    /**
     * One method per feature row; populateFeatureTypes decides which of them a row calls.
     */
    public interface PremiumFeatureListener {
        void openMgt();
        void openFitFill();
        void openTransitions();
        void openVideoEffects();
        void openMotionTitles();
        void openStockVideos();
        void openStockPhotos();
        void openStockMusic();
        void openStabilizer();
        void openGettyVideos();
        void openGettyPhotos();
    }

    /**
     * May be null. Feature rows then ignore taps, and dismissAllowingStateLoss() is not reached, so the dialog stays as
     * it is.
     */
    public PremiumFeatureListener listener2;

    public PremiumItemListDialog() {
        // setStyle is called in the constructor because a DialogFragment only applies it if it is
        // set before the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.IAPLiteDialog);
    }

    /**
     * Each feature-row handler forwards to its listener method first and calls dismissAllowingStateLoss() only after
     * that, and only when a listener is set.
     */
    private void onMgtClicked(View v) {
        if (listener2 != null) {
            listener2.openMgt();
            this.dismissAllowingStateLoss();
        }
    }

    private void onFitFillClicked(View v) {
        if (listener2 != null) {
            listener2.openFitFill();
            this.dismissAllowingStateLoss();
        }
    }

    private void onTransitionClicked(View v) {
        if (listener2 != null) {
            listener2.openTransitions();
            this.dismissAllowingStateLoss();
        }
    }

    private void onVideoEffectClicked(View v) {
        if (listener2 != null) {
            listener2.openVideoEffects();
            this.dismissAllowingStateLoss();
        }
    }

    private void onMotionTitleClicked(View v) {
        if (listener2 != null) {
            listener2.openMotionTitles();
            this.dismissAllowingStateLoss();
        }
    }

    private void onStockVideoClicked(View v) {
        if (listener2 != null) {
            listener2.openStockVideos();
            this.dismissAllowingStateLoss();
        }
    }

    private void onStockPhotoClicked(View v) {
        if (listener2 != null) {
            listener2.openStockPhotos();
            this.dismissAllowingStateLoss();
        }
    }

    private void onStockMusicClicked(View v) {
        if (listener2 != null) {
            listener2.openStockMusic();
            this.dismissAllowingStateLoss();
        }
    }

    private void onSubscribeClicked(View v) {
        // The view is ignored; this hands off to the activity-level subscription flow in
        // openSubscription.
        openSubscription();
    }


    private void onFreeTrialClicked(final PurchaseManager.SkuInfo skuInfo, View v) {
        // Buys the product captured in setupButtons; purchaseProduct returns without doing
        // anything if its sku string is empty.
        purchaseProduct(skuInfo.sku);
    }

    private void onStabilizerClicked(View v) {
        if (listener2 != null) {
            listener2.openStabilizer();
            dismissAllowingStateLoss();
        }
    }

    private void onGettyVideosClicked(View v) {
        if (listener2 != null) {
            listener2.openGettyVideos();
            dismissAllowingStateLoss();
        }
    }

    private void onGettyPhotosClicked(View v) {
        if (listener2 != null) {
            listener2.openGettyPhotos();
            dismissAllowingStateLoss();
        }
    }

    /**
     * Uses the subscription sku entry at index 1, so the list must have at least two entries when
     * the buttons are set up.
     */
    private void setupButtons() {
        // Stores the PurchaseManager instance in the inherited billing field before any button can
        // be tapped.
        billing = PurchaseManager.getInstance();
        final PurchaseManager.SkuInfo skuInfo = PurchaseManager.getSubscriptionSkuInfos().get(1);
        final TextView tvBuy = (TextView) findViewById(R.id.premiumListBuy);
        final TextView tvFreeTrial = (TextView) findViewById(R.id.premiumListFreeTrial);
        tvBuy.setText(R.string.IAP_start_subscribe_now);
        // The second button starts with the plain continue label and changes only if the query
        // below reports a usable free trial.
        tvFreeTrial.setText(R.string.IAP_Continue_to_purchase);
        tvBuy.setOnClickListener(v -> onSubscribeClicked(v));

        tvFreeTrial.setOnClickListener(v -> onFreeTrialClicked(skuInfo, v));

        // When the remote flag is off, no query is made and both labels stay as set above.
        if (RemoteConfig.getBoolean(RemoteConfigKey.IAP_SHOW_SUBSCRIPTION_FREE_TRIAL)) {
            final ArrayList<PurchaseManager.SkuInfo> skuList = new ArrayList<>();
            skuList.add(skuInfo);
            PurchaseManager.getInstance().querySkuInfos(skuList, new PurchaseManager.SubscriptionCallback() {
                @Override
                public void onSkuInfo(PurchaseManager.SkuInfo skuInfo) {
                    // Forwards the event to SubscriptionNotifier, with this anonymous callback as
                    // the source.
                    SubscriptionNotifier.notifySkuInfo(this, skuInfo);
                }

                @Override
                public void onSkuInfos(final List<PurchaseManager.SkuInfo> skuInfos) {
                    // The result can arrive after the fragment has detached; getActivity() is then
                    // null, so the button is not touched.
                    if (getActivity() == null) {
                        return;
                    }
                    // Only the first returned entry is checked. For example, freePeriod 7 with the
                    // trial unused switches the label; freePeriod 0, or a used trial, keeps the
                    // continue label.
                    if (skuInfos.get(0).freePeriod > 0 && !PurchaseManager.isTrialUsed()) {
                        tvFreeTrial.setText(R.string.IAP_start_free_trial_no_limit);
                    }
                }

                @Override
                public void onBatch(List steps, final int currentIndex) {
                    SubscriptionNotifier.notifyBatchResult(this, steps, currentIndex);
                }

                @Override
                public void onError(int errorCode) {
                    SubscriptionNotifier.notifyError(this, errorCode);
                }
            });
        }
    }

    /**
     * Fills container_features_type with one row per id. It sizes the enclosing ScrollView to show
     * at most four rows, and any extra rows scroll.
     */
    public final void populateFeatureTypes() {
        final LinearLayout container = (LinearLayout) findViewById(R.id.container_features_type);
        // The container's direct parent is treated as the ScrollView; if there is no parent, the
        // method does nothing.
        ScrollView scrollView = (ScrollView) container.getParent();
        if (scrollView == null) return;

        List<Integer> featureTypes = PremiumFeatures.getPremiumFeatureIds();
        // With no feature ids, the container and the scroll height are left as they are.
        if (featureTypes == null || featureTypes.isEmpty()) {
            return;
        }
        // Example: with 6 ids, visible is 4 and the height is 4*h + pd; with 2 ids it is 2*h + pd.
        int visible = MathUtils.clampInt(featureTypes.size(), 0, 4);
        float h = App.getAppResources().getDimension(R.dimen.t25dp);
        float pd = App.getAppResources().getDimension(R.dimen.t10dp);
        scrollView.getLayoutParams().height = (int) (visible * h + pd);
        for (int i = 0; i < featureTypes.size(); i++) {
            // Inflated with a null parent, so each row is a separate view that is added to the
            // container below.
            final View v = LayoutInflater.from(getContext()).inflate(R.layout.item_premium_feature_type, null);
            if (v == null) continue;
            final TextView tvName = (TextView) v.findViewById(R.id.premiumListContent);
            if (tvName == null) continue;
            int featureTypeName = 0;
            int featureType = featureTypes.get(i);
            // feature types are bit flags
            if (featureType == 1) {
                featureTypeName = R.string.try_premium_mgt;
                tvName.setOnClickListener(v1 -> onMgtClicked(v1));
            } else if (featureType == 2) {
                featureTypeName = R.string.try_premium_fit_fill;
                tvName.setOnClickListener(v1 -> onFitFillClicked(v1));
            } else if (featureType == 4) {
                featureTypeName = R.string.try_premium_transition;
                tvName.setOnClickListener(v1 -> onTransitionClicked(v1));
            } else if (featureType == 8) {
                featureTypeName = R.string.try_premium_video_effect;
                tvName.setOnClickListener(v1 -> onVideoEffectClicked(v1));
            } else if (featureType == 16) {
                featureTypeName = R.string.try_premium_motion_title;
                tvName.setOnClickListener(v1 -> onMotionTitleClicked(v1));
            } else if (featureType == 32) {
                featureTypeName = R.string.try_shutter_stock_video;
                tvName.setOnClickListener(v1 -> onStockVideoClicked(v1));
            } else if (featureType == 64) {
                featureTypeName = R.string.try_shutter_stock_photo;
                tvName.setOnClickListener(v1 -> onStockPhotoClicked(v1));
            } else if (featureType == 128) {
                featureTypeName = R.string.try_shutter_stock_music;
                tvName.setOnClickListener(v1 -> onStockMusicClicked(v1));
            } else if (featureType == 256) {
                featureTypeName = R.string.panel_stabilizer_toolbar_title;
                tvName.setOnClickListener(v1 -> onStabilizerClicked(v1));
            } else if (featureType == 512) {
                featureTypeName = R.string.try_getty_images_video;
                tvName.setOnClickListener(v1 -> onGettyVideosClicked(v1));
            } else if (featureType == 1024) {
                featureTypeName = R.string.try_getty_images_photo;
                tvName.setOnClickListener(v1 -> onGettyPhotosClicked(v1));
            }

            // The label is the feature name, three spaces, and a pencil symbol.
            tvName.setText(getString(featureTypeName) + "   " + "\u270E");
            container.addView(v);
            // Only the first id in the list sets the preview image.
            if (i == 0) {
                setPreviewImageForType(featureTypes.get(0));
            }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // populateFeatureTypes runs before super.setupFeatures(), so the preview stored by
        // setPreviewImageForType is already in feature when setupFeatures runs.
        setupButtons();
        populateFeatureTypes();
        super.setupFeatures();
    }

    /**
     * Returns without any callback if the id is empty, if the host activity is not a
     * PurchaseActivity, or if the account is on hold.
     */
    public final void purchaseProduct(String productId) {
        if (TextUtils.isEmpty(productId) || !(getActivity() instanceof PurchaseActivity)) {
            return;
        }

        if(SydeVelManager.INSTANCE.isAccountOnHold()){
            return;
        }

        // Starts the purchase with this listener, the product id, the flag true and request code
        // 10001.
        PurchaseManager.getInstance().startPurchase(
                getActivity(),
                new PurchaseManager.PurchaseListener() {
                    public final void dismissDialog(){
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onPurchased(String developerPayload) {
                        PurchaseEvents.logPurchaseEvent(this, developerPayload);
                    }
                    @Override
                    public void onCancelled() {
                        if (listener != null) {
                            listener.onComplete();
                        }

                        FlurryAgentUtils.logIapPurchaseSku(productId);
                        dismissDialog();
                        showSubscribeSuccess();
                    }
                    @Override
                    public void onError(int errorCode) {
                        // listener is the inherited purchase listener; it receives every error
                        // code before the dialog decides what to show.
                        if (listener != null) {
                            listener.onError(errorCode);
                        }
                        // Code 6 closes the dialog, code 5 only notifies the listener, and any
                        // other code, for example 3, shows the billing-unavailable message while
                        // the dialog stays open.
                        if (errorCode == 6) {
                            dismissDialog();
                        } else if (errorCode != 5) {
                            showBillingUnavailable();
                        }
                    }
                }, productId, true, 10001);
    }

    /**
     * Stores a thumbnail drawable in the inherited feature field. Stock and Getty ids share a
     * thumbnail; 2, 16, 256 and unknown ids leave feature unchanged.
     */
    public final void setPreviewImageForType(int type) {
        switch (type) {
            case 512:
            case 32:
                feature = R.drawable.iap_img_thumbnails_stock_videos;
                break;
            case 1024:
            case 64:
                feature = R.drawable.iap_img_thumbnails_stock_photos;
                break;
            case 128:
                feature = R.drawable.iap_img_thumbnails_stock_music;
                break;
            case 1:
                feature = R.drawable.iap_img_thumbnails_20_titles_text;
                break;
            case 4:
                feature = R.drawable.iap_img_thumbnails_100_transition;
                break;
            case 8:
                feature = R.drawable.iap_img_thumbnails_fx;
                break;
        }
    }

    public final void openSubscription() {
        // Logged before the activity check, so the trigger is recorded even when no purchase flow
        // starts.
        FlurryAgentUtils.logIapDialogTrigger(22);
        FragmentActivity activity = getActivity();
        if (!(activity instanceof PurchaseActivity)) {
            return;
        }
        ((PurchaseActivity) activity).requestPurchase(0, new InAppPurchaseDialog.PurchaseCallback() {
            @Override
            public void onCancel2() {
                if (listener != null) {
                    listener.onCancel2();
                }
            }

            @Override
            public void onDismiss2() {
                if (listener != null) {
                    listener.onDismiss2();
                }
            }
            // Errors reach the listener as onCancel2, and the dialog is then handed to dismissAllowingStateLoss().
            @Override
            public void onError(int errorCode) {
                if (listener != null) {
                    listener.onCancel2();
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void onComplete() {
                if (listener != null) {
                    listener.onComplete();
                }
                dismissAllowingStateLoss();
            }
            @Override
            public void onRetry() {
                // Delegates to the interface's default implementation; onRestoreStart below does
                // the same.
                InAppPurchaseDialog.PurchaseCallback.super.onRetry();
            }

            @Override
            public void onRestoreStart() {
                InAppPurchaseDialog.PurchaseCallback.super.onRestoreStart();
            }

        });
    }

    @Override
    public void readRequestCode(Bundle arguments) {
        // Only delegates to the superclass.
        super.readRequestCode(arguments);
    }

    /**
     * Replaces listener2; passing null makes the feature rows ignore taps.
     */
    public void setActionListener(PremiumFeatureListener listener) {
        this.listener2 = listener;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_premium_item_list;
    }
}
