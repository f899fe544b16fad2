package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.project.ProjectManager;
import app.timeline.MediaClip;

/**
 * Trim (job 30): the main panel's trim tool on a photo clip; a new duration applied is the clip's
 * out point in the saved project.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimPanelTest {

    @Test
    public void appliedTrimIsSaved() throws Exception {
        EditorProjects projects = new EditorProjects();
        EditorActivity editor = projects.open(null);

        editor.findViewById(R.id.mainPanelTrimButton).performClick();
        EditorProjects.drain();
        // 2 s: progress n stands for (n + 1) tenths of a second.
        SeekBar duration = editor.findViewById(R.id.trimPanelPhotoDurationSeekBar);
        duration.setProgress(19);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();

        assertEquals(1, ProjectManager.readProject(new File(ProjectManager.projectsDir, projects.summary.file)).getClipCount(0));
        assertEquals(2000000L, ((MediaClip) projects.saved().getClip()).getOutTimeUs());
    }
}
