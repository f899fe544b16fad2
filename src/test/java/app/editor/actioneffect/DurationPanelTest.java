package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.timeline.Background;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineEditor;
import app.timeline.TimelineUnit;

/**
 * Board size: on a 12 s colour board the size tool shows its bar, as wide as the panel, at its
 * most, 10 s, and opening it leaves the board 12 s; moving the bar to 3.7 s and applying leaves the board 3.7 s long in the
 * saved project, and the photo after it following on.
 */
@RunWith(RobolectricTestRunner.class)
public class DurationPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void chosenDurationIsSaved() throws Exception {
        MediaClip board = new MediaClip(null);
        board.setColorPattern(new Background(Color.BLACK));
        Project project = new Project();
        project.ensureTracks();
        project.addClip(0, 0, EditorProjects.unit(board));
        project.addClip(0, 1, EditorProjects.unit(EditorProjects.photo()));
        board.setOutTimeUs(12000000L);
        TimelineEditor.packTrackFrom(project, 0, 0);
        projects.writeProject(project);
        EditorActivity editor = projects.start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, projects.summary));
        EditorProjects.drain();
        projects.click(R.id.mainPanelCBEditButton);

        TextView duration = editor.findViewById(R.id.CBDurationPanelDuration);
        SeekBar bar = editor.findViewById(R.id.CBDurationPanelDurBar);
        assertEquals("10.0", duration.getText().toString());
        EditorProjects.layOut(bar);
        assertEquals(((View) bar.getParent()).getWidth(), bar.getWidth());
        assertEquals(12000000L, editor.getCurrentTrack().getDurationUs());
        bar.setProgress(37);
        assertEquals("3.7", duration.getText().toString());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        TimelineUnit saved = projects.saved();
        assertEquals(3700000L, saved.getEndUs() - saved.getBeginUs());
        assertEquals(3700000L, saved.getClip().getDurationUs());
        EditorProjects.assertPlaces(projects.savedProject(), 2);
    }
}
