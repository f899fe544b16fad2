/*
 * Fades a main view and optional extra views in and out together, and hides them after a delay.
 * show and hide first cancel any pending auto hide, then post either an animation or an instant
 * change to the shared handler. The AutoHideBase listeners update visibility as animations run,
 * and toggle reads that state to choose show or hide. Every action is skipped unless isActive.
 */
package app.view.overlay;

import android.view.MotionEvent;
import android.view.View;

public class AutoHideController extends AutoHideBase {

    public final View mainView;

    public final View[] extraViews;

    public boolean autoHide = true;

    public boolean transparent;

    public boolean forceAnimate;

    /**
     * Auto hide delay, in milliseconds, for postDelayed.
     */
    public final int hideDelay = 3000;

    public final ShowListener extraShowListener;

    public final ShowListener mainShowListener;

    public final HideListener extraHideListener;

    public final HideListener mainHideListener;

    /**
     * Down shows the overlay; up shows it again and starts the timer, so it stays while the finger
     * is down and hides 3000 ms after release. All events are consumed.
     */
    public final View.OnTouchListener showTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    AutoHideController.this.show();
                    break;
                case MotionEvent.ACTION_UP:
                    AutoHideController.this.show().scheduleAutoHide();
            }
            // Consume the event.
            return true;
        }
    };

    /**
     * Toggles on finger up only; other actions are consumed with no effect.
     */
    public final View.OnTouchListener toggleTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    AutoHideController.this.toggle();
            }
            // Consume the event.
            return true;
        }
    };

    public final View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AutoHideController.this.toggle();
        }
    };

    /**
     * True only when mainView and at least one extra view are non-null; forceAnimate can activate
     * the controller otherwise.
     */
    public boolean canAnimate;

    public AutoHideController(final View[] extraViews, final View mainView, final boolean autoHide) {
        this.extraViews = extraViews;
        this.mainView = mainView;
        this.autoHide = autoHide;

        // Finds the first non-null extra view, e.g. b in {null, b}. The extra listeners switch
        // only this view between VISIBLE and GONE; other extra views change alpha only.
        View test = null;
        if (extraViews != null)
            for (View singleExtra: extraViews)
                if (singleExtra != null) {
                    test = singleExtra;
                    break;
                }

        canAnimate = test != null && mainView != null;

        extraShowListener = new ShowListener(test);
        mainShowListener = new ShowListener(mainView);
        extraHideListener = new HideListener(test);
        mainHideListener = new HideListener(mainView);
    }

    public final boolean isActive() {
        return canAnimate || forceAnimate;
    }

    @Override
    public void hide() {
        hide(true);
    }

    public final void hide(final boolean animated) {
        if (!isActive()) return;

        // Cancels a pending auto hide so it cannot fire after this call.
        handler.removeCallbacks(hideRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (animated) {
                    if (extraViews != null)
                        for (View singleExtra : extraViews)
                            if (singleExtra != null)
                                singleExtra.animate().setInterpolator(accelerateInterpolator).setListener(extraHideListener).alpha(0).start();

                    mainView.animate().setInterpolator(accelerateInterpolator).setListener(mainHideListener).alpha(0).start();
                } else {
                    if (extraViews != null)
                        for (View singleExtra : extraViews)
                            if (singleExtra != null) {
                                // Clearing the listener before cancel stops a running animation's
                                // listener from changing state. visibility is set directly below
                                // instead, and View visibility is left as it was.
                                singleExtra.animate().setListener(null).cancel();
                                singleExtra.setAlpha(0);
                            }

                    mainView.animate().setListener(null).cancel();
                    mainView.setAlpha(0);
                    AutoHideController.this.visibility = Visibility.INVISIBLE;
                }
            }
        });
    }

    public void scheduleAutoHide() {
        // Restarts the 3000 ms timer, so repeated calls push the hide back.
        if (!autoHide) return;

        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, hideDelay);
    }

    public void setForceAnimate(final boolean forceAnimate) {
        this.forceAnimate = forceAnimate;
    }

    public AutoHideController show() {
        return show(true);
    }

    public final AutoHideController show(final boolean animated) {
        if (!isActive()) return this;

        // When transparent, the main view stays at alpha 0 even when shown; otherwise it fades to
        // 0.99. Extra views always go to 1.
        final float alpha = transparent ? 0.0f : 0.99f;

        handler.removeCallbacks(hideRunnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (animated) {
                    if (extraViews != null)
                        for (View singleExtra : extraViews)
                            if (singleExtra != null)
                                singleExtra.animate().setInterpolator(decelerateInterpolator).setListener(extraShowListener).alpha(1).start();

                    mainView.animate().setInterpolator(decelerateInterpolator).setListener(mainShowListener).alpha(alpha).start();
                } else {
                    if (extraViews != null)
                        for (View singleExtra : extraViews)
                            if (singleExtra != null) {
                                singleExtra.animate().setListener(null).cancel();
                                singleExtra.setAlpha(1);
                            }

                    mainView.animate().setListener(null).cancel();
                    // No ShowListener start callback runs on this path, so the main view is made
                    // VISIBLE here; extra views keep their current visibility.
                    mainView.setVisibility(View.VISIBLE);
                    mainView.setAlpha(alpha);
                    AutoHideController.this.visibility = Visibility.VISIBLE;
                }
            }
        });

        // Returned for chaining, as in show().scheduleAutoHide().
        return this;
    }

    public void setTransparent(final boolean transparent) {
        this.transparent = transparent;
    }

    public void toggle() {
        // HIDING and INVISIBLE lead to show plus auto hide; VISIBLE and SHOWING lead to hide.
        // visibility changes only once the posted work runs, so a quick second toggle sees the old
        // state.
        switch (visibility) {
            case HIDING:
            case INVISIBLE:
                show().scheduleAutoHide();
                break;
            default:
                hide();
        }
    }

}
