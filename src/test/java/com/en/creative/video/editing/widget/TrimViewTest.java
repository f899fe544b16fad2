/*
 * Builds a 1000 by 100 px TrimView over a plain strip view of the same size, at 10 ms per pixel,
 * with the in point at 200 px and the out point at 600 px. Touches are dispatched to the strip;
 * attachTouchTarget lets the TrimView take those that start on a handle and pass the rest to the
 * strip's own listener, counted in stripTouches. Every value-change callback is recorded as a
 * string in events, in order, so each test can check the exact sequence. Values are in
 * microseconds: 2_000_000 is 2 s.
 */
package com.en.creative.video.editing.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.dialog.ZoomController;

/**
 * The trim range the trim and speed panels rest on: a drag that starts on a handle moves that
 * handle only inside its limits and reports the values, while any other touch on the strip still
 * reaches the strip's own listener (the seek by touch).
 */
@RunWith(RobolectricTestRunner.class)
public class TrimViewTest {

    private TrimView trimView;
    private View strip;
    /**
     * Entries read "<side> start", "<side> changing <us>" or "<side> committed <us>", in the order
     * the callbacks fired.
     */
    private final List<String> events = new ArrayList<>();
    private int stripTouches;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        trimView = new TrimView(context);
        strip = new View(context);
        // 10 ms a pixel: the clip's 10 s fill 1000 px.
        trimView.setTimeScaler(new ZoomController(10_000));
        trimView.layout(0, 0, 1000, 100);
        strip.layout(0, 0, 1000, 100);
        // In point 2 s, out point 6 s; the in point may go down to 1 s, the out point up to 8 s.
        trimView.setReferrer(new TrimView.TrimRangeInfo(2_000_000, 6_000_000, 1_000_000, 8_000_000,
                0, 0, true, true));
        trimView.setLeftOnValueChangeListener(recorder("left"));
        trimView.setRightOnValueChangeListener(recorder("right"));
        // The strip listener returns true, so any touch passed to it counts as handled there.
        trimView.attachTouchTarget(strip, (v, e) -> {
            stripTouches++;
            return true;
        });
    }

    private TrimView.OnValueChangeListener recorder(String side) {
        return new TrimView.OnValueChangeListener() {
            @Override
            public void onTrackingStarted() {
                events.add(side + " start");
            }

            @Override
            public void onValueChanging(long us) {
                events.add(side + " changing " + us);
            }

            @Override
            public void onValueCommitted(long us) {
                events.add(side + " committed " + us);
            }

            // State changes are not recorded, so events holds only the start, changing and commit
            // calls.
            @Override
            public void onStateChanged(boolean dragging, int value) {
            }
        };
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // y = 50 is the strip's vertical middle; the event goes to the strip, not to trimView, so
        // it takes the same route as a real touch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 50, 0);
        strip.dispatchTouchEvent(event);
        // The event is returned to the pool once dispatch has finished with it.
        event.recycle();
    }

    @Test
    public void leftHandleStopsAtItsLowerLimit() {
        touch(MotionEvent.ACTION_DOWN, 200);
        // 50 px is 0.5 s, below the in point's 1 s floor, so the value is clamped to 1 000 000.
        touch(MotionEvent.ACTION_MOVE, 50);
        touch(MotionEvent.ACTION_UP, 50);

        assertEquals(TrimView.IndicatorSide.LEFT, trimView.getSelectedIndicatorSide());
        assertEquals("left start", events.get(0));
        assertEquals("left changing 1000000", events.get(1));
        assertEquals("left committed 1000000", events.get(2));
        // A drag that starts on a handle takes all three events, so none reach the strip.
        assertEquals(0, stripTouches);
    }

    @Test
    public void rightHandleNeitherCrossesTheInPointNorPassesItsUpperLimit() {
        touch(MotionEvent.ACTION_DOWN, 600);
        // 100 px is 1 s, left of the in point at 2 s, so the out point stops at 2 000 000; 950 px
        // is 9.5 s, past the 8 s ceiling, so the next move gives 8 000 000.
        touch(MotionEvent.ACTION_MOVE, 100);
        touch(MotionEvent.ACTION_MOVE, 950);
        touch(MotionEvent.ACTION_UP, 950);

        // Index 0 holds "right start", so the moves are at 1 and 2.
        assertEquals("right changing 2000000", events.get(1));
        assertEquals("right changing 8000000", events.get(2));
        assertEquals("right committed 8000000", events.get(3));
    }

    @Test
    public void aHandleDragGoesOnWhenTheRangeIsTakenAway() {
        touch(MotionEvent.ACTION_DOWN, 200);
        // With the range removed mid-drag, the move to 300 px (3 s) still reports and commits, but
        // at 2 000 000, the in point it had.
        trimView.setReferrer(null);
        touch(MotionEvent.ACTION_MOVE, 300);
        touch(MotionEvent.ACTION_UP, 300);

        assertEquals("left changing 2000000", events.get(1));
        assertEquals("left committed 2000000", events.get(2));
    }

    @Test
    public void touchesAwayFromTheHandlesSeekTheStrip() {
        // 400 px lies between the handles at 200 and 600 px, so the down and the up both reach the
        // strip, giving 2.
        touch(MotionEvent.ACTION_DOWN, 400);
        touch(MotionEvent.ACTION_UP, 400);
        assertEquals(2, stripTouches);
        assertTrue(events.isEmpty());

        // A hidden or frozen range lets every touch through.
        trimView.setIndicatorMovable(false);
        touch(MotionEvent.ACTION_DOWN, 200);
        // With the handles frozen, a touch on the left handle at 200 px also reaches the strip and
        // selects no side.
        assertEquals(3, stripTouches);
        assertFalse(events.contains("left start"));
        assertEquals(TrimView.IndicatorSide.NONE, trimView.getSelectedIndicatorSide());
    }
}
