package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.SeekBar;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import app.audio.recorder.Callback;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * Trim (job 30): the main panel's trim tool on a photo clip; a new duration applied is the clip's
 * out point in the saved project.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimPanelTest {

    @Test
    public void appliedTrimIsSaved() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaClip clip = new MediaClip(photo.getPath());
        clip.setInTimeUs(0);
        clip.setOutTimeUs(3000000L);
        clip.setOriginalDurationUs(3000000L);
        TimelineUnit unit = new TimelineUnit();
        unit.setClip(clip);
        unit.setBeginUs(0);
        unit.setEndUs(3000000L);
        Project project = new Project();
        project.ensureTracks();
        project.addClip(0, 0, unit);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProjectManager.projectsDir.mkdirs();
        ShadowStatFs.registerStats(ProjectManager.projectsDir, 100000, 100000, 100000);
        ProjectSummary[] created = new ProjectSummary[1];
        ProjectManager.createNewProject(new Callback<ProjectSummary, ProjectError>() {
            @Override
            public void handleSuccess(ProjectSummary result) {
                created[0] = result;
            }
        });
        drain();
        ProjectSummary summary = created[0];
        ProjectManager.writeProject(summary, project, null, ProjectManager.getNoOpCallback());
        drain();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, summary);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        drain();

        editor.findViewById(R.id.mainPanelTrimButton).performClick();
        drain();
        // 2 s: progress n stands for (n + 1) tenths of a second.
        SeekBar duration = editor.findViewById(R.id.trimPanelPhotoDurationSeekBar);
        duration.setProgress(19);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        drain();

        Project saved = ProjectManager.readProject(new File(ProjectManager.projectsDir, summary.file));
        assertEquals(1, saved.getClipCount(0));
        assertEquals(2000000L, ((MediaClip) saved.getClip(0, 0).getClip()).getOutTimeUs());
    }

    /** Lets the project executor finish its queue and the main looper run what it posted. */
    private static void drain() throws Exception {
        ProjectManager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
