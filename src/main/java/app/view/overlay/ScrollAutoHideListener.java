/*
 * On each scroll callback, finds the RecyclerView child under a point from
 * ScrollCenterCallback.getCenter and reports its view holder, or null, through onCenterItem.
 * skipCount mutes these reports: while it is above zero, onScrolled returns early, and each change
 * to the idle state lowers it by one. The rest of the class implements Logger2 by forwarding each
 * method to Logs with this listener.
 */
package app.view.overlay;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;

/**
 * <p> Base {@link RecyclerView.OnScrollListener} implementation which calls
 * {@link ScrollCenterCallback#onCenterItem(RecyclerView.ViewHolder, RecyclerView)} while scrolling with the
 * item in the center of the recyclerview.
 *
 */
public class ScrollAutoHideListener extends RecyclerView.OnScrollListener implements Logger2 {

    public interface ScrollCenterCallback {
        /** Called from {@link #onScrolled(RecyclerView, int, int)} with the holder under the center point, or null. */
        public void onCenterItem(RecyclerView.ViewHolder centerHolder, RecyclerView recyclerView);

        /** Returns the point used to find the center item. */
        public float[] getCenter(final RecyclerView recyclerView);
    }

    /**
     * The number of scroll sequences to ignore. For example, when set to 1 before a programmatic
     * scroll, reports stop until the list settles to idle, which brings the count back to 0. It is
     * never lowered below 0.
     */
    public int skipCount;

    public ScrollCenterCallback callback;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int state) {
        if (state == RecyclerView.SCROLL_STATE_IDLE && skipCount > 0)
            --skipCount;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Ignore scroll events while skips are pending
        if (skipCount > 0) return;

        // Falls back to (0, 0), the top-left corner, when there is no callback or getCenter
        // returns null.
        float[] center = callback != null ? callback.getCenter(recyclerView) : null;
        if (center == null)
            center = new float[]{0,0};

        // Null when no child covers the point, such as over padding or a gap between items; the
        // callback then receives null.
        View viewOnCenter = recyclerView.findChildViewUnder(center[0], center[1]);
        RecyclerView.ViewHolder centerHolder = viewOnCenter != null ? recyclerView.getChildViewHolder(viewOnCenter) : null;

        // Without a callback the lookup still runs, but nothing is reported.
        if (callback != null)
            callback.onCenterItem(centerHolder, recyclerView);
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    public void setCallback(ScrollCenterCallback callback) {
        this.callback = callback;
    }

    /**
     * Each Logger2 method from here on passes this listener and its arguments to the matching
     * static Logs method; format2 goes to Logs.format3.
     */
    @Override
    public String formatTime(String message, long time) {
        return Logs.formatTime(this, message, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logErrorFormatted(String message, Object... args) {
        Logs.logErrorFormatted(this, message, args);
    }

    @Override
    public void logError(String message) {
        Logs.logError(this, message);
    }

    @Override
    public String getTag() {
        return Logs.getTag(this);
    }

    @Override
    public void logVerbose(String message) {
        Logs.logVerbose(this, message);
    }

    @Override
    public void logWarnThrowable(String message, Throwable throwable) {
        Logs.logWarnThrowable(this, message, throwable);
    }

    @Override
    public void logInfoFormatted(String message, Object... args) {
        Logs.logInfoFormatted(this, message, args);
    }

    @Override
    public String format2(String message, Object... args) {
        return Logs.format3(this, message, args);
    }

    @Override
    public void logVerboseFormatted(String message, Object... args) {
        Logs.logVerboseFormatted(this, message, args);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnFormatted(String message, Object... args) {
        Logs.logWarnFormatted(this, message, args);
    }

    @Override
    public void logErrorThrowable(String message, Throwable throwable) {
        Logs.logErrorThrowable(this, message, throwable);
    }

    @Override
    public String formatDate(String message, Date date) {
        return Logs.formatDate(this, message, date);
    }
}
