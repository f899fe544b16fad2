/*
 * Shows the full list of subscription benefits in a full-screen dialog as a three-column grid with
 * a close button. The benefit rows are built once per class and shared with the other purchase
 * dialogs' list format, and a subclassed adapter gives them this dialog's item layout.
 */
package com.en.creative.video.editing.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.dialog.InAppPackAdapter;
import app.dialog.LoggingDialogFragment;

import java.util.List;

public class InAppPurchasePremiumDialog extends LoggingDialogFragment {

  /**
   * Built once when the class loads and shared by every instance.
   */
  public static final List<int[]> packs = InAppPurchaseDialog.createBenefitList();

  public RecyclerView packRecycler;
  public InAppPackAdapter packAdapter;
  public final int spanCount = 3;

  public InAppPurchasePremiumDialog() {
    setStyle(STYLE_NO_FRAME, R.style.NoTitleFullscreenDialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_in_app_purchase_premium, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    setupRecycler(view);

    findView(R.id.img_close)
            .setOnClickListener(v -> onCloseClick(v));
  }

  public final void setupRecycler(View view) {
    packRecycler = (RecyclerView) findView(R.id.pack_recycler_view);
    packRecycler.setHasFixedSize(true);

    packAdapter = new InAppPackAdapter(packs) {
      @Override
      public int getItemLayoutId() {
        return R.layout.dialog_iap_premium_view_holder;
      }
    };
    // The grid shows each benefit once instead of repeating the rows.
    packAdapter.setLooping(false);

    packRecycler.setAdapter(packAdapter);

    GridLayoutManager layout = new GridLayoutManager(view.getContext(), spanCount);
    packRecycler.setLayoutManager(layout);
  }

  private void onCloseClick(View view) {
    dismissAllowingStateLoss();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

}
