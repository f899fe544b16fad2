/*
 * A waiting dialog that can stay invisible for a delay before it appears, so short waits show
 * nothing. show() clears dimmed and posts dimRunnable when a delay is set. onAttachedToWindow then
 * makes the window fully transparent with no dim. dimRunnable later restores full opacity and a
 * 0.6 dim, and detaching removes a reveal that is still pending. Builder gathers cancelability,
 * delay and listeners, then applies them in order through static helpers that call the instance
 * setters.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.en.creative.video.editing.R;

import app.image.ActivityUtils;
import androidx.appcompat.app.AppCompatDialog;

public class WaitingDialog extends AppCompatDialog {

    public long delayMillis;

    /**
     * True means the dialog draws normally. show() clears it only when a delay is set, and
     * dimRunnable sets it back.
     */
    public boolean dimmed = true;

    public final Runnable dimRunnable = new Runnable() {
        @Override
        public void run() {
            // Set even when the window is gone, so a later attach does not hide the dialog again.
            dimmed = true;

            Window window = getWindow();

            if (window == null) {
                return;
            }

            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.6f;
            window.setAttributes(attrs);
            window.getDecorView().setAlpha(1.0f);
        }
    };

    public final Handler handler;

    public interface CancelListener {

        void onCancel(WaitingDialog dialog);
    }

    public interface DismissListener {

        void onDismiss();
    }

    public static class Builder {

        public Context context;

        public boolean cancelable;

        public long delayMillis;

        public CancelListener cancelListener;

        public DismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public WaitingDialog build() {
            WaitingDialog dialog;
            // Each with* helper returns the same instance, so the chain configures this one
            // dialog. Null listeners are allowed; they just notify nobody.
            dialog = new WaitingDialog(context, cancelable);
            dialog = withDelay(dialog, delayMillis);
            dialog = withDismissListener(dialog, dismissListener);
            dialog = withCancelListener(dialog, cancelListener);
            return dialog;
        }

        public WaitingDialog show2() {
            WaitingDialog dialog;
            dialog = build();
            dialog.show();
            return dialog;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setDelay(long delay) {
            delayMillis = delay;
            return this;
        }

        public Builder setCancelListener(CancelListener listener) {
            cancelListener = listener;
            return this;
        }
    }

    public static WaitingDialog withDelay(WaitingDialog dialog, long delayMillis) {
        return dialog.setDelayMillis(delayMillis);
    }

    public static WaitingDialog withDismissListener(WaitingDialog dialog, final DismissListener listener) {
        return dialog.applyDismissListener(listener);
    }

    public static WaitingDialog withCancelListener(WaitingDialog dialog, final CancelListener listener) {
        return dialog.applyCancelListener(listener);
    }

    public WaitingDialog(Context context, boolean cancelable) {
        super(context, R.style.WaitingDialog);
        supportRequestWindowFeature(1);
        setContentView(R.layout.view_waiting_dialog);
        setCancelable(cancelable);
        // Built on the context's main looper, so dimRunnable runs on the UI thread whichever
        // thread creates the dialog.
        handler = new Handler(context.getMainLooper());
    }

    private void notifyCancel(CancelListener listener, DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    public final WaitingDialog setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
        return this;
    }

    public final WaitingDialog applyCancelListener(final CancelListener listener) {
        // The wrapper hands the listener this WaitingDialog rather than the plain DialogInterface.
        // Calling this again replaces the earlier listener.
        super.setOnCancelListener(dialog -> notifyCancel(listener, dialog));
        return this;
    }

    public final WaitingDialog applyDismissListener(final DismissListener listener) {
        super.setOnDismissListener(dialog -> {
            if (listener != null) {
                listener.onDismiss();
            }
        });

        return this;
    }

    @Override
    public void onAttachedToWindow() {
        // With no pending delay, the window is left as the style draws it.
        if (dimmed) {
            return;
        }

        Window window = getWindow();

        if (window == null) {
            return;
        }

        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.dimAmount = 0.0f;
        window.setAttributes(attrs);
        // Zero dim and alpha 0 keep the window attached but invisible until dimRunnable reveals
        // it.
        window.getDecorView().setAlpha(0);
    }

    @Override
    public void onDetachedFromWindow() {
        // Without this, a reveal still queued would run after the window is gone.
        handler.removeCallbacks(dimRunnable);
    }

    @Override
    public void show() {
        // A second show() while already visible returns before touching the delay, so it cannot
        // hide the dialog again.
        if (isShowing()) {
            return;
        }

        // With a delay the dialog stays invisible until the delay has passed
        if (delayMillis > 0) {
            dimmed = false;
            handler.postDelayed(dimRunnable, delayMillis);
        }

        // The delayed reveal is posted before this check, so it stays queued even when showing is
        // skipped for a finishing activity.
        if (ActivityUtils.isActivityFinishing(ActivityUtils.getActivity(getContext()))) {
            return;
        }

        super.show();
    }
}
