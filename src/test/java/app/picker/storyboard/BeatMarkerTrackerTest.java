package app.picker.storyboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A song with no beats plays on without a beat change.
 */
public class BeatMarkerTrackerTest {

    @Test
    public void songWithoutBeatsKeepsPlaying() {
        BeatMarkerTracker tracker = new BeatMarkerTracker(null);
        tracker.setBeats(new long[0]);

        tracker.onProgress(1000000L, 5000000L);

        assertEquals(-1, tracker.index);
    }
}
