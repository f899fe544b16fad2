/*
 * Sends stabilization progress either to a horizontal 0–100 progress dialog or, when a listener is
 * passed, straight to that listener. The dialog exists only if the activity was interactive at
 * construction, so every dialog method checks for null first. The dialog's cancel button dismisses
 * it and then runs the action set through setCancelAction.
 */
package app.stabilizer;

import android.app.ProgressDialog;
import android.view.View;

import com.en.creative.video.editing.R;

import app.dialog.StabilizeProgressDialog;
import app.ui.base.BaseActivity;
import app.audio.recorder.ProgressTask;

public class ProgressHandler {
    public BaseActivity activity;

    public ProgressTask listener;

    public StabilizeProgressDialog dialog;

    public boolean useDialog;

    public boolean transparent;

    public Runnable cancelAction;

    public ProgressHandler(BaseActivity activity, boolean useTransparentBg, ProgressTask<String, Integer, Integer> listener) {
        this.activity = activity;
        // A null listener selects dialog mode. When a listener is given, no dialog is ever
        // created.
        this.useDialog = listener == null;
        this.transparent = useTransparentBg;
        this.listener = listener;

        if (useDialog) createDialog(useTransparentBg);
    }

    public void dismissDialog() {
        if (dialog == null) return;
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void createDialog(boolean useTransparentBg) {
        if (activity == null || !activity.isInteractive()) {
            return;
        }
        dialog = new StabilizeProgressDialog(activity, R.style.ThemeTransparent, useTransparentBg);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setMax(100);
        // A null number format hides the current/max text and leaves only the bar.
        // setCancelable(false) keeps back presses from closing the dialog.
        dialog.setProgressNumberFormat(null);
        dialog.setCancelable(false);
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelAction != null) cancelAction.run();
            }
        });
    }

    public void setCancelAction(Runnable action) {
        this.cancelAction = action;
    }

    public void onError(int errorCode) {
        dismissDialog();
    }

    /**
     * In dialog mode a value is applied only while the dialog is showing, so progress sent before
     * showDialog is dropped.
     */
    public void updateProgress(int progress) {
        if (useDialog && dialog != null && dialog.isShowing()) {
            dialog.setProgress(progress);
        }
        if (!useDialog && listener != null) {
            listener.onProgress(progress);
        }
    }

    public void showDialog() {
        if (dialog != null && useDialog) {
            dialog.show();
        }
    }
}
