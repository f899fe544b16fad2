/*
 * Builds and shows app-styled dialogs: a message dialog with optional title, buttons and checkbox,
 * a single text-input dialog, and a dialog around any layout supplied by the caller. Each builder
 * inflates its own layout, fills or hides views through the shared static helpers, and wires its
 * buttons before it calls show. Every show path first returns silently when ActivityUtils reports
 * the activity unusable. The message and custom dialogs post their build onto the activity's UI
 * thread. The input dialog builds directly, so its caller must already be on that thread.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.image.ActivityUtils;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.google.android.material.textfield.TextInputLayout;

public class AlertDialogs {

    /**
     * Shows a dialog with the default title and button texts, where both buttons only dismiss it.
     */
    public static void showMessageDialog(final Activity activity, final CharSequence msg) {
        new MessageDialogBuilder(activity, msg).showOnUiThread();
    }

    /**
     * The callback serves twice: it names the layout to inflate, and it then receives the inflated
     * view and dialog before the dialog is shown.
     */
    public static void showCustomDialog(final Activity activity,
                                        final LayoutCallback viewCallback) {
        new CustomViewDialog(activity, viewCallback.getLayoutRes(), viewCallback).showOnUiThread();
    }

    private static void setTextOnView(View parent, int viewId, CharSequence text) {
        TextView view = parent.findViewById(viewId);
        view.setText(text);
    }

    /**
     * The size is read in raw pixels, not scaled units, so a value of 42 means 42 px on every
     * screen density.
     */
    private static void setTextSizeOnView(View parent, int viewId, float textSize) {
        TextView view = parent.findViewById(viewId);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Null and "" both count as empty, and the view is then removed from layout (GONE), not just
     * left blank.
     */
    private static void setOptionalText(View parent, int viewId, String text) {
        if (TextUtils.isEmpty(text)) {
            parent.findViewById(viewId).setVisibility(View.GONE);
        } else {
            setTextOnView(parent, viewId, text);
        }
    }

    // Hides the message view and pads the title when the message is empty.
    private static void applyEmptyMessageLayout(View parent, CharSequence message) {
        // A null message returns here and leaves the message view visible. Only a non-null,
        // zero-length message collapses it. For example, at density 2.0 the padding is (int)(20 *
        // 2.0) = 40 px on all four sides of the title.
        if (message == null || message.length() > 0) {
            return;
        }
        parent.findViewById(R.id.dialog_message).setVisibility(View.GONE);
        int padding = (int) (20 * App.getAppResources().getDisplayMetrics().density);
        View title = parent.findViewById(R.id.dialog_title);
        title.setPadding(padding, padding, padding, padding);
    }

    private static void enableLinks(View parent, int id) {
        TextView textView = parent.findViewById(id);
        // Without a movement method, links inside the message text are drawn but cannot be tapped.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static class InputDialogBuilder {

        private final Activity activity;
        private final InputCallback callback;
        private String title;
        private String hint;
        private String text;
        private boolean singleLine = true;
        /**
         * -1 means no limit: any value of 0 or below turns off both the counter and the length
         * filter in show().
         */
        private int maxLength = -1;
        private String negativeText;
        private String positiveText;

        public interface InputCallback {

            void onConfirm(String text);
        }

        public InputDialogBuilder(Activity activity, InputCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        public InputDialogBuilder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public InputDialogBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public InputDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public InputDialogBuilder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        /**
         * Each call inflates a new view and creates a new dialog, so the builder can be shown more
         * than once with the same settings.
         */
        public void show() {
            if (ActivityUtils.isActivityUnusable(activity)) {
                return;
            }
            @SuppressLint("InflateParams")
            final View view = LayoutInflater.from(activity).inflate(R.layout.view_customize_input_dialog, null);
            final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CommonAlertDialogStyle)
                    .setView(view).create();
            setOptionalText(view, R.id.dialog_title, title);
            // The hint goes both into a separate hint view, which is hidden when the hint is
            // empty, and into the EditText's own hint below.
            setOptionalText(view, R.id.dialog_edithint, hint);

            TextInputLayout inputLayout = view.findViewById(R.id.dialog_text_inputlayout);
            // For example, with maxLength 20 the counter reads "n/20", and the filter below stops
            // typing or pasting past 20 characters. With the default -1, neither is applied.
            inputLayout.setCounterEnabled(maxLength > 0);
            inputLayout.setCounterMaxLength(maxLength);

            final EditText editText = view.findViewById(R.id.dialog_edittext);
            editText.setText(text);
            editText.setHint(hint);
            editText.setSingleLine(singleLine);
            // Focus and selection come before the soft-input mode is set, so the keyboard opens on
            // the field with any preset text selected and ready to be replaced.
            editText.requestFocus();
            editText.selectAll();
            if (maxLength > 0) {
                editText.setFilters(
                        new InputFilter[]{
                                new InputFilter.LengthFilter(maxLength)
                        }
                );
            }
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done key routes through the positive button's click, so the same
                    // empty-text check and dismissal apply to both paths.
                    if (EditorInfo.IME_ACTION_DONE == actionId) {
                        view.findViewById(R.id.dialog_positive).performClick();
                        return true;
                    }
                    return false;
                }
            });

            if (!TextUtils.isEmpty(positiveText)) {
                AlertDialogs.setTextOnView(view, R.id.dialog_positive, positiveText);
            }
            if (!TextUtils.isEmpty(negativeText)) {
                AlertDialogs.setTextOnView(view, R.id.dialog_negative, negativeText);
            }
            view.findViewById(R.id.dialog_positive).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty input does nothing, and the dialog stays open. The callback
                            // runs before the dismiss, so it sees the dialog still showing.
                            if (editText.length() > 0) {
                                callback.onConfirm(editText.getText().toString());
                                dialog.dismiss();
                            }
                        }
                    });

            view.findViewById(R.id.dialog_negative).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // cancel() rather than dismiss() marks this as a cancellation, the
                            // same as touching outside or pressing back, and onConfirm is not
                            // called.
                            dialog.cancel();
                        }
                    });
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            // getWindow() is checked for null before the keyboard is requested to be visible when
            // the dialog appears.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            dialog.show();
        }
    }

    public static class CustomViewDialog {

        private final Activity activity;
        private final ViewCallback callback;
        private final int layoutRes;
        private final int themeRes;

        public interface ViewCallback {

            void onViewReady(View view, AlertDialog dialog);
        }

        public CustomViewDialog(final Activity activity, final int layoutRes,
                                final ViewCallback callback) {
            // Uses the same shared style as the other two dialog builders.
            this(activity, layoutRes, R.style.CommonAlertDialogStyle, callback);
        }

        public CustomViewDialog(final Activity activity, final int layout, final int themeRes,
                                final ViewCallback callback) {
            this.activity = activity;
            this.layoutRes = layout;
            this.callback = callback;
            this.themeRes = themeRes;
        }

        private void show() {
            if (ActivityUtils.isActivityUnusable(activity)) {
                return;
            }
            // The null parent means the layout's root ignores its own layout params. The dialog
            // window sizes the view instead.
            final View view = LayoutInflater.from(activity).inflate(layoutRes, null);
            final AlertDialog dialog = new AlertDialog.Builder(activity, themeRes).setView(view).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setOwnerActivity(activity);
            dialog.setOwnerActivity(activity);
            // The callback runs before show(), so it can fill views, attach listeners, and keep
            // the dialog reference for its own dismiss calls. A null callback shows the bare
            // layout.
            if (callback != null) {
                callback.onViewReady(view, dialog);
            }
            dialog.show();
        }

        public void showOnUiThread() {
            // runOnUiThread runs the task at once when called on the UI thread, and posts it
            // otherwise. In the second case the dialog appears after this method returns.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomViewDialog.this.show();
                }
            });
        }
    }

    public static class MessageDialogBuilder {

        private boolean cancelable = true;
        private Runnable cancelAction;
        private String checkboxText;
        private boolean checked = false;
        private CompoundButton.OnCheckedChangeListener checkedListener;
        private boolean cancelOnTouchOutside = true;
        private DialogInterface.OnDismissListener dismissListener;
        private final Activity activity;
        /**
         * Assigned only inside buildAndShow, so it stays null until the posted build has run.
         */
        private AlertDialog dialog;
        private CharSequence message;
        private Runnable negativeAction;
        private String negativeText;
        /**
         * 0 (the default) keeps the layout's own text size. Only positive values are applied, in
         * pixels.
         */
        private float negativeTextSize;
        private Runnable positiveAction;
        private String positiveText;
        private float positiveTextSize;
        private String title;

        public MessageDialogBuilder(Activity activity, CharSequence message) {
            this.activity = activity;
            this.message = message;
        }

        public MessageDialogBuilder setCancelAction(Runnable cancelAction) {
            this.cancelAction = cancelAction;
            return this;
        }

        public MessageDialogBuilder setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
            this.cancelOnTouchOutside = cancelOnTouchOutside;
            return this;
        }

        public MessageDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * A null text hides the checkbox. Any non-null text, even "", shows it with the given
         * initial state and listener.
         */
        public MessageDialogBuilder setCheckBox(String text, boolean checked,
                                                CompoundButton.OnCheckedChangeListener listener) {
            checkboxText = text;
            this.checked = checked;
            checkedListener = listener;
            return this;
        }

        public boolean isShowing() {
            // Returns false both before the first build and after dismissal. Because
            // showOnUiThread may post the build, it can still be false just after that call.
            return dialog != null && dialog.isShowing();
        }

        public MessageDialogBuilder setDismissListener(DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public MessageDialogBuilder setNegativeAction(Runnable negativeAction) {
            this.negativeAction = negativeAction;
            return this;
        }

        public MessageDialogBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        /**
         * Sets the text and the size together. The size is in pixels, as used by
         * setTextSizeOnView.
         */
        public MessageDialogBuilder setNegativeTextWithSize(String text, float size) {
            negativeText = text;
            negativeTextSize = size;
            return this;
        }

        public MessageDialogBuilder setPositiveAction(Runnable positiveAction) {
            this.positiveAction = positiveAction;
            return this;
        }

        public MessageDialogBuilder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public MessageDialogBuilder setPositiveTextWithSize(String text, float size) {
            positiveText = text;
            positiveTextSize = size;
            return this;
        }

        private void buildAndShow() {
            if (ActivityUtils.isActivityUnusable(activity)) {
                return;
            }
            @SuppressLint("InflateParams") final View view = LayoutInflater.from(activity)
                    .inflate(R.layout.view_customize_alert_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CommonAlertDialogStyle)
                    .setView(view);
            // Assigned before the click listeners below run, because each of them dismisses the
            // dialog through this field.
            dialog = builder.create();
            final View messageRegion = view.findViewById(R.id.dialog_message_region);
            messageRegion.addOnLayoutChangeListener((changedView, left, top, right, bottom,
                                                     oldLeft, oldTop, oldRight, oldBottom) -> {
                int sHeight = changedView.getHeight();
                // Caps the message area at five sevenths of the screen height. The multiply comes
                // before the integer divide, so 1400 px gives 1400 * 5 / 7 = 1000 px. The new
                // params keep the region below the title. Once the height equals the cap, the next
                // layout no longer passes the check, so the params are not replaced again.
                int maxHeight = activity.getResources().getDisplayMetrics().heightPixels * 5 / 7;
                if (sHeight > maxHeight) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.dialog_title);
                    messageRegion.setLayoutParams(layoutParams);
                }

            });
            AlertDialogs.setOptionalText(view, R.id.dialog_title, title);
            AlertDialogs.setTextOnView(view, R.id.dialog_message, message);
            // Runs after the text is set and before links are enabled. An empty message collapses
            // its view here.
            AlertDialogs.applyEmptyMessageLayout(view, message);
            AlertDialogs.enableLinks(view, R.id.dialog_message);
            view.findViewById(R.id.dialog_positive).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (positiveAction != null) {
                                positiveAction.run();
                            }
                            // The action runs before the dismiss, so it sees the dialog still
                            // showing, and the dismiss listener fires after it.
                            dialog.dismiss();
                        }
                    });
            if (positiveTextSize > 0) {
                AlertDialogs.setTextSizeOnView(view, R.id.dialog_positive, positiveTextSize);
            }
            if (negativeTextSize > 0) {
                AlertDialogs.setTextSizeOnView(view, R.id.dialog_negative, negativeTextSize);
            }
            // An empty positive text keeps the button label from the layout. A missing negative
            // text behaves differently: setOptionalText below hides that button.
            if (!TextUtils.isEmpty(positiveText)) {
                AlertDialogs.setTextOnView(view, R.id.dialog_positive, positiveText);
            }
            view.findViewById(R.id.dialog_negative).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (negativeAction != null) {
                                negativeAction.run();
                            }
                            dialog.dismiss();
                        }
                    });
            // Without a negative text, only the positive button is left, so the dialog can be
            // closed only by it, by back, or by touching outside, depending on the cancel flags.
            AlertDialogs.setOptionalText(view, R.id.dialog_negative, negativeText);

            if (checkboxText != null) {
                CheckBox checkbox = view.findViewById(R.id.dialog_checkbox);
                checkbox.setText(checkboxText);
                checkbox.setChecked(checked);
                checkbox.setOnCheckedChangeListener(checkedListener);
            } else {
                view.findViewById(R.id.dialog_checkbox).setVisibility(View.GONE);
            }

            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            dialog.setCancelable(cancelable);
            // The dismiss listener fires however the dialog closes: either button, back, or touch
            // outside.
            dialog.setOnDismissListener(dismissListener);
            // The cancel action runs only for back or touch outside, which cancel the dialog. Both
            // buttons call dismiss(), so they never trigger it.
            if (cancelAction != null) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelAction.run();
                    }
                });
            }
            dialog.show();
        }

        public void showOnUiThread() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Builds a new dialog on every call and replaces the dialog field, so
                    // isShowing tracks only the most recent one.
                    MessageDialogBuilder.this.buildAndShow();
                }
            });
        }


        public MessageDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Lets a single object supply both the layout resource and the view setup, which is the form
     * showCustomDialog takes.
     */
    public interface LayoutCallback extends CustomViewDialog.ViewCallback {
        int getLayoutRes();
    }

}
