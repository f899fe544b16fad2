/*
 * Turns horizontal drags over a view into timeline seeks, and short touches into clicks. A touch
 * that moves more than dragThreshold pixels sideways becomes a drag. Each throttled move converts
 * pixels to microseconds, seeks the controller, reports progress and shows the signed offset from
 * the touch-down position on a label. On release, a drag commits its last position, a tap calls
 * performClick, and reset clears state for the next gesture.
 */
package ui.editor.playback;

import android.view.MotionEvent;
import android.view.View;

import com.en.creative.video.editing.App;

import app.image.MathUtils;
import app.movie.controller.PlaybackCallback;

public class TimelineScrollListener implements View.OnTouchListener {


    public interface ScrollHost {
        TimelineController getController();

        PlaybackCallback getPlaybackCallback();
        FadingLabel getLabel();

        long getOriginPosition();
        
        long getDuration();

        long getCurrentPosition();
    }

    // === 設定 ===
    public final float dragThreshold = 40; // ドラッグとみなす移動量 (px)
    public final float throttleMs = 50;    // seek間隔(ms)
    public final float topMargin = 0;
    public final float sideMargin = 60;
    /**
     * Microseconds per pixel, so a drag across the whole screen width moves 2,400,000
     * microseconds, or 2.4 s. On a 1080 px screen one pixel is about 2222 microseconds.
     */
    public final float pixelsPerMicro = 2400000f / App.getContextSource().getScreenWidth();

    /**
     * anchorTime is the position the next move builds on, downTime is the position at touch-down,
     * and scrollOffset is the running difference from downTime shown on the label.
     */
    public long anchorTime = -1;
    public long downTime = -1;
    public long scrollOffset = 0;

    // === 状態 ===
    public ScrollHost host;
    public float lastX, lastY;
    public float downX, downY;
    public float viewWidth, viewHeight;

    public boolean dragging = false;
    public boolean tapPending = false;
    public long lastMoveTime = 0;

    public TimelineScrollListener(ScrollHost host) {
        this.host = host;
    }

    public final void scrollBy(float distanceX) {

        // Example: 50 px at about 2222 microseconds per pixel gives an offset of about 111,111.
        long preOffset = (long)(distanceX * pixelsPerMicro);

        // The target is kept between the host's origin position and its duration, so a drag cannot
        // seek before the start or past the end.
        long target = MathUtils.clampLong(
                host.getOriginPosition(),
                anchorTime + preOffset,
                host.getDuration());


        // Uses the same bounds shifted by downTime. With downTime 5,000,000, origin 0 and duration
        // 8,000,000, the offset stays within -5,000,000 to 3,000,000.
        scrollOffset = MathUtils.clampLong(
                host.getOriginPosition() - downTime,
                scrollOffset + preOffset,
                host.getDuration() - downTime);

        host.getLabel().show(formatDelta(scrollOffset));

        if (host.getPlaybackCallback() != null)
            host.getPlaybackCallback().onProgress(target, host.getDuration());
        host.getController().seekTo(target, true);

        // Storing the clamped target means that pulling back after hitting an end starts moving at
        // once, with no extra distance to undo first.
        anchorTime = target;
    }

    public final boolean isInsideTouchArea(float x, float y) {
        // The strict comparisons exclude 60 px at each side and the exact top and bottom edges.
        return sideMargin < x && x < viewWidth - sideMargin &&
                topMargin < y && y < viewHeight - topMargin;
    }

    public final void reset() {
        anchorTime = -1;
        scrollOffset = 0;
        dragging = false;
        tapPending = false;
        host.getLabel().hide();
    }

    public final String formatDelta(long time) {
        double seconds = time * 1.0 / 1E06;
        // Floors to tenths: 1,234,567 prints + 1.2, while -1,234,567 floors to -1.3 and prints -
        // 1.3. Zero prints + 0.0.
        seconds  = Math.floor(seconds * 10) / 10;

        return (seconds >= 0 ? "+ " : "- ") + Math.abs(seconds) + "";
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                tapPending = true;
                viewWidth = v.getWidth();
                viewHeight = v.getHeight();
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;

                anchorTime = host.getCurrentPosition();

                // Zero lets the first drag move pass the 50 ms throttle immediately.
                lastMoveTime = 0;

                downTime = host.getCurrentPosition();

                host.getLabel().clear();
                break;

            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                // Moves in the margins are dropped entirely: they neither scroll nor cancel a
                // pending tap.
                if (!isInsideTouchArea(x, y))
                    break;

                if (Math.abs(x - downX) > dragThreshold || dragging) {
                    // Entering drag mode moves the baseline to the current point, so the distance
                    // used to cross the threshold is not applied as a seek.
                    if (!dragging) {
                        dragging = true;
                        downX = x;
                        downY = y; // 新たに基準を更新
                        lastX = x;
                        lastY = y;
                        host.getController().setScrubbing(true);
                    }

                    tapPending = false;

                    long now = System.currentTimeMillis();
                    // Moves within 50 ms of the last applied one are skipped. Because lastX
                    // advances only when a move is applied, the skipped distance is included in
                    // the next dx and not lost.
                    if (now - lastMoveTime > throttleMs) {
                        float dx = x - lastX;
                        scrollBy(dx);
                        lastX = x;
                        lastY = y;
                        lastMoveTime = System.currentTimeMillis();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (tapPending) {
                    // タップとして処理
                    v.performClick();
                    handled = true;
                } else if (dragging) {
                    // ドラッグ終了時に確定シーク
                    host.getController().commitSeek(anchorTime);
                    handled = true;
                }
                // Runs after every release, whether tap or drag, so the next gesture starts with
                // no offset and a hidden label.
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    host.getController().commitSeek(anchorTime);
                }
                reset();
                break;
        }

        // True only for a release that produced a click or a commit. Down and move events return
        // false.
        return handled;
    }
}
