/*
 * Describes one page of the opening tutorial: its texts, video, thumbnail and badge resources, a
 * selected flag and a show action. The nested OpeningTutorialItemKt holds shared defaults that the
 * item classes delegate to. Its show opens an in-app purchase dialog when three things hold: the
 * remote config flag is on, the user lacks access, and the tutorial dialog has a fragment manager.
 * Otherwise it closes the tutorial dialog at once with RESULT_OK. Inside the purchase dialog,
 * cancel, dismiss and error code 2 also close the tutorial with RESULT_OK.
 */
package app.opening.tutorial;

import android.app.Activity;

import com.en.creative.video.editing.widget.InAppPurchaseDialog;
import com.en.creative.video.editing.widget.OpeningTutorialDialog;

import analytics.FlurryAgentUtils;
import app.dialog.InAppPurchaseCallbacks;
import app.core.PurchaseManager;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

public interface OpeningTutorialItem {

    String getSubtitle();

    String getMainTitle();

    Integer getVideoRes();

    String getButtonText();

    Integer getThumbRes();

    Integer getBadgeRes();

    void setSelected(boolean selected);

    void show(final OpeningTutorialDialog dialog);

    final class OpeningTutorialItemKt {
        public static void show(OpeningTutorialItem item, final OpeningTutorialDialog dialog) {
            if (RemoteConfig.getBoolean(RemoteConfigKey.SHOW_OPENING_TUTORIAL_IAP)
                && !PurchaseManager.hasAccess()
                && dialog.getSupportFragmentManager() != null) {
                InAppPurchaseDialog purchaseDialog = new InAppPurchaseDialog();
                // Automatic dismissal after a purchase is off, so onComplete dismisses the
                // purchase dialog itself.
                purchaseDialog.setDismissAfterPurchase(false);
                FlurryAgentUtils.logIapDialogTrigger(18);
                purchaseDialog.setPurchaseCallback(new InAppPurchaseDialog.PurchaseCallback() {
                    @Override
                    public void onComplete() {
                        FlurryAgentUtils.logIapPurchasePage(18);
                        purchaseDialog.dismiss();
                    }

                    @Override
                    public void onError(int code) {
                        // Only code 2 is logged and closes the tutorial; any other code leaves
                        // both dialogs open.
                        if (code == 2) {
                            FlurryAgentUtils.logIapPurchasePage(18);
                            onCancel2();
                        }
                    }

                    @Override
                    public void onCancel2() {
                        dialog.setResult(Activity.RESULT_OK);
                        dialog.finish();
                    }

                    @Override
                    public void onDismiss2() {
                        dialog.setResult(Activity.RESULT_OK);
                        dialog.finish();
                    }

                    @Override
                    public void onRestoreStart() {
                        InAppPurchaseCallbacks.onOpened(this);
                    }

                    @Override
                    public void onRetry() {
                        InAppPurchaseCallbacks.onClosed(this);
                    }
                });

                purchaseDialog.show(dialog.getSupportFragmentManager(), "InAppPurchaseDialog");
            } else {
                // Without the purchase dialog the tutorial ends immediately with RESULT_OK.
                dialog.setResult(Activity.RESULT_OK);
                dialog.finish();
            }
        }

        /**
         * Shared default for FirstTutorialItem and ThirdTutorialItem, which therefore have no
         * button text.
         */
        public static String getButtonText(OpeningTutorialItem item) {
            return null;
        }

        /**
         * Every item class delegates here, so no page has a badge.
         */
        public static Integer getBadgeRes(OpeningTutorialItem item) {
            return null;
        }
    }
}
