package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.timeline.MediaClip;
import app.timeline.Project;

/**
 * Timeline: on a project of two photos, the main panel's duplicate button puts a copy of
 * the selected (first) clip right after it, the second photo moving on by its length; the
 * toolbar's undo takes the copy away and redo puts it back, while the filter tool is open they
 * leave it, and leaving the editor saves the three clips.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineEditTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void duplicateFollowsTheSelectedClip() throws Exception {
        MediaClip first = EditorProjects.photo();
        File other = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.png");
        Files.copy(new File(first.getTitle()).toPath(), other.toPath(), StandardCopyOption.REPLACE_EXISTING);
        EditorActivity editor = projects.open(first, new MediaClip(other.getPath()));

        projects.click(R.id.mainPanelDuplicateButton);
        projects.click(R.id.topToolBarUndo);
        assertEquals(2, editor.getCanvasSize().getClipCount(0));
        assertEquals(3000000L, editor.getCanvasSize().getClip(0, 1).getBeginUs());
        projects.click(R.id.topToolBarRedo);
        // The filter tool keeps no steps of its own: there the toolbar's undo and redo leave the
        // copy.
        projects.click(R.id.mainPanelColorFilterButton);
        projects.click(R.id.topToolBarUndo);
        assertEquals(3, editor.getCanvasSize().getClipCount(0));
        projects.click(R.id.topToolBarRedo);
        editor.onBackPressed();
        projects.close();

        Project saved = projects.savedProject();
        assertEquals(3, saved.getClipCount(0));
        assertEquals(first.getTitle(), ((MediaClip) saved.getClip(0, 1).getClip()).getTitle());
        assertEquals(3000000L, saved.getClip(0, 1).getBeginUs());
        assertEquals(other.getPath(), ((MediaClip) saved.getClip(0, 2).getClip()).getTitle());
        assertEquals(6000000L, saved.getClip(0, 2).getBeginUs());
    }
}
