package com.en.creative.video.editing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import app.dialog.ZoomController;

/**
 * The scrolling strip that holds the timeline tracks. The time under the playhead is the scroll
 * offset times the time scaler's zoom (microseconds per pixel), so scrolling is seeking; a pinch
 * changes the zoom, which stretches or squeezes every track. Listeners hear about touches,
 * scrolls, the end of a fling, size and scale changes.
 */
public class TimelineTrackContainerView extends HorizontalScrollView {

    /** Told about the user's touches on the tracks and the positions they lead to (µs). */
    public interface TrackContainerListener {
        void onTouchReset();

        void onTrackTouch();

        void onTrackScroll(long position, boolean byUser);

        void onTrackRelease(long position, boolean byScroller);

        void onScrollEnd(long position, boolean byUser);
    }

    /** Told when the tracks change height or scale. */
    public interface TrackScaleListener {
        void onHeightChanged(int height);

        void onScaleBegin(ScaleGestureDetector detector);

        void onScale(ScaleGestureDetector detector);

        void onScaleEnd(ScaleGestureDetector detector);

        /** The zoom changed; maxTrackWidth is the tracks' new width in pixels. */
        default void onScaleChanged(int maxTrackWidth) {
        }

        /** The tracks' content changed width at the same zoom. */
        default void onMaxTrackWidthChanged(int maxTrackWidth) {
        }
    }

    /** One second is 100 pixels until the user pinches. */
    private static final double DEFAULT_US_PER_PIXEL = 10_000;
    private static final double MIN_US_PER_PIXEL = 1_000;
    private static final double MAX_US_PER_PIXEL = 200_000;

    private final List<TrackContainerListener> containerListeners = new ArrayList<>();
    private TrackScaleListener scaleListener;
    private ZoomController scaler = new ZoomController(DEFAULT_US_PER_PIXEL);
    private final ScaleGestureDetector scaleDetector;
    private boolean touching;
    private boolean scaling;

    /** Fires once the scroll offset stops changing after the finger left. */
    private final Runnable settleCheck = new Runnable() {
        private int lastX = Integer.MIN_VALUE;

        @Override
        public void run() {
            if (touching) {
                lastX = Integer.MIN_VALUE;
                return;
            }
            if (getScrollX() != lastX) {
                lastX = getScrollX();
                postDelayed(this, 50);
                return;
            }
            lastX = Integer.MIN_VALUE;
            for (TrackContainerListener l : containerListeners) {
                l.onScrollEnd(getPosition(), false);
            }
        }
    };

    public TimelineTrackContainerView(Context context) {
        this(context, null);
    }

    public TimelineTrackContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                if (scaleListener != null) scaleListener.onScaleBegin(detector);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Spreading the fingers shows less time per pixel.
                double zoom = scaler.getZoom() / detector.getScaleFactor();
                zoom = Math.max(MIN_US_PER_PIXEL, Math.min(MAX_US_PER_PIXEL, zoom));
                long position = getPosition();
                scaler = new ZoomController(zoom);
                if (scaleListener != null) {
                    scaleListener.onScale(detector);
                    // Lays the tracks out at the new zoom, so their width and the scroll range are new.
                    measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                    layout(getLeft(), getTop(), getRight(), getBottom());
                    scaleListener.onScaleChanged(getMaxTrackWidth());
                }
                scrollToTime(position);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
                if (scaleListener != null) scaleListener.onScaleEnd(detector);
            }
        });
    }

    public ZoomController getScaler() {
        return scaler;
    }

    /** The tracks' width in pixels: the content inside this scroll view. */
    public int getMaxTrackWidth() {
        return getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
    }

    public void setScaleListener(TrackScaleListener listener) {
        this.scaleListener = listener;
    }

    public void addContainerListener(TrackContainerListener listener) {
        containerListeners.add(listener);
    }

    /** The time under the playhead, in microseconds. */
    public long getPosition() {
        return Math.round(getScrollX() * scaler.getZoom());
    }

    /** Scrolls so that timeUs is under the playhead. */
    public void scrollToTime(long timeUs) {
        scrollTo((int) Math.round(timeUs * scaler.getInverseZoom()), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                for (TrackContainerListener l : containerListeners) l.onTouchReset();
                break;
            case MotionEvent.ACTION_MOVE:
                for (TrackContainerListener l : containerListeners) l.onTrackTouch();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                for (TrackContainerListener l : containerListeners) {
                    l.onTrackRelease(getPosition(), false);
                }
                post(settleCheck);
                break;
            default:
                break;
        }
        // While two fingers pinch, the strip does not scroll.
        return scaling || super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (TrackContainerListener listener : containerListeners) {
            listener.onTrackScroll(getPosition(), touching);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh && scaleListener != null) {
            scaleListener.onHeightChanged(h);
        }
    }
}
