/*
 * Holds the fade state shared by auto-hiding overlays. The listeners track the animation phase:
 * SHOWING or HIDING when an animation starts, VISIBLE or INVISIBLE when it ends. The show listener
 * makes its view VISIBLE at the start, and the hide listener sets it GONE at the end. hideRunnable
 * calls the subclass's hide so that a hide can be posted with a delay.
 */
package app.view.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public abstract class AutoHideBase {
    public static enum Visibility {
        VISIBLE, SHOWING, HIDING, INVISIBLE
    }

    public Visibility visibility = Visibility.INVISIBLE;

    /**
     * Handler() binds to the Looper of the thread that first loads this class. One handler serves
     * every instance, so all posted show and hide work runs on that thread.
     */
    public static final Handler handler = new Handler();

    public final class HideListener extends AnimatorListenerAdapter {
        public final View view;

        public HideListener(final View view) {
            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The listener has no field of its own, so both names write the enclosing overlay's
            // state.
            visibility = AutoHideBase.this.visibility = Visibility.INVISIBLE;
            // The view is null when the controller had no non-null extra view.
            if (view != null)
                view.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            visibility = AutoHideBase.this.visibility = Visibility.HIDING;
        }
    }

    public final class ShowListener extends AnimatorListenerAdapter {
        public final View view;

        public ShowListener(final View view) {
            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            visibility = AutoHideBase.this.visibility = Visibility.VISIBLE;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            visibility = AutoHideBase.this.visibility = Visibility.SHOWING;
            if (view != null)
                view.setVisibility(View.VISIBLE);
        }
    }

    public final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    public final TimeInterpolator accelerateInterpolator = new AccelerateInterpolator();

    /**
     * Keeping a single instance lets removeCallbacks cancel a pending auto hide.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            AutoHideBase.this.hide();
        }
    };

    public abstract void hide();
}
