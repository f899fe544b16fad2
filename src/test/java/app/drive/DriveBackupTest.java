package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.project.ProjectsActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.audio.recorder.Callback;
import app.audio.recorder.permission.PermissionType;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectResultCallback;
import app.project.ProjectSummary;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * Drive backup and restore (job 24): from the projects screen's cloud button the user signs in,
 * uploads a project from its menu, and after the local copy is gone downloads it back from the
 * Drive picker, which puts it in the list again.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    @Test
    public void uploadedProjectIsListedAndRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("drive.local.dir", new File(app.getCacheDir(), "drive").getPath());
        ProjectSummary summary = writeProject();
        shadowOf(app).grantPermissions(PermissionType.STORAGE.getPermission());
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        drain();
        RecyclerView list = projects.findViewById(R.id.projectsRecyclerView);
        // Projects that other tests saved stay on the device; the newest, this one, is first.
        int count = list.getAdapter().getItemCount();
        assertTrue(count >= 1);

        // Cloud button, then Google sign-in: the sign-in screen answers with the device's account.
        projects.findViewById(R.id.btnGoogleDrive).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.google_signin_icon).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(projects).getNextStartedActivityForResult();
        assertEquals(1001, signIn.requestCode);
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get();
        shadowOf(projects).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(hub).getResultIntent());
        drain();
        DrivePickerFragment picker = projects.loginDialog;
        waitFor(() -> picker.isAdded() && picker.projectsView != null);
        picker.dismiss();
        drain();

        // Upload from the menu of the project, which a first tap selects.
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        drain();
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        holder.itemView.findViewById(R.id.projectItemMore).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.upload).performClick();
        DriveManager.getInstance().executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        drain();

        // The local copy goes; the picker lists the backup, and its download brings it back.
        ProjectManager.deleteProject(summary, new ProjectResultCallback<Void, ProjectError>() {
            @Override
            public void onResult(Void result) {
            }

            @Override
            public void onFailure(ProjectError error) {
            }
        });
        drain();
        waitFor(() -> list.getAdapter().getItemCount() == count - 1);
        projects.findViewById(R.id.btnGoogleDrive).performClick();
        drain();
        waitFor(() -> picker.isAdded() && picker.adapter != null && picker.adapter.getItemCount() == 1);
        layout(picker.projectsView);
        picker.projectsView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.projectItemCloud).performClick();
        picker.adapter.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        drain();
        waitFor(() -> list.getAdapter().getItemCount() == count);
        assertTrue(new File(ProjectManager.projectsDir, summary.file).exists());
    }

    /** Writes a one-photo project the way the editor saves one. */
    private static ProjectSummary writeProject() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaClip clip = new MediaClip(photo.getPath());
        clip.setMimeType("image/png");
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
        // A download wants 500 MiB free besides the project.
        ShadowStatFs.registerStats(App.getStoragePath(), 1000000, 1000000, 1000000);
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

    /** Runs the main looper until the background work the condition waits on is done. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            drain();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the project executor finish its queue and the main looper run what it posted. */
    private static void drain() throws Exception {
        ProjectManager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
