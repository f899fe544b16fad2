package com.en.creative.video.editing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.dialog.ZoomController;

/**
 * One clip (a title or a sticker) on a timeline track. Its width and place come from the clip's
 * times, which the track asks the layout callbacks for. After a long press (setCanMove(true)) the
 * user drags it along the track: every move is reported in microseconds, through the time scaler,
 * and kept inside [limitStart, limitEnd] so it never leaves the part of the movie it may cover.
 */
public class TimelineClipView extends FrameLayout {

    /** A clip's place on the timeline, in microseconds. */
    public static class ClipBounds {
        public long start;
        public long end;
    }

    /** What the track knows about the clip: where it ends on screen, its times, its presses. */
    public interface ClipLayoutCallbacks {
        int getRightEdge(TimelineClipView clipView);

        ClipBounds getClipBounds(TimelineClipView clipView);

        void onClipPressed(TimelineClipView clipView);

        void onClipReleased(TimelineClipView clipView);
    }

    /** Told as the clip is dragged along the track. */
    public interface DragListener {
        /** A finger went down on a movable clip. */
        void onDragStart();

        /** The first move of a drag. */
        void onDragBegin(TimelineClipView clipView);

        /**
         * The clip moved by dxUs (already kept inside the limits), which is dxPx on screen; rawX
         * is the finger's x on the screen, which tells how near the drag is to either edge.
         */
        void onDragMove(TimelineClipView clipView, long dxUs, long dxPx, int rawX);

        /** The finger left the clip. */
        void onDragFinish(TimelineClipView clipView);
    }

    private ClipLayoutCallbacks scaleInfo;
    private ZoomController timeScaler;
    private DragListener dragListener;
    private long limitStart;
    private long limitEnd = Long.MAX_VALUE;
    private boolean canMove;
    private boolean dragging;
    private float lastRawX;

    public TimelineClipView(Context context) {
        super(context);
    }

    public TimelineClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleInfo(ClipLayoutCallbacks scaleInfo) {
        this.scaleInfo = scaleInfo;
    }

    public void setTimeScaler(ZoomController timeScaler) {
        this.timeScaler = timeScaler;
    }

    public void setOffsetChangedListener(DragListener listener) {
        this.dragListener = listener;
    }

    public void setLimitStart(long limitStart) {
        this.limitStart = limitStart;
    }

    public void setLimitEnd(long limitEnd) {
        this.limitEnd = limitEnd;
    }

    public long getLimitStart() {
        return limitStart;
    }

    public long getLimitEnd() {
        return limitEnd;
    }

    /** Whether a touch drags the clip; a long press turns it on, the drop turns it off. */
    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
        if (!canMove) {
            dragging = false;
        }
    }

    /** Lays the clip out again from its current times. */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A movable clip takes the gesture from its children (labels, thumbnails).
        return canMove || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canMove || dragListener == null || timeScaler == null) {
            if (scaleInfo != null) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    scaleInfo.onClipPressed(this);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    scaleInfo.onClipReleased(this);
                }
            }
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                dragging = false;
                dragListener.onDragStart();
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    dragging = true;
                    dragListener.onDragBegin(this);
                }
                float dxPx = event.getRawX() - lastRawX;
                long dxUs = clampShift((long) (dxPx * timeScaler.getZoom()));
                long shownPx = Math.round(dxUs * timeScaler.getInverseZoom());
                lastRawX += shownPx;
                dragListener.onDragMove(this, dxUs, shownPx, Math.round(event.getRawX()));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                dragListener.onDragFinish(this);
                return true;
            default:
                return true;
        }
    }

    /** Cuts a shift so the clip stays inside [limitStart, limitEnd]. */
    private long clampShift(long dxUs) {
        if (scaleInfo == null) {
            return dxUs;
        }
        ClipBounds bounds = scaleInfo.getClipBounds(this);
        if (bounds.start + dxUs < limitStart) {
            return limitStart - bounds.start;
        }
        if (bounds.end + dxUs > limitEnd) {
            return limitEnd - bounds.end;
        }
        return dxUs;
    }
}
