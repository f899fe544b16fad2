package com.en.creative.video.editing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.dialog.ZoomController;

/**
 * The trim range drawn over a clip strip: a boundary between the in and out points and one
 * handle (indicator) at each end that the user drags. Times are microseconds; the time scaler
 * turns them into pixels from the start padding, the same way the strip under it is laid out.
 * A touch on the strip that does not start on a handle goes to the strip's own listener, so
 * seeking by touch keeps working under the trim range.
 */
public class TrimView extends View {

    /** Which handle the user picked last; NONE once the selection is reset. */
    public enum IndicatorSide {
        NONE, LEFT, RIGHT;

        public boolean is(IndicatorSide other) {
            return this == other;
        }

        public boolean isNot(IndicatorSide other) {
            return this != other;
        }

        public boolean matches(IndicatorSide other) {
            return this == other;
        }

        public boolean differsFrom(IndicatorSide other) {
            return this != other;
        }
    }

    /**
     * The range shown and the limits the handles may move in: the left handle stays in
     * [lowerLimit, end], the right one in [start, upperLimit].
     */
    public static class TrimRangeInfo {
        public final long start;
        public final long end;
        public final long lowerLimit;
        public final long upperLimit;
        public final long leftMarginUs;
        public final long rightMarginUs;
        public final boolean editable;
        public final boolean indicatorVisible;

        public TrimRangeInfo(long start, long end, long lowerLimit, long upperLimit,
                             long leftMarginUs, long rightMarginUs, boolean editable,
                             boolean indicatorVisible) {
            this.start = start;
            this.end = end;
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.leftMarginUs = leftMarginUs;
            this.rightMarginUs = rightMarginUs;
            this.editable = editable;
            this.indicatorVisible = indicatorVisible;
        }
    }

    /** What a handle reports while it is dragged; times are microseconds. */
    public interface OnValueChangeListener {
        /** The finger went down on this handle. */
        void onTrackingStarted();

        /** The handle moved to us (already clamped to its limits). */
        void onValueChanging(long us);

        /** The finger left the handle at us. */
        void onValueCommitted(long us);

        /** Dragging began (true) or ended (false) on the handle of the given side ordinal. */
        void onStateChanged(boolean dragging, int side);
    }

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleWidth;
    private final float touchSlop;

    private ZoomController timeScaler;
    private TrimRangeInfo referrer;
    private long startUs;
    private long endUs;

    private OnValueChangeListener leftListener;
    private OnValueChangeListener rightListener;
    private OnTouchListener targetListener;

    private Drawable boundaryBackground;
    private Drawable defaultBoundaryBackground;

    private boolean indicatorVisible = true;
    private boolean indicatorMovable = true;
    private IndicatorSide selectedSide = IndicatorSide.NONE;
    private boolean dragging;

    public TrimView(Context context) {
        this(context, null);
    }

    public TrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        handleWidth = 8 * density;
        touchSlop = 24 * density;
        handlePaint.setColor(Color.WHITE);
        defaultBoundaryBackground = new ColorDrawable(0x40FFFFFF);
        boundaryBackground = defaultBoundaryBackground;
    }

    public void setTimeScaler(ZoomController timeScaler) {
        this.timeScaler = timeScaler;
        invalidate();
    }

    /** Shows the range of info and takes its limits for the next drags. */
    public void setReferrer(TrimRangeInfo info) {
        referrer = info;
        if (info != null) {
            startUs = info.start;
            endUs = info.end;
            indicatorVisible = info.indicatorVisible;
        }
        invalidate();
    }

    /** Redraws the range from the referrer, dropping an unfinished drag. */
    public void syncRange() {
        if (referrer != null) {
            startUs = referrer.start;
            endUs = referrer.end;
        }
        if (dragging) {
            OnValueChangeListener l = listenerFor(selectedSide);
            if (l != null) l.onStateChanged(false, selectedSide.ordinal());
        }
        dragging = false;
        invalidate();
    }

    /** Forgets the range: nothing is drawn until the next referrer. */
    public void clearRange() {
        referrer = null;
        if (dragging) {
            OnValueChangeListener l = listenerFor(selectedSide);
            if (l != null) l.onStateChanged(false, selectedSide.ordinal());
        }
        dragging = false;
        selectedSide = IndicatorSide.NONE;
        invalidate();
    }

    public void setLeftOnValueChangeListener(OnValueChangeListener listener) {
        leftListener = listener;
    }

    public void setRightOnValueChangeListener(OnValueChangeListener listener) {
        rightListener = listener;
    }

    /**
     * Takes the touches of target (the clip strip): those that start on a handle drag it, the
     * others go to fallback as before.
     */
    public void attachTouchTarget(View target, OnTouchListener fallback) {
        targetListener = fallback;
        target.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return dispatchTargetTouch(v, event);
            }
        });
    }

    public IndicatorSide getSelectedIndicatorSide() {
        return selectedSide;
    }

    public void resetSelection() {
        selectedSide = IndicatorSide.NONE;
        invalidate();
    }

    /** Ends a drag without reporting a value, as when playback starts. */
    public void stopIndicator() {
        if (dragging) {
            dragging = false;
            OnValueChangeListener l = listenerFor(selectedSide);
            if (l != null) l.onStateChanged(false, selectedSide.ordinal());
        }
        selectedSide = IndicatorSide.NONE;
        invalidate();
    }

    public void setIndicatorVisible(boolean visible) {
        indicatorVisible = visible;
        invalidate();
    }

    public void setIndicatorMovable(boolean movable) {
        indicatorMovable = movable;
        if (!movable) stopIndicator();
    }

    public void setTrimBoundaryViewBackground(Drawable drawable) {
        boundaryBackground = drawable;
        invalidate();
    }

    public void resetTrimBoundaryViewBackground() {
        boundaryBackground = defaultBoundaryBackground;
        invalidate();
    }

    private OnValueChangeListener listenerFor(IndicatorSide side) {
        return side == IndicatorSide.LEFT ? leftListener
                : side == IndicatorSide.RIGHT ? rightListener : null;
    }

    /** Pixels from this view's left edge for a time, from the start padding like the strip. */
    private float xOf(long us) {
        double pxPerUs = timeScaler != null ? timeScaler.getInverseZoom() : 0;
        return (float) (getPaddingStart() + us * pxPerUs);
    }

    private long usOf(float x) {
        double pxPerUs = timeScaler != null ? timeScaler.getInverseZoom() : 0;
        if (pxPerUs <= 0) return 0;
        return (long) ((x - getPaddingStart()) / pxPerUs);
    }

    private boolean dispatchTargetTouch(View v, MotionEvent event) {
        // The strip and this view share the left edge; map the strip's x onto this view.
        float x = event.getX() + v.getLeft() - getLeft();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                IndicatorSide side = hitSide(x);
                if (side != IndicatorSide.NONE) {
                    selectedSide = side;
                    dragging = true;
                    OnValueChangeListener l = listenerFor(side);
                    if (l != null) {
                        l.onTrackingStarted();
                        l.onStateChanged(true, side.ordinal());
                    }
                    invalidate();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    long us = moveSelected(x);
                    OnValueChangeListener l = listenerFor(selectedSide);
                    if (l != null) l.onValueChanging(us);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    long us = moveSelected(x);
                    OnValueChangeListener l = listenerFor(selectedSide);
                    if (l != null) {
                        l.onValueCommitted(us);
                        l.onStateChanged(false, selectedSide.ordinal());
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return targetListener != null && targetListener.onTouch(v, event);
    }

    private IndicatorSide hitSide(float x) {
        if (referrer == null || !referrer.editable || !indicatorVisible || !indicatorMovable
                || getVisibility() != VISIBLE) {
            return IndicatorSide.NONE;
        }
        float left = xOf(startUs);
        float right = xOf(endUs);
        float dl = Math.abs(x - left);
        float dr = Math.abs(x - right);
        if (dl <= touchSlop && dl <= dr) return IndicatorSide.LEFT;
        if (dr <= touchSlop) return IndicatorSide.RIGHT;
        return IndicatorSide.NONE;
    }

    /** Moves the selected handle to x, kept inside its limits, and returns its time. */
    private long moveSelected(float x) {
        if (referrer == null) return selectedSide == IndicatorSide.RIGHT ? endUs : startUs;
        long us = usOf(x);
        if (selectedSide == IndicatorSide.LEFT) {
            us = Math.max(referrer.lowerLimit, Math.min(us, endUs));
            startUs = us;
        } else if (selectedSide == IndicatorSide.RIGHT) {
            us = Math.max(startUs, Math.min(us, referrer.upperLimit));
            endUs = us;
        }
        invalidate();
        return us;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (referrer == null || timeScaler == null) return;
        int left = Math.round(xOf(startUs));
        int right = Math.round(xOf(endUs));
        if (boundaryBackground != null) {
            boundaryBackground.setBounds(left, 0, right, getHeight());
            boundaryBackground.draw(canvas);
        }
        if (indicatorVisible) {
            handlePaint.setColor(selectedSide == IndicatorSide.LEFT ? Color.YELLOW : Color.WHITE);
            canvas.drawRect(left - handleWidth, 0, left, getHeight(), handlePaint);
            handlePaint.setColor(selectedSide == IndicatorSide.RIGHT ? Color.YELLOW : Color.WHITE);
            canvas.drawRect(right, 0, right + handleWidth, getHeight(), handlePaint);
        }
    }
}
