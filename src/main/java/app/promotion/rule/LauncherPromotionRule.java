/*
 * Launcher placement of the promotion rotation: it reads its own remote-config rule and supplies
 * the launcher ad unit, with no ad listener and no purchase-dialog callback.
 */
package app.promotion.rule;

import android.app.Activity;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import app.promo.AdMobInterstitial;
import app.remoteconfig.RemoteConfigKey;

public final class LauncherPromotionRule extends BasePromotionRule {
    public Activity hostActivity;

    public LauncherPromotionRule(Activity activity) {
        super(RemoteConfigKey.PROMOTION_RULE_AT_LAUNCHER, activity);
        this.hostActivity = activity;
    }

    @Override
    public AdMobInterstitial.AdLoadListener createCallback() {
        return null;
    }

    @Override
    public int getUnitIdResId() {
        return R.string.KEY_AD_MOB_UNIT_ID_INTERSTITIAL_LAUNCHER;
    }

    @Override
    public InAppPurchaseDialog.PurchaseCallback createDialogListener() {
        return null;
    }

    @Override
    public int getPromotionType() {
        // Passed to every IAP task this rule builds.
        return 7;
    }
}
