/*
 * Base fragment that forwards every Logger2 call to Logs with itself as the source, and writes one
 * verbose line per lifecycle callback through log(). That line carries the fragment's state flags.
 * log() does nothing while logEnabled is false. onResume also reports a screen view to Analytics
 * under the fragment's runtime class. The helpers findViewById2 and setViewsVisible search the
 * fragment's own view and then fall back to the hosting activity.
 */
package app.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.analytics2.Analytics;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;

/**
 * Fragment base that logs every lifecycle callback along with a snapshot of its state. All Logger2
 * methods delegate to Logs with this fragment as the source.
 */
public class LoggingFragment extends Fragment implements Logger2 {
    /**
     * Set to true by the constructor. Setting it to false silences only log(), and so the
     * lifecycle lines. Direct Logger2 calls such as logVerbose still go through.
     */
    public boolean logEnabled;

    public LoggingFragment() {
        this.logEnabled = true;
    }

    @Override
    public String format(final String format, final Object... args) {
        return Logs.format(this, format, args);
    }

    @Override
    public String formatDate(final String format, final Date date) {
        return Logs.formatDate(this, format, date);
    }

    @Override
    public String formatTime(final String format, final long millis) {
        return Logs.formatTime(this, format, millis);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void logError(final String message) {
        Logs.logError(this, message);
    }

    @Override
    public void logErrorFormatted(final String format, final Object... args) {
        Logs.logErrorFormatted(this, format, args);
    }

    @Override
    public void logErrorThrowable(final String message, final Throwable t) {
        Logs.logErrorThrowable(this, message, t);
    }

    @Override
    public void logInfo(final String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logInfoFormatted(final String format, final Object... args) {
        Logs.logInfoFormatted(this, format, args);
    }

    @Override
    public void logVerbose(final String message) {
        Logs.logVerbose(this, message);
    }

    @Override
    public void logVerboseFormatted(final String format, final Object... args) {
        Logs.logVerboseFormatted(this, format, args);
    }

    @Override
    public void logWarn(final String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnFormatted(final String format, final Object... args) {
        Logs.logWarnFormatted(this, format, args);
    }

    @Override
    public void logWarnThrowable(final String message, final Throwable t) {
        Logs.logWarnThrowable(this, message, t);
    }

    /** Looks the view up in this fragment's view first, then in the hosting activity. */
    public final <T extends View> T findViewById2(final int id) {
        // getView() is null before onCreateView returns and after the view is destroyed. In those
        // windows only the activity is searched.
        final View view = this.getView();
        if (view != null) {
            final View found = view.findViewById(id);
            if (found != null) {
                // The cast is unchecked, so asking for the wrong T fails with ClassCastException
                // at the caller's assignment, not here.
                return (T) found;
            }
        }
        if (this.getActivity() != null) {
            // Returns null when neither the fragment view nor the activity has the id, or when the
            // fragment is detached.
            return this.getActivity().findViewById(id);
        }
        return null;
    }

    /**
     * Ids with no matching view are skipped. Hiding uses GONE rather than INVISIBLE, so hidden
     * views also give up their layout space.
     */
    public final void setViewsVisible(final int[] ids, final boolean visible) {
        for (final int id : ids) {
            final View view = this.findViewById2(id);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Setup callbacks call super first and then log, so the state flags show the result of the
        // step.
        this.log(" > onAttach(Context)");
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.log(" > onCreate");
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Logged before super, because the line should appear before any view inflation the super
        // call may do.
        this.log(" > onCreateView");
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onDestroy() {
        // Teardown callbacks log before calling super, so the flags show the state just before the
        // fragment is torn down.
        this.log(" > onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.log(" > onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.log(" > onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first one, so returning to the fragment counts as
        // another screen view.
        Analytics.logScreenView(this.getActivity(), this.getClass());
        this.log(" > onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        this.log(" > onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        this.log(" > onStop");
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.log(" > onViewCreated");
    }

    public final String describeState() {
        // Each flag prints "o" for true and "x" for false. The leading newline puts the block
        // under the message. For example, an added, resumed, visible fragment that is not in a
        // layout prints [o, x] [o, o] [x, x, x].
        return String.format("\n   [Added, InLayout] [Resumed, Visible] [Hidden, Removing, Detached] = [%s, %s] [%s, %s] [%s, %s, %s]", this.isAdded() ? "o" : "x", this.isInLayout() ? "o" : "x", this.isResumed() ? "o" : "x", this.isVisible() ? "o" : "x", this.isHidden() ? "o" : "x", this.isRemoving() ? "o" : "x", this.isDetached() ? "o" : "x");
    }

    /**
     * Formats the message through Logs.format, appends describeState(), and emits the result at
     * verbose level.
     */
    public final void log(final String format, final Object... args) {
        if (!this.logEnabled) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(this.format(format, args));
        sb.append(this.describeState());
        this.logVerbose(sb.toString());
    }
}
