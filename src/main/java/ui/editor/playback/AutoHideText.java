/*
 * Shows a message in a text view and hides it again after a delay, using fade animations. showText
 * sets the text, then HideTimer.show cancels any pending hide and fades the view in. schedule then
 * posts the inherited hideRunnable after delay milliseconds, so each new message restarts the
 * countdown. With a null text view the helper is disabled and showText does nothing.
 */
package ui.editor.playback;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.view.overlay.AutoHideBase;

public class AutoHideText {

    public final TextView textView;

    public final HideTimer timer = new HideTimer();

    public boolean enabled;



    public AutoHideText(TextView tv) {
        this.textView = tv;
        this.enabled = tv != null;
    }
    
    public boolean isEnabled() {
        return enabled;
    }

    public AutoHideText setHideDelay(int delay) {
        HideTimer.setDelay(timer, delay);
        return this;
    }

    public static TextView getTextView(AutoHideText autoHideText) {
        return autoHideText.textView;
    }

    public void showText(String text) {
        if (!isEnabled())
            return;

        textView.setText(text);

        timer.show().schedule();
    }

    public class HideTimer extends AutoHideBase {
        /**
         * Delay in milliseconds before the hide is posted. It is 1000 unless setHideDelay changes
         * it.
         */
        public int delay = 1000;

        public static int setDelay(HideTimer timer, int delay) {
            timer.delay = delay;
            return delay;
        }

        @Override
        public void hide() {
            // Cancels any hide still pending before setting the view to GONE and playing the
            // fade-out.
            handler.removeCallbacks(hideRunnable);

            getTextView(AutoHideText.this).setVisibility(View.GONE);

            Animation fadeout = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.fadeout);
            getTextView(AutoHideText.this).startAnimation(fadeout);
        }

        public void schedule() {
            // Removing first keeps at most one hide pending, so two schedule calls still hide
            // once, delay ms after the last call.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, delay);
        }

        public HideTimer show() {
            handler.removeCallbacks(hideRunnable);

            getTextView(AutoHideText.this).clearAnimation();
            getTextView(AutoHideText.this).setVisibility(View.VISIBLE);

            Animation fadein = AnimationUtils.loadAnimation(App.getAppContext(), R.anim.fadein);
            getTextView(AutoHideText.this).startAnimation(fadein);

            return this;
        }
    }
}
