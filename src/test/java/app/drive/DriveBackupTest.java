/*
 * Drives Drive backup end to end on the projects screen and checks the Drive listing task against
 * a Drive service built over a local directory. Each test points the system property
 * drive.local.dir at its own cache subdirectory, so each Drive store starts empty. The static
 * DriveManager service and instance persist between tests until signOut clears them after each
 * one. The listing tests call DriveQueryTask directly and record failures through the Listener
 * class.
 */
package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.project.ProjectsActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.audio.recorder.permission.PermissionType;
import app.editor.actioneffect.EditorProjects;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectResultCallback;
import app.project.ProjectSummary;
import app.timeline.MediaClip;

/**
 * Drive backup and restore: from the projects screen's cloud button the user signs in,
 * uploads a project from its menu, and after the local copy is gone downloads it back from the
 * Drive picker, which puts it in the list again.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    @Test
    public void uploadedProjectIsListedAndRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The backup store lives in this test's own cache subdirectory, so the picker later lists
        // only what this test uploads.
        System.setProperty("drive.local.dir", new File(app.getCacheDir(), "drive").getPath());
        MediaClip photo = EditorProjects.photo();
        photo.setMimeType("image/png");
        ProjectSummary summary = new EditorProjects().write(photo);
        // A download wants 500 MiB free besides the project.
        ShadowStatFs.registerStats(App.getStoragePath(), 1000000, 1000000, 1000000);
        // Storage permission is granted before the activity starts, so the projects screen can
        // list the saved projects.
        shadowOf(app).grantPermissions(PermissionType.STORAGE.getPermissions());
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        EditorProjects.drain();
        RecyclerView list = projects.findViewById(R.id.projectsRecyclerView);
        // Projects that other tests saved stay on the device; the newest, this one, is first.
        int count = list.getAdapter().getItemCount();
        assertTrue(count >= 1);

        // Cloud button, then Google sign-in: the sign-in screen answers with the device's account.
        projects.findViewById(R.id.btnGoogleDrive).performClick();
        // The sign-in icon in the cloud dialog starts the sign-in activity for a result, which is
        // checked for request code 1001 next.
        ShadowDialog.getLatestDialog().findViewById(R.id.google_signin_icon).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(projects).getNextStartedActivityForResult();
        assertEquals(1001, signIn.requestCode);
        // The sign-in activity is really run on the captured intent, and its result intent is fed
        // back to the projects screen as RESULT_OK.
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get();
        shadowOf(projects).receiveResult(signIn.intent, Activity.RESULT_OK, shadowOf(hub).getResultIntent());
        EditorProjects.drain();
        DrivePickerFragment picker = projects.loginDialog;
        // The picker fragment is reused after this, so the test waits until it is attached and has
        // built its list before dismissing it.
        waitFor(() -> picker.isAdded() && picker.projectsView != null);
        picker.dismiss();
        EditorProjects.drain();

        // Upload from the menu of the project, which a first tap selects.
        layout(list);
        // Laying the list out first gives row 0 a view holder. The tap only selects the project,
        // and the second layout picks up the rebound row before its more button is used.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        EditorProjects.drain();
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        holder.itemView.findViewById(R.id.projectItemMore).performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.upload).performClick();
        // The test blocks for up to 30 seconds until the Drive executor reaches an empty task
        // queued behind the upload.
        DriveManager.getInstance().executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        EditorProjects.drain();

        // The local copy goes; the picker lists the backup, and its download brings it back.
        ProjectManager.deleteProject(summary, new ProjectResultCallback<Void, ProjectError>() {
            @Override
            public void onResult(Void result) {
            }

            @Override
            public void onFailure(ProjectError error) {
            }
        });
        EditorProjects.drain();
        waitFor(() -> list.getAdapter().getItemCount() == count - 1);
        projects.findViewById(R.id.btnGoogleDrive).performClick();
        EditorProjects.drain();
        // The store holds only this test's upload, so a count of exactly 1 means the picker has
        // listed the backup.
        waitFor(() -> picker.isAdded() && picker.adapter != null && picker.adapter.getItemCount() == 1);
        layout(picker.projectsView);
        // The cloud icon on the picker's only row starts the download.
        picker.projectsView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.projectItemCloud).performClick();
        // The same empty-task wait, on the picker adapter's executor, covers the download.
        picker.adapter.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        EditorProjects.drain();
        waitFor(() -> list.getAdapter().getItemCount() == count);
        // The project file is back under the projects directory with the name it had before the
        // delete.
        assertTrue(new File(ProjectManager.projectsDir, summary.file).exists());
    }

    @Test
    public void projectsListedOverSeveralPagesKeepTheirZipSize() throws Exception {
        // Names run p100 to p200, all of the same length, so no project name is a prefix of
        // another. Each project gets an empty json and webp file and a 10-byte zip.
        String folder = localDrive("paged").getCreativeVideoEditingFolderId();
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File empty = new File(cache, "empty");
        File zip = new File(cache, "ten.zip");
        Files.write(empty.toPath(), new byte[0]);
        Files.write(zip.toPath(), new byte[10]);
        // One more thumbnail than a listing page holds.
        for (int i = 100; i <= 200; i++) {
            upload("p" + i + ".json", "application/json", empty, folder);
            upload("p" + i + ".json.webp", "image/webp", empty, folder);
            upload("p" + i + ".json.zip", "application/zip", zip, folder);
        }
        // All 101 projects must come back. Each entry must carry 10 bytes, which only the zip can
        // supply, since the json and webp uploads are empty.
        Map<File, com.google.api.services.drive.model.File> found = new DriveQueryTask(new Listener()).doInBackground();
        assertEquals(101, found.size());
        for (com.google.api.services.drive.model.File thumb : found.values()) {
            assertEquals(10L, (long) thumb.getSize());
        }
    }

    @Test
    public void aProjectNamedInsideAnotherKeepsItsOwnZip() throws Exception {
        String folder = localDrive("inside").getCreativeVideoEditingFolderId();
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ten.zip");
        Files.write(zip.toPath(), new byte[10]);
        // Only trip has a zip. Roadtrip's name ends with trip's, so a suffix match would wrongly
        // give roadtrip the 10 bytes.
        upload("trip.acdproj.zip", "application/zip", zip, folder);
        com.google.api.services.drive.model.File roadtrip = new com.google.api.services.drive.model.File().setName("roadtrip.acdproj.webp").setSize(0L);
        com.google.api.services.drive.model.File trip = new com.google.api.services.drive.model.File().setName("trip.acdproj.webp").setSize(0L);
        DriveQueryTask task = new DriveQueryTask(new Listener());
        // initDrive is called by hand because the merge runs directly here, not through
        // doInBackground.
        task.initDrive();
        task.mergeThumbnailMetadata(Arrays.asList(roadtrip, trip));
        assertEquals(10L, (long) trip.getSize());
        assertEquals(0L, (long) roadtrip.getSize());
    }

    @Test
    public void unreadableDriveIsReportedOnce() throws Exception {
        localDrive("unreadable");
        // A listing of the store now fails with an IOException, as an unreachable Drive does.
        new File(System.getProperty("drive.local.dir"), "broken.meta").mkdirs();
        Listener listener = new Listener();
        // doInBackground returns null on the failed listing. The failure reaches the listener only
        // after the main looper runs, which is why idle() comes before the count of 1.
        assertNull(new DriveQueryTask(listener).doInBackground());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.failures.size());
    }

    /** The backup test signs in afresh only when no Drive service is left from another test. */
    @After
    public void signOut() {
        // Clearing both statics makes the next test's getInstance build a fresh DriveManager.
        DriveManager.service = null;
        DriveManager.instance = null;
    }

    private static DriveManager localDrive(String dir) {
        // Sets the store directory before the service is built and the manager fetched, so the
        // manager uses this directory.
        System.setProperty("drive.local.dir", new File(RuntimeEnvironment.getApplication().getCacheDir(), dir).getPath());
        DriveManager.service = new Drive.Builder(null, null, null).build();
        return DriveManager.getInstance();
    }

    private static void upload(String name, String type, File content, String folder) throws Exception {
        DriveManager.service.files().create(new com.google.api.services.drive.model.File()
                .setName(name).setMimeType(type).setParents(Collections.singletonList(folder)),
                new FileContent(type, content)).execute();
    }

    private static class Listener implements DriveListener<Map<File, com.google.api.services.drive.model.File>> {
        /**
         * Collects every onFailure call, so a test can count the reports. The other callbacks
         * ignore their input.
         */
        final List<Exception> failures = new ArrayList<>();

        public void onStart() {
        }

        public void onFileFound(File localFile, com.google.api.services.drive.model.File driveFile) {
        }

        public void onProgressUpdate(int count, int progress) {
        }

        public void onStepProgress(int step, int progress, int total) {
        }

        public void onCancelled() {
        }

        public void onSuccess(Map<File, com.google.api.services.drive.model.File> data) {
        }

        public void onComplete(Map<File, com.google.api.services.drive.model.File> data) {
        }

        public void onFailure(Exception exception) {
            failures.add(exception);
        }
    }

    private static void layout(View view) {
        // An exact 1080 by 1920 measure and layout makes a RecyclerView create its rows. Without
        // it, findViewHolderForAdapterPosition has no holder to return.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper until the background work the condition waits on is done. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Tries at most 500 times with 20 ms sleeps, about 10 seconds, draining between checks.
        // The final assert fails the test instead of letting it hang.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            EditorProjects.drain();
        }
        assertTrue(done.getAsBoolean());
    }
}
