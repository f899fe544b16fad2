/*
 * Media-picker placement of the promotion rotation, whose callbacks drive the picker screen. The
 * ad listener shows and hides the loading indicator and, after dismissal, ends the promotion; most
 * purchase-dialog outcomes end it too. Ending the promotion calls onStoryboardConfirm on the host,
 * so the user's flow continues once the interstitial is gone.
 */
package app.promotion.rule;

import android.app.Activity;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.mediapicker.MediaPickerActivity;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import analytics.FlurryAgentUtils;
import app.core.PurchaseManager;
import app.dialog.InAppPurchaseCallbacks;
import app.promo.AdMobInterstitial;
import app.remoteconfig.RemoteConfigKey;

public final class MediaPickerPromotionRule extends BasePromotionRule {
    public Activity hostActivity;

    public MediaPickerPromotionRule(Activity activity) {
        super(RemoteConfigKey.PROMOTION_RULE_AT_MEDIA_PICKER, activity);
        this.hostActivity = activity;
    }

    /**
     * Every outcome that ends the promotion routes through here.
     */
    public static void finishPromotion(MediaPickerPromotionRule rule) {
        rule.notifyActivityDone();
    }

    @Override
    public AdMobInterstitial.AdLoadListener createCallback() {
        return new AdMobInterstitial.AdLoadListener() {
            @Override
            public void onDismissed() {
                // Ad callbacks touch the host only when it is a MediaPickerActivity that is not
                // finishing or destroyed; otherwise the event is dropped.
                if (hostActivity instanceof MediaPickerActivity && !((MediaPickerActivity) hostActivity).isFinishingOrDestroyed()) {
                    ((MediaPickerActivity)hostActivity).hideLoading();
                    finishPromotion(MediaPickerPromotionRule.this);
                }
            }

            @Override
            public void onShowStart() {
                if (hostActivity instanceof MediaPickerActivity && !((MediaPickerActivity) hostActivity).isFinishingOrDestroyed()) {
                    ((MediaPickerActivity)hostActivity).showLoading();
                }
            }

            @Override
            public void onLoaded() {
                if (hostActivity instanceof MediaPickerActivity && !((MediaPickerActivity) hostActivity).isFinishingOrDestroyed()) {
                    ((MediaPickerActivity)hostActivity).hideLoading();
                }
            }
        };
    }

    @Override
    public int getUnitIdResId() {
        return R.string.KEY_AD_MOB_UNIT_ID_INTERSTITIAL_MEDIA_PICKER;
    }

    @Override
    public InAppPurchaseDialog.PurchaseCallback createDialogListener() {
        return new InAppPurchaseDialog.PurchaseCallback() {
            @Override
            public void onCancel2() {
                finishPromotion(MediaPickerPromotionRule.this);
            }

            @Override
            public void onRetry() {
                finishPromotion(MediaPickerPromotionRule.this);
            }

            @Override
            public void onComplete() {
                // A successful purchase only logs the purchase page with this rule's promotion
                // type; it does not call finishPromotion.
                if (PurchaseManager.hasAccess()) {
                    if (!(hostActivity instanceof MediaPickerActivity)) {
                        return;
                    }
                    FlurryAgentUtils.logIapPurchasePage(getPromotionType());
                }
            }

            @Override
            public void onError(int i) {
                // Only error code 2 ends the promotion; other codes leave the dialog flow as is.
                switch (i) {
                    case 2:
                        finishPromotion(MediaPickerPromotionRule.this);
                        return;
                    default:
                        return;
                }
            }

            @Override
            public void onRestoreStart() {
                InAppPurchaseCallbacks.onRestore(this);
            }

            @Override
            public void onDismiss2() {
                finishPromotion(MediaPickerPromotionRule.this);
            }
        };
    }

    public final void notifyActivityDone() {
        // Dialog callbacks reach the host only through this type check, not a finishing check.
        if (!(hostActivity instanceof MediaPickerActivity)) {
            return;
        }
        ((MediaPickerActivity) hostActivity).onStoryboardConfirm();
    }

    @Override
    public int getPromotionType() {
        // Passed to each IAP task and logged on a completed purchase.
        return 28;
    }
}
