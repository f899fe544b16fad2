package app.timeline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Trimming a range off the front of a clip on the main track: the clip then begins where the
 * range ends and plays on from the same source frame it showed there before.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineEditorTrimTest {

    private static final long S = 1_000_000L;

    @Test
    public void aFrontTrimMovesTheInTimeForward() {
        Project project = new Project();
        project.ensureTracks();
        // Source 1-5 s of the video placed at 1-5 s on the timeline.
        MediaClip clip = new MediaClip("/sdcard/clip.mp4");
        clip.setInTimeUs(S);
        clip.setOutTimeUs(5 * S);
        TimelineUnit unit = new TimelineUnit();
        unit.setClip(clip);
        unit.setBeginUs(S);
        unit.setEndUs(5 * S);
        project.addClip(0, 0, unit);

        TimelineEditor.trimOverlap(project, 0, 0, 2 * S);

        assertEquals(2 * S, unit.getBeginUs());
        // Timeline 2 s showed source 2 s, so the rest plays from there to 5 s.
        assertEquals(2 * S, clip.getInTimeUs());
        assertEquals(5 * S, clip.getOutTimeUs());
    }
}
