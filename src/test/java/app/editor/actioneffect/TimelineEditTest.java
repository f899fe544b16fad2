package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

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
 * toolbar's undo takes the copy away and redo puts it back, the panel's total following; while
 * the filter tool is open they leave it, and leaving the editor saves the three clips.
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

        // The main panel's total follows the movie's length: 6 s, 9 s with the copy.
        TextView total = editor.findViewById(R.id.mainPanelMovieTotalDuration);
        // The tool buttons swiped along to Duplicate.
        View duplicate = editor.findViewById(R.id.mainPanelDuplicateButton);
        editor.findViewById(R.id.mainPanelScrollView).scrollTo(duplicate.getLeft(), 0);
        EditorProjects.tap(duplicate);
        assertEquals("00:09", total.getText().toString());
        EditorProjects.tap(editor.findViewById(R.id.topToolBarUndo));
        assertEquals(2, editor.getCanvasSize().getClipCount(0));
        assertEquals(3000000L, editor.getCanvasSize().getClip(0, 1).getBeginUs());
        assertEquals("00:06", total.getText().toString());
        EditorProjects.tap(editor.findViewById(R.id.topToolBarRedo));
        assertEquals("00:09", total.getText().toString());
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
