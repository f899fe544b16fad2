package app.text.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A 10 s stretch of media on the timeline: the warp maps timeline positions to media time and
 * back, also with a ramp on one end only and with a ramp whose speed equals the clip's.
 */
public class TimeWarpTest {

    private static final long S = 1_000_000L;

    @Test
    public void pastTheEndWithoutAnEaseOutRunsOnAtTheClipSpeed() {
        // Ease-in only, at double speed: 1.5 s of media in the ramp, the other 8.5 s in 4.25 s.
        TimeWarp warp = new TimeWarp(0, 10 * S, true, false);
        warp.setSpeed(2.0);
        assertEquals(5_250_000L, warp.getTotalDuration());

        // One timeline second past the end plays two more seconds of media, and back.
        assertEquals(12 * S, warp.getMediaTime(6_250_000L));
        assertEquals(6_250_000L, warp.getRelativeTimelinePosition(12 * S));
    }

    @Test
    public void aRampAtTheClipSpeedMapsBackLinearly() {
        // At speed 1 the ramps also run at 1, so media and timeline time are the same.
        TimeWarp easeOut = new TimeWarp(0, 10 * S, false, true);
        assertEquals(9_500_000L, easeOut.getRelativeTimelinePosition(9_500_000L));

        TimeWarp easeIn = new TimeWarp(0, 10 * S, true, false);
        assertEquals(500_000L, easeIn.getRelativeTimelinePosition(500_000L));
    }
}
