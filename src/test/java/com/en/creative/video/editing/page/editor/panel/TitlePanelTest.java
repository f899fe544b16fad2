package com.en.creative.video.editing.page.editor.panel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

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
import app.timeline.TextStyle;
import app.timeline.TimelineUnit;

/**
 * Titles (job 41): in the editor, the main panel's title tool adds the library's first title on
 * the title track; applying keeps it, with its text, in the saved project.
 */
@RunWith(RobolectricTestRunner.class)
public class TitlePanelTest {

    @Test
    public void addedTitleIsSavedWithItsText() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaClip clip = new MediaClip(photo.getPath());
        long durationUs = 5000000L;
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

        // Storage as a phone has it: mounted, with room for the project.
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

        editor.findViewById(R.id.mainPanelTitleButton).performClick();
        drain();
        RecyclerView library = editor.findViewById(R.id.titleLibrary);
        library.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        library.layout(0, 0, 1080, 300);
        // Position 1 is the library's plain title.
        library.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.library_unit_add).performClick();
        drain();
        // The user taps the new title on the title track, then Edit.
        ViewGroup track = editor.findViewById(R.id.titleTrackView);
        track.getChildAt(0).performClick();
        drain();
        editor.findViewById(R.id.titleTextChange).performClick();
        drain();
        View dialog = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("EditText")).getView();
        ((EditText) dialog.findViewById(R.id.titleTextContent)).setText("Summer trip");
        dialog.findViewById(R.id.titleEditConfirm).performClick();
        drain();

        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        drain();

        Project saved = ProjectManager.readProject(new File(ProjectManager.projectsDir, summary.file));
        assertEquals(1, saved.getClipCount(1));
        assertEquals("Summer trip", ((TextStyle) saved.getClip(1, 0).getClip()).getText());
    }

    /**
     * Lets the project executor finish its queue and the main looper run what it posted. The
     * panel times taps by the wall clock, so the test also waits past its 700 ms double-tap
     * window before the next tap.
     */
    private static void drain() throws Exception {
        ProjectManager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(750);
    }
}
