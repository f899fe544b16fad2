package com.en.creative.video.editing.page.produce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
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
import app.editor.actioneffect.EditorProjects;
import app.export.settings.ExportPreset;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * Produce (job 48): the editor's produce action opens ProduceActivity on the saved project, with
 * the resolutions the device can encode; a chosen resolution sets the project's output size and
 * is kept for the next produce.
 */
@RunWith(RobolectricTestRunner.class)
public class ProduceActivityTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void editorProduceOpensWithTheChosenResolution() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaClip clip = new MediaClip(photo.getPath());
        long durationUs = 1000000L;
        clip.setInTimeUs(0);
        clip.setOutTimeUs(durationUs);
        clip.setOriginalDurationUs(durationUs);
        TimelineUnit unit = new TimelineUnit();
        unit.setClip(clip);
        unit.setBeginUs(0);
        unit.setEndUs(durationUs);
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
        ProjectManager.writeProject(created[0], project, null, ProjectManager.getNoOpCallback());
        drain();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, created[0]);
        EditorActivity editor = projects.start(intent);
        drain();
        editor.produce();
        Intent produceIntent = shadowOf(editor).getNextStartedActivity();
        ProduceActivity produce = Robolectric.buildActivity(ProduceActivity.class, produceIntent).setup().get();
        drain();

        // A phone that has not shown 1080p encoding offers no 1080p choice.
        assertEquals(View.INVISIBLE, produce.findViewById(R.id.profile_1080p).getVisibility());
        produce.findViewById(R.id.profile_480p).performClick();
        TextView text = produce.findViewById(R.id.produceResolutionText);
        assertTrue(text.getText().toString().contains(produce.getString(R.string.produce_resolution_SD)));
        assertEquals(ExportPreset.SD, ExportPreset.load());
        assertEquals(480, Math.min(produce.project.getOutputWidth(), produce.project.getOutputHeight()));
    }

    /** Lets the project executor finish its queue and the main looper run what it posted. */
    private static void drain() throws Exception {
        ProjectManager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
