/*
 * A DialogFragment base that logs its lifecycle callbacks at verbose level, records a screen view
 * on each resume, and forwards cancel and dismiss events to optional listeners. The Logger2 and
 * ViewHost methods hold no logic of their own. Each passes this fragment to a static helper in
 * Logs or ViewUtils, which does the work.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.analytics2.Analytics;
import app.image.ViewHost;
import app.image.ViewUtils;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;
import java.util.List;

public class LoggingDialogFragment extends DialogFragment implements Logger2, ViewHost {

    /**
     * Optional and replaceable through setOnCancelListener. Null means nobody outside is notified
     * of a cancel.
     */
    public DialogInterface.OnCancelListener cancelListener;

    public DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onPause() {
        super.onPause();
        logVerbose("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the background. It passes the concrete
        // subclass, so each dialog type is reported under its own class rather than this base.
        Analytics.logScreenView(getActivity(), getClass());
        logVerbose("onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logVerboseFormatted("onSaveInstanceState(%s)", outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        logVerbose("onStop");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        logVerboseFormatted("onViewStateRestored(%s)", savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // The superclass runs first, so the fragment's own cancel handling finishes before the
        // external listener sees the event.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logVerboseFormatted("onConfigurationChanged(%s)", newConfig);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Like the cancel path, the superclass dismiss handling runs before the listener.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logVerboseFormatted("onCreate(%s)", savedInstanceState);
    }

    /**
     * Replaces any earlier listener rather than adding one. Pass null to stop notifications.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logVerbose("onDestroy");
    }

    @Override
    public String formatLogWithTime(String message, long time) {
        // Every Logger2 method from here down follows this pattern: it forwards its arguments
        // unchanged and passes this fragment as the logger.
        return Logs.formatWithTime(this, message, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.info(this, message);
    }

    @Override
    public void addViewTo(ViewGroup parent, View view) {
        // The ViewHost methods follow the same pattern. This fragment is passed as the host, and
        // ViewUtils decides how the views are reached.
        ViewUtils.addViewTo(this, parent, view);
    }

    @Override
    public void logDebugFormatted(String format, Object... args) {
        Logs.debugFormatted(this, format, args);
    }

    @Override
    public void logDebug(String message) {
        Logs.debug(this, message);
    }

    @Override
    public String getLogTag() {
        // The tag is computed by Logs from this instance, so subclasses get their tag without
        // overriding this method.
        return Logs.getTag(this);
    }

    @Override
    public void logVerbose(String message) {
        Logs.verbose(this, message);
    }

    @Override
    public void logWarnError(String message, Throwable error) {
        Logs.warnError(this, message, error);
    }

    @Override
    public void logInfoFormatted(String format, Object... args) {
        Logs.infoFormatted(this, format, args);
    }

    @Override
    public void collectViews(View view, List views) {
        // The list is raw, so nothing checks at compile time what ViewUtils puts into it.
        ViewUtils.collectViews(this, view, views);
    }

    @Override
    public String formatLog(String format, Object... args) {
        return Logs.format(this, format, args);
    }

    @Override
    public void logVerboseFormatted(String format, Object... args) {
        Logs.verboseFormatted(this, format, args);
    }

    @Override
    public View findView(int id) {
        return ViewUtils.findView(this, id);
    }

    @Override
    public void logWarn(String message) {
        Logs.warn(this, message);
    }

    @Override
    public void logWarnFormatted(String format, Object... args) {
        Logs.warnFormatted(this, format, args);
    }

    @Override
    public void logDebugError(String message, Throwable error) {
        Logs.debugError(this, message, error);
    }

    @Override
    public void removeViewFrom(ViewGroup parent, View view) {
        ViewUtils.removeViewFrom(this, parent, view);
    }

    @Override
    public String formatLogWithDate(String message, Date date) {
        return Logs.formatWithDate(this, message, date);
    }
}
