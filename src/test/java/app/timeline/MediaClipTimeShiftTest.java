package app.timeline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Speed edits on a clip: positions on the edited timeline map back to the source video, at
 * normal speed outside the sped-up stretches and scaled inside them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaClipTimeShiftTest {

    private static final long S = 1_000_000L;

    private static ClipTiming shift(long inUs, long outUs, double speed) {
        ClipTiming t = new ClipTiming();
        t.setInTimeUs(inUs);
        t.setOutTimeUs(outUs);
        t.setSpeed(speed);
        t.setPlays(1);
        return t;
    }

    /** A 6 s clip with 1-2 s played at double speed and 4-5 s at half speed. */
    private static MediaClip clipWithTwoShifts() {
        MediaClip clip = new MediaClip("/sdcard/clip.mp4");
        clip.setInTimeUs(0);
        clip.setOutTimeUs(6 * S);
        clip.addTimeShift(shift(S, 2 * S, 2.0));
        clip.addTimeShift(shift(4 * S, 5 * S, 0.5));
        return clip;
    }

    @Test
    public void timelinePositionsMapBackToTheSource() {
        MediaClip clip = clipWithTwoShifts();
        // 1 s of source at double speed lasts 0.5 s, 1 s at half speed lasts 2 s.
        assertEquals(S / 2, clip.getTimeShifts()[0].getEffectiveDurationUs());
        assertEquals(2 * S, clip.getTimeShifts()[1].getEffectiveDurationUs());

        assertEquals(S / 2, clip.mapToSourceTime(S / 2));            // before any shift
        assertEquals(3 * S / 2, clip.mapToSourceTime(5 * S / 4));    // halfway through the fast part
        // Between the two shifts time runs one for one from the end of the first:
        // timeline 2.5 s is 1 s after it ends (1.5 s), so source 2 s + 1 s.
        assertEquals(3 * S, clip.mapToSourceTime(5 * S / 2));
        assertEquals(9 * S / 2, clip.mapToSourceTime(9 * S / 2));    // halfway through the slow part
        assertEquals(11 * S / 2, clip.mapToSourceTime(6 * S));       // after the last shift
    }
}
