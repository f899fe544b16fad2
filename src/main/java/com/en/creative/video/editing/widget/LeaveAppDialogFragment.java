/*
 * Shows a full-screen exit dialog and decides, from purchase access, whether the user can leave
 * through an exit button or through the back key. onCreateView builds it in a fixed order: it
 * inflates the view, reads access into hideExitButton, finds exitButton, sets up the window and
 * clicks, and then shows or hides the button. onResume sizes the window, fades the view in and
 * starts loadAd when the network is up. adTextView and preDrawListener track one pending
 * text-shrink listener, shared by shrinkTextToFit and onDismiss. onPause dismisses the dialog, so
 * it never outlives the fragment's foreground time.
 */
package com.en.creative.video.editing.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.core.PurchaseManager;
import app.dialog.LoggingDialogFragment;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import com.google.android.gms.ads.AdSize;

import java.util.Objects;

/**
 * Exit dialog. Its exit button finishes the host activity and the cancel paths call dismissAllowingStateLoss(). When
 * PurchaseManager.hasAccess() is true, the exit button is hidden and the back key finishes the
 * activity instead.
 */
public class LeaveAppDialogFragment extends LoggingDialogFragment {

    /**
     * Log tag, used by loadAd's failure callback.
     */
    public static final String TAG = LeaveAppDialogFragment.class.getSimpleName();

    /**
     * Set once in onCreateView from PurchaseManager.hasAccess(); both updateExitButton and
     * attachKeyListenerIfNeeded branch on it.
     */
    public boolean hideExitButton = false;
    public View dialogView;
    public TextView exitButton;

    /**
     * Holds the pending shrink listener and the view it is registered on, so that a later
     * shrinkTextToFit call or onDismiss can unregister it; the listener clears both when it
     * finishes.
     */
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    public TextView adTextView;

    /**
     * Filled from remote config by loadAdUnitId during onCreateView, before any onResume can call
     * loadAd.
     */
    public String adUnitId;

    public View.OnKeyListener keyListener = this::handleBackKey;

    /**
     * Other keys return false so normal handling goes on; the back key finishes the host activity
     * and is consumed.
     */
    private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        finishActivity();
        return true;
    }

    /**
     * Update step of the 0 to 1 float fade started in onResume. The cast assumes that float animator.
     */
    private final void updateAlpha(ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue();
        dialogView.setAlpha(alpha);
        dialogView.requestLayout();
    }

    /**
     * Key events go to the focused view, so the view is made focusable in touch mode and focused
     * before the listener is set; a null view is ignored.
     */
    public final void enableKeyListener(View dialogView) {
        if (dialogView != null) {
            dialogView.setFocusableInTouchMode(true);
            dialogView.requestFocus();
            dialogView.setOnKeyListener(keyListener);
        }
    }

    /**
     * Decelerates the layout height from the current measured height to h over 400 ms, writing
     * each frame into the LayoutParams; an unmeasured view starts from 0.
     */
    public final void animateHeight(View view, int h) {
        ValueAnimator anim = ValueAnimator.ofInt(view.getHeight(), h);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = val;
            view.requestLayout();
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(400);
        anim.start();
    }

    /**
     * Does nothing when getActivity() returns null.
     */
    public final void showAdContainer() {
        if (getActivity() == null) {
            return;
        }
        final View adContainer = dialogView.findViewById(R.id.leave_app_dialog_ad_container);
        adContainer.setVisibility(View.VISIBLE);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The banner height is scaled from dp to px; for example, a height of 250 at density 2.0
        // gives 500 px.
        int adHeight = (int) (AdSize.MEDIUM_RECTANGLE.getHeight() * displayMetrics.density);
        animateHeight(adContainer, adHeight);
    }

    public final void attachKeyListenerIfNeeded() {
        // hideExitButton is set in onCreateView before this runs.
        if (hideExitButton) {
            enableKeyListener(dialogView);
        }
    }

    public final void loadAdUnitId() {
        adUnitId = RemoteConfig.getString(RemoteConfigKey.ADMOB_BANNER_UNIT_ID_BACK_KEY_DIALOG);
    }

    /**
     * Allowing state loss lets the dismiss go through even after the instance state has been
     * saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        setCancelable(true);
        // The window is resized on every resume to wrap-content width and the app's screen height.
        setWindowLayout();
        if (dialogView != null) {
            dialogView.setVisibility(View.VISIBLE);
            // Fades dialogView from transparent to opaque over one second, with updateAlpha
            // applying each frame.
            ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
            anim.addUpdateListener(this::updateAlpha);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(1000);
            anim.start();
        }
        if (App.isNetworkAvailable()) {
            loadAd();
        }
    }

    /**
     * Does nothing for a detached view; the cast assumes that the parent is a ViewGroup.
     */
    public final void removeFromParent(View v) {
        ViewParent adContainerParent = v.getParent();
        if (adContainerParent == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) adContainerParent;
        parent.removeView(v);
    }

    /**
     * Empties the ad container and unregisters any shrink listener that is still pending, so it no
     * longer runs on later draws.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Assumes onCreateView has already set dialogView.
        RelativeLayout adNativeAdContainer = (RelativeLayout) dialogView.findViewById(R.id.leave_app_dialog_ad_container);
        adNativeAdContainer.removeAllViews();
        if (adTextView != null && preDrawListener != null) {
            adTextView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.dialog_leave_app_2, container, false);
        // Must be read before updateExitButton and attachKeyListenerIfNeeded, which branch on it.
        hideExitButton = PurchaseManager.hasAccess();
        // Looked up before bindClickListeners and updateExitButton, which dereference it.
        exitButton = dialogView.findViewById(R.id.btn_exit);
        setupWindow();
        bindClickListeners();
        loadAdUnitId();
        updateExitButton();
        attachKeyListenerIfNeeded();
        return dialogView;
    }

    /**
     * Returns early when the fragment has no dialog; otherwise the window's height is set to the
     * app-reported screen height.
     */
    public final void setWindowLayout() {
        if (getDialog() == null) {
            return;
        }

        final Window dialogWindow = Objects.requireNonNull(getDialog().getWindow());
        final int w = ViewGroup.LayoutParams.WRAP_CONTENT;
        final int h = (App.getContextSource().getScreenHeight());
        dialogWindow.setLayout(w, h);
    }

    /**
     * Runs from onCreateView, before the content is attached, as requestWindowFeature requires; it
     * assumes the dialog exists. The fullscreen flag and transparent background leave only the
     * layout's own drawing visible.
     */
    public final void setupWindow() {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getDialog().getWindow();
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void onDismissClicked(View v) {
        finishActivity();
    }

    private void onCancelClicked(View v) {
        dismissAllowingStateLoss();
    }

    /**
     * Taps on the outer view or on the optional cancel button dismiss the dialog, taps on the
     * inner container do nothing, and the exit button finishes the activity.
     */
    public final void bindClickListeners() {
        if (dialogView == null) {
            return;
        }
        View.OnClickListener exitListener = this::onDismissClicked;
        View.OnClickListener cancelListener = this::onCancelClicked;
        View dialogCover = dialogView.findViewById(R.id.leave_app_dialog_container);
        // Consumes taps on the dialog body so they don't reach the cancelling background.
        final View.OnClickListener nullClickListener = v -> {
        };
        dialogCover.setOnClickListener(nullClickListener);
        dialogView.setOnClickListener(cancelListener);
        final View btnCancel = dialogView.findViewById(R.id.btn_cancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(cancelListener);
        }
        exitButton.setOnClickListener(exitListener);
    }

    public final void updateExitButton() {
        if (hideExitButton) {
            exitButton.setVisibility(View.GONE);
            return;
        }
        exitButton.setVisibility(View.VISIBLE);
        // Starts the single-line shrink only while the button is shown.
        shrinkTextToFit(exitButton);
    }

    // Shrinks the text by 10% on each pre-draw pass until it fits on a single line.
    public final void shrinkTextToFit(TextView textView) {
        // Only one listener is tracked, so an earlier one still registered is removed before it is
        // replaced.
        if (adTextView != null && preDrawListener != null) {
            adTextView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        adTextView = textView;
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // For example, 20 px text that wraps to two lines becomes 18 px, then 16.2 px, on
                // later passes until it fits on one line.
                if (textView.getWidth() > 0 && textView.getLineCount() > 1) {
                    float newSize = (float) (textView.getTextSize() * 0.9);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                } else if (textView.getWidth() == 0 && textView.getTextSize() > 0 && textView.getText().length() > 0) {
                    return true;
                } else {
                    textView.setVisibility(View.VISIBLE);
                    textView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // The fields are cleared only if they still refer to this listener, so a newer
                    // listener stays tracked.
                    if (preDrawListener == this && adTextView == textView) {
                        preDrawListener = null;
                        adTextView = null;
                    }
                }
                return true;
            }
        };
        textView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Does nothing once the fragment is detached from its activity.
     */
    public final void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public final void loadAd() {
        String unitId = adUnitId;
        new Object() {
            public void onAdFailedToLoad(int errorCode) {
                Log.e(TAG, "onAdFailedToLoad: " + errorCode);
            }

            public void onAdLoaded() {
            }
        };
    }

}
