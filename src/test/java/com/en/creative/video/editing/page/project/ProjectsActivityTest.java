package com.en.creative.video.editing.page.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.page.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.Callback;
import app.audio.recorder.permission.PermissionType;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * The projects list (job 23): from the home screen's "see all", the list shows the saved project;
 * and its edit button opens it in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsActivityTest {

    @Test
    public void seeAllListsTheProjectThatOpensInTheEditor() throws Exception {
        ProjectSummary summary = writeProject();
        // A returning user: consent given, the intro seen, storage granted.
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("GdprManager", 0).edit().putBoolean("CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED", true).commit();
        AppPreferences.putString("OPEN_INTRO_VERSION_KEY", "15", app);
        shadowOf(app).grantPermissions(PermissionType.STORAGE.getPermission());

        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LauncherActivity.lastClickTime = 0L;
        home.findViewById(R.id.my_project_see_all).performClick();
        drain();
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(home).getNextStartedActivityForResult();
        } while (!ProjectsActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        assertEquals(30005, started.requestCode);

        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class, started.intent).setup().get();
        drain();
        RecyclerView list = projects.findViewById(R.id.projectsRecyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Projects that other tests saved stay on the device; the newest, this one, is first.
        int count = list.getAdapter().getItemCount();
        assertTrue(count >= 1);
        layout(list);

        // The first tap selects the item; its edit button then opens the project in the editor.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        holder.itemView.performClick();
        drain();
        layout(list);
        holder = list.findViewHolderForAdapterPosition(0);
        holder.itemView.findViewById(R.id.projectItemEdit).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(projects).getNextStartedActivityForResult();
        assertEquals(60004, editor.requestCode);
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(summary.file, ((ProjectSummary) editor.intent.getParcelableExtra(EditorActivity.EXTRA_PROJECT_INFO)).file);
    }

    /** Writes a one-photo project the way the editor saves one. */
    private static ProjectSummary writeProject() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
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
        // Only this test's project is on the device: other tests' projects are cleared away.
        ProjectManager.projectsDir.mkdirs();
        for (File old : ProjectManager.projectsDir.listFiles()) {
            old.delete();
        }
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
        return created[0];
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Lets the project executor finish its queue and the main looper run what it posted. */
    private static void drain() throws Exception {
        ProjectManager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
