/*
 * Produce-screen placement of the promotion rotation, which holds producing while an interstitial
 * or purchase dialog is up. It hands an ADDInterstitialProvider to the base class, which launches
 * it in the activity before building handlers. Ad events toggle the produce screen's loading
 * dialog, and purchase-dialog outcomes call back into ProduceActivity.
 */
package app.promotion.rule;

import android.app.Activity;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.produce.ProduceActivity;
import com.en.creative.video.editing.promotion.produce.ADDInterstitialProvider;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import analytics.FlurryAgentUtils;
import app.core.PurchaseManager;
import app.dialog.InAppPurchaseCallbacks;
import app.promo.AdMobInterstitial;
import app.remoteconfig.RemoteConfigKey;

/**
 * Produce placement. Cross-promo interstitials go through ADDInterstitialProvider. Most outcomes
 * resume producing with startProduce(false).
 */
public final class ProducePromotionRule extends BasePromotionRule {

    public Activity hostActivity;

    public ProducePromotionRule(Activity activity) {
        super(RemoteConfigKey.PROMOTION_RULE_AT_PRODUCE, activity, new ADDInterstitialProvider());
        this.hostActivity = activity;
    }

    @Override
    public AdMobInterstitial.AdLoadListener createCallback() {
        return new AdMobInterstitial.AdLoadListener() {
            @Override
            public void onLoaded() {
                // Each ad callback acts only on a ProduceActivity that is not finishing or
                // destroyed.
                if (hostActivity instanceof ProduceActivity && !((ProduceActivity) hostActivity).isFinishingOrDestroyed()) {
                    ((ProduceActivity) hostActivity).cancelLoadingDialog();
                }
            }

            @Override
            public void onDismissed() {
                // Dismissal clears the loading dialog before producing resumes.
                if (hostActivity instanceof ProduceActivity && !((ProduceActivity) hostActivity).isFinishingOrDestroyed()) {
                    ((ProduceActivity)hostActivity).cancelLoadingDialog();
                    ((ProduceActivity) hostActivity).startProduce(false);
                }
            }

            @Override
            public void onShowStart() {
                if(hostActivity instanceof ProduceActivity && !((ProduceActivity) hostActivity).isFinishingOrDestroyed()) {
                    ((ProduceActivity)hostActivity).showLoadingDialog();
                }
            }
        };
    }

    @Override
    public int getUnitIdResId() {
        return R.string.KEY_AD_MOB_UNIT_ID_INTERSTITIAL_BEFORE_PRODUCE_1ST;
    }

    @Override
    public InAppPurchaseDialog.PurchaseCallback createDialogListener() {
        return new InAppPurchaseDialog.PurchaseCallback() {
            @Override
            public void onCancel2() {
                // Dialog callbacks check only the host type, not whether it is finishing.
                if (!(hostActivity instanceof ProduceActivity)) {
                    return;
                }
                ((ProduceActivity)hostActivity).startProduce(false);
            }


            @Override
            public void onRetry() {
                if (!(hostActivity instanceof ProduceActivity)) {
                    return;
                }
                ((ProduceActivity)hostActivity).startProduce(false);
            }

            @Override
            public void onComplete() {
                // Without purchase access nothing happens; with it, profiles are set up and the
                // purchase is logged before producing restarts.
                if (PurchaseManager.hasAccess()) {
                    if (!(hostActivity instanceof ProduceActivity)) {
                        return;
                    }
                    ProduceActivity produceActivity = (ProduceActivity)hostActivity;

                    produceActivity.setupProfiles();
                    FlurryAgentUtils.logIapPurchasePage(getPromotionType());
                    produceActivity.startProduce(false);
                }
            }

            @Override
            public void onError(int i) {
                // Code 2 reuses the completion path, so it resumes producing only if the user now
                // has access.
                switch (i) {
                    case 2:
                        onComplete();
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void onDismiss2() {
                // Dismissal is handed to InAppPurchaseCallbacks.onFail with this callback rather
                // than resuming producing here.
                InAppPurchaseCallbacks.onFail(this);
            }

            @Override
            public void onRestoreStart() {
                InAppPurchaseCallbacks.onRestore(this);
            }
        };
    }

    @Override
    public int getPromotionType() {
        // Passed to each IAP task and to the purchase-page log.
        return 1;
    }
}
