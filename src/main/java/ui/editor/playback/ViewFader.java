/*
 * Fades a set of views in and out together by animating their alpha. After show, each view posts a
 * hide that runs three seconds later unless autoHide is off.
 */
package ui.editor.playback;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class ViewFader {
    public final List<View> views = new ArrayList<>();

    public boolean visible;

    public boolean autoHide = true;

    // one shared instance so that removeCallbacks finds the posted runnable
    private final Runnable hideRunnable = this::hide;

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Replaces the previous set and drops null entries.
     */
    public void setViews(View... input) {
        views.clear();
        for (View v : input) {
            if (v == null)
                continue;

            views.add(v);
        }
    }

    public void show() {
        this.visible = true;
        for (View view : views) {
            if (view == null)
                continue;

            view.animate()
                    .alpha(1)
                    .setDuration(100)
                    .setInterpolator(new AccelerateInterpolator()).start();


            // Removing before posting restarts the 3000 ms countdown on each show instead of
            // queuing several hides.
            if (autoHide) {
                view.removeCallbacks(hideRunnable);
                view.postDelayed(hideRunnable, 3000);
            }
        }
    }

    public void hide() {
        // The flag changes at once, before the 1000 ms fade finishes. Only alpha is animated;
        // visibility is never changed.
        this.visible = false;
        for (View view : views) {
            if (view == null)
                continue;

            view.removeCallbacks(hideRunnable);
            view.animate()
                    .alpha(0)
                    .setDuration(1000)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }
}
