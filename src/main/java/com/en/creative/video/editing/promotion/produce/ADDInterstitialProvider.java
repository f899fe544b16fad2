/*
 * Shows a frameless, full-screen dialog fragment that promotes another app. onCreateView inflates
 * the layout, wires the buttons and places two guidelines by screen aspect ratio. onViewCreated
 * then starts a looping video, and the try-now button opens the promoted app's market URL.
 * launchIn must store the host activity before the view is created, because video setup and the
 * click handler both return early while activity is null.
 */
package com.en.creative.video.editing.promotion.produce;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.res.drawable.Intents;
import analytics.FlurryAgentUtils;
import app.capability.CapabilityDetector;
import app.dialog.LoggingDialogFragment;
import app.promo.CrossPromoApp;
import app.promo.CrossPromoInterstitial;

public class ADDInterstitialProvider extends LoggingDialogFragment implements CrossPromoInterstitial.CrossPromoHost {

    public static final String TAG = ADDInterstitialProvider.class.getSimpleName();

    public Activity activity;
    public Dialog dialog;

    /**
     * The style is set in the constructor so it is already in place when onCreateDialog builds the
     * dialog.
     */
    public ADDInterstitialProvider() {
        super();
        setStyle(STYLE_NO_FRAME, R.style.NoTitleFullscreenDialog);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onTryNowClick(View v) {
        // Without an activity from launchIn there is nothing to start the URL intent from, so the
        // click does nothing.
        if (activity == null) {
            return;
        }
        // The referrer is joined with "&", which presumes the market URL already carries a query
        // part.
        String url = getPromoApp().getMarketUrl() + "&referrer=utm_source%3Dcl_app_cross%26utm_campaign%3DACDA_ADD_interstitial";
        // The click is logged only when openUrl reports that the URL was opened.
        if (Intents.openUrl(activity, url)) {
            FlurryAgentUtils.logCrossPromotionClick(getPromoApp(), 8);
        }
    }

    @Override
    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupVideo(view);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before any content is added to the window, and here it runs
        // before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void launchIn(Activity activity) {
        // Only stores the activity; showing the fragment is left to the caller.
        this.activity = activity;
    }

    @Override
    public CrossPromoApp getPromoApp() {
        return CrossPromoApp.AD_DIRECTOR;
    }

    public final void setupLayout(View view) {
        (view.findViewById(R.id.close)).setOnClickListener(view1 -> onCloseClick(view1));
        (view.findViewById(R.id.tryNowButton)).setOnClickListener(view12 -> onTryNowClick(view12));

        Guideline guideline1 = (Guideline) view.findViewById(R.id.guideline_top);
        Guideline guideline2 = (Guideline) view.findViewById(R.id.guideline_bottom);
        // Guidelines are placed according to the screen aspect ratio (width / height)
        float scale = ((float) App.getContextSource().getScreenWidth()) / App.getContextSource().getScreenHeight();
        // On ARC devices the dp sizes from the configuration replace the pixel sizes from the
        // context source.
        if (CapabilityDetector.isArcDevice()) {
            scale = App.getAppResources().getConfiguration().screenWidthDp / (App.getAppResources().getConfiguration().screenHeightDp * 1.0f);
        }
        // Bands are checked from widest to narrowest, and the first threshold below the ratio
        // wins. The widest band also re-anchors the title to the bottom of the close button,
        // clearing topToBottom so the two vertical constraints don't conflict.
        if (scale > 0.6d) {
            guideline1.setGuidelinePercent(0.15f);
            guideline2.setGuidelinePercent(0.85f);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.findViewById(R.id.topTitle).getLayoutParams();
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = R.id.close;

            view.findViewById(R.id.topTitle).setLayoutParams(params);
        } else if (scale > 0.56d) {
            guideline1.setGuidelinePercent(0.2f);
            guideline2.setGuidelinePercent(0.8f);
        } else if (scale > 0.46d) {
            guideline1.setGuidelinePercent(0.22f);
            guideline2.setGuidelinePercent(0.78f);
        } else if (scale > 0.42d) {
            guideline1.setGuidelinePercent(0.25f);
            guideline2.setGuidelinePercent(0.75f);
        } else {
            // Ratios of 0.42 or less fall back to the same 20/80 split as the 0.56 band.
            guideline1.setGuidelinePercent(0.2f);
            guideline2.setGuidelinePercent(0.8f);
        }
    }

    public final void setupVideo(View view) {
        // If launchIn was never called, no video is set up.
        if (activity == null) {
            return;
        }

        VideoView videoView = view.findViewById(R.id.videoView);
        videoView.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/2131755019"));
        // Looping and start go in the prepared callback because playback can only begin once the
        // media is prepared.
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            mp.start();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.dialog_interstitial_cross_promotion, null);
        setupLayout(view);
        return view;
    }

    @Override
    public Fragment getPromoFragment() {
        return this;
    }

}
