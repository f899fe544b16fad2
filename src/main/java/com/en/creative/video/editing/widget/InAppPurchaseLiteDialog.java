/*
 * Offers one subscription plan in a compact dialog. readRequestCode picks the plan from JSON in
 * the bundle, falling back to the second known subscription SKU, and also reads the text, the
 * highlighted feature, the launch reason and whether to hide the feature list. onViewCreated wires
 * the buttons, asks billing for a free-trial offer when remote config allows it, and fills the
 * benefit list scrolled to the requested feature. The buy button either starts a purchase directly
 * or, when the feature list is hidden, opens the full purchase dialog through purchaseFlow. The
 * button is disabled while a flow runs and re-enabled by its callbacks, and each outcome is passed
 * to the RejectListener.
 */
package com.en.creative.video.editing.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.recycler.RecyclerBinder;
import analytics.FlurryAgentUtils;
import app.core.PurchaseManager;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.dialog.AlertDialogs;
import app.dialog.BaseDialogFragment;
import app.dialog.BouncyEdgeEffectFactory;
import app.dialog.InAppPackAdapter;
import app.movie.controller.EditorFragment;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseLiteDialog extends BaseDialogFragment {

  /**
   * Adds a reject event to the purchase callbacks so the host learns when the user declines.
   */
  public interface RejectListener extends InAppPurchaseDialog.PurchaseCallback {
    void onRejected();
  }

  public static TextView getBuyButton(InAppPurchaseLiteDialog fragment) {
    return fragment.buyButton;
  }

  /**
   * Relabels the buy button as a free trial when billing reports a free period for the queried
   * plan and the user has not used a trial yet.
   */
  private class TrialCheckAdapter implements PurchaseManager.SubscriptionCallback {

    @Override
    public void onSkuInfos(final List<PurchaseManager.SkuInfo> skuInfos) {
      // The answer can arrive after the dialog is detached, when getString would have no context.
      if (getActivity() == null)
        return;
      // Only the first entry is read, since setupViews queries a list that holds just the plan.
      PurchaseManager.SkuInfo info = skuInfos.get(0);
      boolean offerTrial = info.freePeriod > 0 && !PurchaseManager.isTrialUsed();
      if (!offerTrial)
        return;
      String buttonText = getString(R.string.IAP_start_free_trial,
          info.freePeriod);
      getBuyButton(InAppPurchaseLiteDialog.this).setText(buttonText);
    }
  }

  public RejectListener listener;
  /**
   * feature is matched against the first element of each benefit row; launchReason is only logged.
   */
  public int feature, launchReason;
  public String content = "";
  public RecyclerBinder<InAppPackAdapter> featureList;
  public PurchaseManager billing;
  public PurchaseManager.SkuInfo plan;
  public TextView buyButton;
  public EditorFragment.EditorController purchaseFlow;
  public boolean hideFeature;

  public InAppPurchaseLiteDialog() {
    setStyle(STYLE_NO_FRAME, R.style.IAPLiteDialog);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.dialog_iap_lite;
  }

  /**
   * Disabled so a second tap cannot start another purchase; the purchase listener enables it
   * again.
   */
  private void onBuyClick(View view) {
    buyButton.setEnabled(false);
    startPurchase();
  } // End of onBuyClick

  private void onRejectClick(View view) {
    if (listener != null)
      listener.onRejected();
    dismissAllowingStateLoss();
  } // End of onRejectClick

  /**
   * Used instead of onBuyClick when the feature list is hidden; the button stays disabled until
   * purchaseCallback reports back.
   */
  private void onTryClick(View view) {
    buyButton.setEnabled(false);

    if (purchaseFlow != null) {
      FlurryAgentUtils.logIapDialogTrigger(launchReason);
      purchaseFlow.showPurchaseDialog(purchaseCallback);
    }
  }

  /**
   * Callbacks from the full purchase dialog: a cancel or a restore re-enables the buy button, and
   * a completion is forwarded and closes this dialog.
   */
  public InAppPurchaseDialog.PurchaseCallback purchaseCallback = new InAppPurchaseDialog.PurchaseCallback() {
    @Override
    public void onCancel2() {
      getBuyButton(InAppPurchaseLiteDialog.this).setEnabled(true);
    }

    @Override
    public void onRestoreStart() {
      getBuyButton(InAppPurchaseLiteDialog.this).setEnabled(true);
    }

    @Override
    public void onComplete() {
      if (listener != null)
        listener.onComplete();
      dismissAllowingStateLoss(); // Close
    }
  };

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupViews();
    setupFeatures();
  } // End of onViewCreated

  public final void setupViews() {
    billing = PurchaseManager.getInstance();
    // Buy button
    buyButton = (TextView) findView(R.id.iapLiteBuy);
    // This listener is replaced below when hideFeature is set.
    buyButton.setOnClickListener((v) -> onBuyClick(v));
    // Content text
    TextView contentView = (TextView) findView(R.id.iapLiteContent);
    contentView.setText(content);
    // Reject button
    findView(R.id.iapLiteReject).setOnClickListener((v) -> onRejectClick(v));
    // Hide the feature list when asked to
    if (hideFeature) {
      findView(R.id.iapLiteFeatures).setVisibility(View.GONE);
      ((TextView) findView(R.id.iapLiteTitle)).setText(R.string.IAP_use_mgt);
      ((TextView) findView(R.id.iapLiteReject)).setText(R.string.try_it);
      // In the hidden-feature layout the buy button opens the full purchase dialog instead of
      // buying directly.
      buyButton.setOnClickListener((v) -> onTryClick(v));
    } // Hide feature view
    // Only if free trial feature is enabled
    if (RemoteConfig.getBoolean(RemoteConfigKey.IAP_SHOW_SUBSCRIPTION_FREE_TRIAL)) {
      // Subscription info
      ArrayList<PurchaseManager.SkuInfo> skus = new ArrayList<>();
      skus.add(plan);
      // plan is set by readRequestCode, which runs before the view is created.
      PurchaseManager.getInstance().querySkuInfos(skus, new TrialCheckAdapter());
    } // End of if()
  }

  /**
   * Linear search returning the first row whose first element equals feature, or -1; with rows
   * starting 3 and 7, feature 7 gives 1.
   */
  public final int indexOfFeature(List<int[]> pack, int feature) {
    for (int i = 0; i < pack.size(); i++)
      if (pack.get(i)[0] == feature)
        return i;
    return -1;
  }

  public void setupFeatures() {
    RecyclerView view = (RecyclerView) findView(R.id.iapLiteFeatures);
    featureList = new RecyclerBinder<>(view);
    view.setHasFixedSize(true);
    view.setEdgeEffectFactory(new BouncyEdgeEffectFactory());
    // The same benefit rows as the full purchase dialog, shown with a different item layout and
    // without looping.
    List<int[]> pack = InAppPurchaseDialog.createBenefitList();
    InAppPackAdapter adapter = new InAppPackAdapter(pack) {
      @Override
      public int getItemLayoutId() {
        return R.layout.dialog_in_app_pack_view2;
      }
    };
    adapter.setLooping(false);
    featureList.setAdapter(adapter);
    int pos = indexOfFeature(pack, feature);
    // Posted so the scroll runs after the list has been laid out.
    featureList.recyclerView.post(() -> adapter.recyclerViewSource.scrollToPosition(pos));
  } // End of setupFeatures

  public final void startPurchase() {
    // Returns without a purchase when the Play services check fails, which leaves the buy button
    // disabled.
    if (!PurchaseManager.checkPlayServices(getActivity()))
      return;
    FlurryAgentUtils.logIapDialogAction(3);
    // Captured before the listener so the success log names the SKU that was bought.
    final String sku = plan.sku;
    PurchaseManager.PurchaseListener listener = new PurchaseManager.PurchaseListener() {
      @Override
      public void onError(int code) {
        // Every error is forwarded and re-enables the button; code 6 closes the dialog, code 5
        // does nothing more, and any other code shows the billing-unavailable message.
        if (InAppPurchaseLiteDialog.this.listener != null)
          InAppPurchaseLiteDialog.this.listener.onError(code);
        getBuyButton(InAppPurchaseLiteDialog.this).setEnabled(true);
        if (code == 6)
          dismissAllowingStateLoss(); // Close
        else if (code != 5)
          showBillingUnavailable();
      }

      @Override
      public void onPurchaseComplete() {
        FlurryAgentUtils.logIapPurchaseSku(sku);
        if (InAppPurchaseLiteDialog.this.listener != null)
          InAppPurchaseLiteDialog.this.listener.onComplete();
        getBuyButton(InAppPurchaseLiteDialog.this).setEnabled(true);
        dismissAllowingStateLoss(); // Close
        // Runs after the dismiss request, and its activity checks decide whether the message can
        // still be shown.
        showSubscribeSuccess();
      }
    };
    billing.startPurchase(getActivity(), listener, sku, true, 10001);
  }

  public void showSubscribeSuccess() {
    // A message dialog cannot be shown on a missing, destroyed or finishing activity.
    if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
      return;

    new AlertDialogs.MessageDialogBuilder(getActivity(),
        getActivity().getString(R.string.IAP_subscribe_success_message))
            .setTitle(getString(R.string.IAP_subscribe_success_title))
            .setDismissListener((dialog) -> {
              if (listener != null)
                listener.onDismiss2();
            }).showOnUiThread();
  } // End of showSubscribeSuccess

  public void showBillingUnavailable() {
    if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
      return;
    // The unavailable message is a format string filled with the app name.
    String messageFormat = App.getStringRes(R.string.IAP_billing_unavailable);
    new AlertDialogs.MessageDialogBuilder(getActivity(),
        String.format(messageFormat, App.getStringRes(R.string.app_name)))
            .setTitle(getString(R.string.IAP_subscribe_success_title))
            .setDismissListener((dialog) -> {
              if (listener != null)
                listener.onDismiss2();
            }).showOnUiThread();
  } // End of showBillingUnavailable

  @Override
  public void readRequestCode(Bundle bundle) {
    super.readRequestCode(bundle);
    // A missing key gives null, which TextUtils.isEmpty treats like an empty string, so the plan
    // is not parsed.
    String strInfo = "";
    if (bundle != null) {
      strInfo = bundle.getString("EXTRA_SKU_INFO");
      content = bundle.getString("EXTRA_CONTENT", content);
      feature = bundle.getInt("EXTRA_FEATURE", feature);
      launchReason = bundle.getInt("EXTRA_LAUNCH_IAP_REASON", launchReason);
      // Unlike the other keys, this flag is reset to false whenever the key is absent.
      hideFeature = bundle.getBoolean("HIDE_FEATURE_VIEW", false);
    } // End of if()
    if (!TextUtils.isEmpty(strInfo))
      try {
        // Malformed JSON is ignored and leaves plan null for the fallback below.
        plan = new Gson().fromJson(strInfo, PurchaseManager.SkuInfo.class);
      } catch (JsonSyntaxException ignored) {
      }
    // Fall back to the second subscription SKU
    if (plan == null)
      plan = PurchaseManager.getSubscriptionSkuInfos().get(1);
  } // End of readRequestCode

  public void setListener(RejectListener listener) {
    this.listener = listener;
  } // End of setListener

  public void setPurchaseFlow(EditorFragment.EditorController flow) {
    purchaseFlow = flow;
  } // End of setPurchaseFlow

}
