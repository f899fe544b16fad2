/*
 * A progress dialog with its own layout: a title, a progress bar, a percentage label and an
 * optional cancel button. The views exist only after onCreate. A title set earlier waits in
 * pendingTitle, and progress set earlier changes only the base class value. Visible progress
 * updates and completion are posted to a main-looper handler with a 10 ms delay. runWhenReady
 * shows 100%, runs its callback, then dismisses after another 10 ms.
 */
package app.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;

public class StabilizeProgressDialog extends ProgressDialog {
    public TextView percentageView;
    public TextView titleView;
    public ProgressBar progressBar;
    public boolean showCancel;
    public TextView cancelButton;
    public String pendingTitle;
    public Handler handler;
    public View.OnClickListener cancelClickListener;

    public StabilizeProgressDialog(Context context, int theme, boolean showCancel) {
        super(context, theme);
        this.handler = new Handler(Looper.getMainLooper());
        this.showCancel = showCancel;
    }
    public static final String tag = StabilizeProgressDialog.class.getName();

    public void runWhenReady(final Runnable callback) {
        // Before onCreate has found the views, this returns at once and the callback is never run.
        if (progressBar == null || percentageView == null || handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                StabilizeProgressDialog.this.finishThen(callback);
            }
        }, 10L);
    }

    public void setCancelClickListener(View.OnClickListener cancelClickListener) {
        this.cancelClickListener = cancelClickListener;
    }

    public final void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // Called only once the views exist. Progress 42 sets the bar to 42 and the label to "42%".
        percentageView.setText(progress + "%");
    }

    private void updatePercent(int progress) {
        updateProgress(progress);
    }

    private void finishThen(Runnable runnable)  {
        updateProgress(100);
        runnable.run();
        handler.postDelayed(this::dismissNow, 10L);
    }

    private void dismissNow() {
        dismiss();
    }
    public void setTitleText(String text) {
        // Null or empty text goes to pendingTitle whether or not the views exist, so an empty
        // title never clears one already shown.
        if (titleView != null && !TextUtils.isEmpty(text)) {
            titleView.setText(text);
        } else {
            pendingTitle = text;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_stabilize_progress);

        titleView = this.findViewById(R.id.produce_progress_title);
        percentageView = this.findViewById(R.id.produce_progress_percentage);
        progressBar = this.findViewById(R.id.produce_progress_bar);

        cancelButton = this.findViewById(R.id.produce_cancel_button);
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so setCancelClickListener works whether it
                // is called before or after onCreate.
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(view);
                }
            }
        });
        // Applies a title given before the views existed; with null or empty pendingTitle it only
        // stores the value back.
        this.setTitleText(this.pendingTitle);
        return;
    }

    @Override
    public void setProgress(final int progress) {
        super.setProgress(progress);
        if (this.progressBar == null || this.percentageView == null) {
            return;
        }
        if (this.handler == null) {
            return;
        }
        // The value is captured now and shown 10 ms later on the main thread. The base class value
        // changes at once, even when the views are not yet present.
        this.handler.postDelayed(() -> updatePercent(progress), 10L);
    }

}
