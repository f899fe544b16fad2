package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.project.ProjectManager;
import app.timeline.MediaClip;
import app.timeline.Project;

/**
 * Trim and split: the main panel's trim tool on a photo clip, a new duration applied is
 * the clip's out point in the saved project; on a video, a split at the playhead leaves two clips
 * that meet there.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void appliedTrimIsSaved() throws Exception {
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

    @Test
    public void splitAtThePlayheadMakesTwoClips() throws Exception {
        MediaClip video = EditorProjects.video(3000000L);
        EditorActivity editor = projects.open(video);
        projects.click(R.id.mainPanelTrimButton);

        // Scrub the clip area to the middle, then split there.
        View area = editor.findViewById(R.id.trimPanelClipArea);
        float x = area.getPaddingStart() + (area.getWidth() - area.getPaddingStart() - area.getPaddingEnd()) / 2f;
        long now = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        projects.click(R.id.trimPanelSplitButton);
        projects.close();

        Project saved = ProjectManager.readProject(new File(ProjectManager.projectsDir, projects.summary.file));
        assertEquals(2, saved.getClipCount(0));
        MediaClip first = (MediaClip) saved.getClip(0, 0).getClip();
        MediaClip second = (MediaClip) saved.getClip(0, 1).getClip();
        assertEquals(0L, first.getInTimeUs());
        assertEquals(first.getOutTimeUs(), second.getInTimeUs());
        assertEquals(3000000L, second.getOutTimeUs());
        assertEquals(saved.getClip(0, 0).getEndUs(), saved.getClip(0, 1).getBeginUs());
    }
}
