package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.timeline.TimelineUnit;

/**
 * Photo duration: the duration tool shows the photo's 3 s; moving the bar to 3.7 s and
 * applying leaves the photo 3.7 s long in the saved project, and the photo after it following on.
 */
@RunWith(RobolectricTestRunner.class)
public class DurationPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void chosenDurationIsSaved() throws Exception {
        EditorActivity editor = projects.open(null, EditorProjects.photo());
        projects.click(R.id.mainPanelCBEditButton);

        TextView duration = editor.findViewById(R.id.CBDurationPanelDuration);
        SeekBar bar = editor.findViewById(R.id.CBDurationPanelDurBar);
        assertEquals("3.0", duration.getText().toString());
        bar.setProgress(37);
        assertEquals("3.7", duration.getText().toString());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        TimelineUnit saved = projects.saved();
        assertEquals(3700000L, saved.getEndUs() - saved.getBeginUs());
        assertEquals(3700000L, saved.getClip().getDurationUs());
        EditorProjects.assertPlaces(projects.savedProject(), 2);
    }
}
