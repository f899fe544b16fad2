/*
 * Shows one preset pack in a frameless dialog with a title, a looping banner slide show, the
 * current asset's name and detail, a page indicator, a download button, an optional progress bar
 * and a status line. readRequestCode must fill pack, and optionally progress and downloadStatus,
 * before onViewCreated builds the views from them. PageAutoScroller is posted from onResume and
 * reposts itself each time the pager comes to rest, so the slide show steps forward every two
 * seconds until the user drags it. updateProgress, hideProgress and setStatus post their changes
 * to the views, and they do nothing before the views exist.
 */
package com.en.creative.video.editing.widget;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.en.creative.video.editing.R;

import app.dialog.BannerPagerAdapter;
import app.dialog.BaseDialogFragment;
import app.dialog.LoopingPageListener;
import d.c.a.y.presets.model.Preset;

import java.lang.ref.WeakReference;

/**
 * Defines the dialog to show a pack
 */

public class IAPPackDialog extends BaseDialogFragment {
  /**
   * Moves the slide show one page forward two seconds after it became idle.
   */
  public class PageAutoScroller implements ViewPager.OnPageChangeListener, Runnable {
    /**
     * Held weakly so a pending post does not keep the pager alive; every use goes through
     * hasPager() first.
     */
    public WeakReference<ViewPager> pagerRef;
    /**
     * Starts idle so the first run() posted from onResume advances the pager before any scroll
     * state has been reported.
     */
    public int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public PageAutoScroller(ViewPager pager) {
      pagerRef = new WeakReference<>(pager);
    }

    @Override
    public void run() {
      if (!hasPager())
        return;

      // Only advances while the pager is idle, so a drag or settle in progress is left alone. The
      // next step is posted from onPageScrollStateChanged() when the pager becomes idle again.
      if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
        int currentItem = getPager().getCurrentItem();
        int count = getPager().getAdapter().getCount();
        // Wraps past the last page, so with 5 pages the step from item 4 goes to 0; setCurrentItem
        // then settles and goes idle, which posts the next step.
        currentItem = (currentItem + 1) % count;
        getPager().setCurrentItem(currentItem);
      }
    }

    // Scroll state changed
    @Override
    public void onPageScrollStateChanged(int state) {
      // Stored before the pager check so run() always sees the latest state.
      scrollState = state;

      if (!hasPager())
        return;

      switch (state) {
      case ViewPager.SCROLL_STATE_DRAGGING:
        // A drag cancels the pending step, so the slide show never jumps under the user's finger.
        getPager().removeCallbacks(this);
        break;
      case ViewPager.SCROLL_STATE_IDLE:
        // Removing first keeps at most one step pending, however often the pager goes idle.
        getPager().removeCallbacks(this);
        getPager().postDelayed(this, 2000);
        break;
      }
    }

    // Page scrolled
    @Override
    public void onPageScrolled(int position, float positionOffset,
        int positionOffsetPixels) {
    }

    // Page selected
    @Override
    public void onPageSelected(int position) {
    }

    public final boolean hasPager() {
      return pagerRef != null && pagerRef.get() != null;
    }

    public final ViewPager getPager() {
      return pagerRef.get();
    }
  }

  public PageAutoScroller autoScroller;
  public Preset pack;
  public long[] progress;
  public ProgressBar progressBar;
  public String downloadStatus;
  public TextView statusView;

  /**
   * Static accessors used from the anonymous runnables and listeners below.
   */
  public static Preset getPack(IAPPackDialog pd) {
    return pd.pack;
  }

  public static ProgressBar getProgressBar(IAPPackDialog pd) {
    return pd.progressBar;
  }

  public static TextView getStatusView(IAPPackDialog pd) {
    return pd.statusView;
  }

  public IAPPackDialog() {
    setStyle(STYLE_NO_FRAME, R.style.IAPPackDialog);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.dialog_iap_pack;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Needs pack to have been read from the bundle in readRequestCode.
    TextView title = (TextView) findView(R.id.iap_dialog_title);
    title.setText(pack.title);
    // Name & detail texts
    final TextView nameText = (TextView) findView(R.id.iap_dialog_name),
        detailText = (TextView) findView(R.id.iap_dialog_detail);
    // Slide show
    ViewPager slideShow = (ViewPager) findView(R.id.iap_dialog_view_pager);
    // Created here but first posted in onResume, which runs after the view exists.
    autoScroller = new PageAutoScroller(slideShow);

    BannerPagerAdapter adapter;
    // The adapter is kept in a local so the selection listener below can read its page count.
    slideShow.setAdapter(adapter = new BannerPagerAdapter(pack));
    slideShow.addOnPageChangeListener(autoScroller);
    slideShow.addOnPageChangeListener(new LoopingPageListener(slideShow));
    slideShow.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // Page scrolled
      @Override
      public void onPageScrolled(int position, float positionOffset,
          int positionOffsetPixels) {

      }

      // Page selected: the first and the last page show no asset texts
      @Override
      public void onPageSelected(int position) {
        // The first and the last page carry no asset, and every other page is one ahead of its
        // asset, so with 5 pages page 3 shows asset 2.
        if (position == 0 || position == adapter.getCount() - 1)
          return;

        position--;
        nameText.setText(getPack(IAPPackDialog.this).getAsset(position).name);
        // The name and the detail come from the same asset index, one through getAsset and one
        // through the assets list.
        detailText.setText(pack.assets.get(position).path);
      }

      // Scroll state changed
      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    // Indicator
    CircleIndicator indicator = (CircleIndicator) findView(R.id.iap_dialog_indicator);
    indicator.setViewPager(slideShow);
    // Opens on page 1, the first page with an asset, without animation.
    slideShow.setCurrentItem(1, false);
    // Download button
    findView(R.id.iap_dialog_download)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The download button only reports RESULT_OK through the base class; the caller does
            // the download.
            setResultCode(Activity.RESULT_OK);
            dispatchResult(Activity.RESULT_OK);
          } // End of onClick
        });
    // Tapping the content closes the dialog
    findView(R.id.iap_dialog_content)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Closes even if the state was already saved.
            dismissAllowingStateLoss(); // Close
          } // End of onClick
        });
    TextView noText = (TextView) findView(R.id.iap_dialog_no);
    // ORs in the underline flag so the existing paint flags are kept.
    noText.setPaintFlags(noText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    // Progress bar
    progressBar = (ProgressBar) findView(R.id.iap_dialog_progress);
    // Download progress
    if (progress != null && progress.length > 1)
      updateProgress(progress[0], progress[1]);
    // Status
    statusView = (TextView) findView(R.id.iap_dialog_status);
    // Progress and status that arrived with the bundle before the views existed are applied here.
    if (downloadStatus != null)
      setStatus(downloadStatus);
  } // End of onViewCreated

  @Override
  public void onResume() {
    super.onResume();
    // Starts the auto scroll two seconds after resume; there is no view if the dialog created
    // none.
    if (getView() != null)
      getView().postDelayed(autoScroller, 2000);
  } // End of onResume

  @Override
  public void readRequestCode(Bundle bundle) {
    super.readRequestCode(bundle);
    if (bundle == null)
      return;
    // Each key is optional, and a missing key leaves its field as it was; the progress array holds
    // the current amount and then the total.
    if (bundle.containsKey("BUNDLE_PACK"))
      pack = bundle.getParcelable("BUNDLE_PACK");
    if (bundle.containsKey("BUNDLE_PROGRESS"))
      progress = bundle.getLongArray("BUNDLE_PROGRESS");
    if (bundle.containsKey("BUNDLE_DOWNLOAD_STATUS"))
      downloadStatus = bundle.getString("BUNDLE_DOWNLOAD_STATUS");
  } // End of readRequestCode

  /**
   * The percentage is computed in long before the cast, so 30 of 120 gives 3000 / 120 = 25.
   */
  public void updateProgress(final long current, final long total) {
    if (progressBar != null)
      progressBar.post(new Runnable() {
        @Override
        public void run() {
          getProgressBar(IAPPackDialog.this).setVisibility(View.VISIBLE);
          getProgressBar(IAPPackDialog.this).setProgress(
              (int) (current * 100 / total));
        }
      });
  } // End of updateProgress

  /**
   * Posted like updateProgress so it runs on the UI thread in order with earlier progress updates.
   */
  public void hideProgress() {
    if (progressBar != null)
      progressBar.post(new Runnable() {
        @Override
        public void run() {
          getProgressBar(IAPPackDialog.this).setVisibility(View.GONE);
        }
      });
  } // End of hideProgress

  public void setStatus(final String status) {
    if (statusView != null)
      statusView.post(new Runnable() {
        @Override
        public void run() {
          getStatusView(IAPPackDialog.this).setText(status);
        }
      });
  } // End of setStatus

}
