/*
 * Progress dialog for producing a video, with a percentage, progress bar, cancel button, remove-ad
 * button, hint container and ad slot inside a ConstraintLayout. onCreate finds the views, wires
 * the buttons and, when ads are allowed, starts a native ad load through ProduceAdCallback. When
 * all providers fail and a promo app is set, notifyProduceDone moves the hint container above the
 * ad slot with an animated transition. The remove-ad button opens the activity's purchase dialog,
 * and the callback it hands over recentres the hint and hides the button. showProduceSuccess swaps
 * the progress views for a done image.
 */
package app.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import analytics.FlurryAgentUtils;
import app.ads.NativeAdLoader;
import app.core.PurchaseManager;
import app.promo.CrossPromoApp;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.produce.ProduceActivity;

public class ProduceProgressDialog extends ProgressDialog {

    public static final String TAG = GeneralProgressDialog.class.getSimpleName();

    public TextView titleView;
    public TextView percentageView;
    public ProgressBar progressBar;
    public TextView cancelButton;
    public TextView removeAdButton;
    public RelativeLayout adContainer;
    public ConstraintLayout rootView;

    public View.OnClickListener cancelListener;
    public CrossPromoApp promoApp;
    public boolean showAds = false;
    public String title;
    /**
     * May be null, in which case the remove-ad button does nothing.
     */
    public final ProduceActivity activity;

    public ProduceProgressDialog(Context context, boolean showAds, int theme, ProduceActivity activity) {
        super(context, theme);
        this.showAds = showAds;
        this.activity = activity;
    }

    /**
     * The static accessors below let ProduceAdCallback reach the dialog's state.
     */
    public static View.OnClickListener getCancelListener(ProduceProgressDialog dialog) {
        return dialog.cancelListener;
    }

    public static ProduceActivity getProduceActivity(ProduceProgressDialog dialog) {
        return dialog.activity;
    }

    public static void animateHintContainerOf(ProduceProgressDialog dialog, boolean open) {
        dialog.animateHintContainer(open);
    }

    public static TextView getRemoveAdButton(ProduceProgressDialog dialog) {
        return dialog.removeAdButton;
    }

    public static CrossPromoApp getPromoApp(ProduceProgressDialog dialog) {
        return dialog.promoApp;
    }

    public static void logArray(String msg, Object[] args) {
        logFormatted(msg, args);
    }

    public static void notifyProduceDoneFor(ProduceProgressDialog dialog) {
        dialog.notifyProduceDone();
    }

    public final boolean shouldShowAd() {
        // True only when ads were requested in the constructor and PurchaseManager reports no
        // access.
        return !PurchaseManager.hasAccess() && showAds;
    }

    public void showProduceSuccess() {
        // Needs onCreate to have run first; before that the view fields are null and this throws
        // NullPointerException.
        View imageView = findViewById(R.id.produce_done_img);
        percentageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // INVISIBLE instead of GONE keeps the button's space, so the layout does not shift.
        cancelButton.setVisibility(View.INVISIBLE);
        titleView.setText(R.string.video_produced_successfully);
        imageView.setVisibility(View.VISIBLE);
    }

    public void setCancelListener(View.OnClickListener listener){
        this.cancelListener = listener;
    }

    public void setPromoApp(CrossPromoApp promoApp) {
        this.promoApp = promoApp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog_produce);

        titleView = findViewById(R.id.produce_progress_title);
        percentageView = findViewById(R.id.produce_progress_percentage);
        progressBar = findViewById(R.id.produce_progress_bar);
        cancelButton = findViewById(R.id.produce_cancel_button);
        removeAdButton = findViewById(R.id.btn_remove_ad);
        adContainer = findViewById(R.id.produce_progress_ad_container);
        rootView = findViewById(R.id.produce_root_view);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so setCancelListener can be called before or
                // after onCreate.
                if (ProduceProgressDialog.this.cancelListener != null)
                    ProduceProgressDialog.this.cancelListener.onClick(view);
            }
        });
        removeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(activity == null)return;
                // The Runnable handed over recentres the hint container and hides this button when
                // the purchase dialog runs it.
                activity.showPurchaseDialog(
                    1,
                    null,
                    new Runnable() {
                        @Override
                        public void run() {
                            animateHintContainer(false);
                            removeAdButton.setVisibility(View.INVISIBLE);
                        }
                    },
                    null
                );
            }
        });

        if (shouldShowAd()) {
            // The ad slot asks for its ad; each provider without one is told to onAdError.
            ProduceAdCallback adSettings = new ProduceAdCallback(this);
            new NativeAdLoader(adSettings.getAdOrder(), adSettings.getAdMobUnitId(), adSettings::onAdError).load();
        }
    }

    public final void notifyProduceDone() {
        // Without a promo app, no impression is logged and the hint does not move.
        if (promoApp != null) {
            FlurryAgentUtils.logCrossPromotionImpression(promoApp, 1);

            animateHintContainer(true);
        }
    }

    /**
     * Re-anchors the hint container with an animated transition.
     */
    public final void animateHintContainer(boolean open)
    {
        // Returns without change before onCreate, while rootView is still null, or when the layout
        // lacks either view.
        if (rootView == null
                || findViewById(R.id.produce_hint_container) == null
                || findViewById(R.id.produce_progress_ad_container) == null)
        {
            return;
        }

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootView);
        // Both vertical anchors are cleared first so the new ones do not combine with the old.
        constraintSet.clear(R.id.produce_hint_container, ConstraintSet.TOP);
        constraintSet.clear(R.id.produce_hint_container, ConstraintSet.BOTTOM);
        if (open)
        {
            constraintSet.connect(R.id.produce_hint_container, ConstraintSet.BOTTOM, R.id.produce_progress_ad_container, ConstraintSet.TOP);
        }
        else
        {
            // 0 is ConstraintSet.PARENT_ID, so the container is centred vertically in the root
            // view.
            constraintSet.centerVertically(R.id.produce_hint_container, 0);
        }

        Transition transition = new androidx.transition.ChangeBounds();
        transition.setInterpolator(new DecelerateInterpolator());
        transition.setDuration(300);
        // Must come before applyTo so the constraint change is captured and animated over 300 ms.
        TransitionManager.beginDelayedTransition(rootView, transition);

        constraintSet.applyTo(rootView);
    }

    @Override
    public void setProgress(int valueInPercent) {
        super.setProgress(valueInPercent);
        // E.g. 42 shows "42%" next to the bar.
        if (progressBar != null) progressBar.setProgress(valueInPercent);
        if (percentageView != null) {
            percentageView.setText(valueInPercent + "%");
            percentageView.setContentDescription("[AID]" + valueInPercent);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Only stored here; the title view is updated in show().
        this.title = title.toString();
    }

    @Override
    public void show() {
        super.show();
        // The first show() runs onCreate, so titleView exists here; a null title hides it.
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        }
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logFormatted(String msg, Object... args) {
        // msg is a String.format pattern filled from args and logged at info level.
        logInfo(String.format(msg, args));
    }
}
