/*
 * Saves a one-clip project through `ProjectManager`, starts `MoviePlayerActivity` with the saved
 * summary in its intent, and waits for the `PreviewFragment` in the player frame. It then checks
 * the clip count, the full-screen mode, which control set is visible, and that back finishes the
 * activity. `saveProjectWithOneStill` chains project creation and an asynchronous save, blocking
 * on a latch. `waitForPreview` polls the main looper, since the project loads off the main thread.
 */
package com.en.creative.video.editing.page.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.preview.PreviewFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.content.Intent;

import app.audio.recorder.Callback;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * Playing a saved project full screen: the player loads the project into the full-screen
 * preview, which shows the screen controls; their back button closes the player.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

    /**
     * One second in microseconds, so `3 * S` is 3,000,000 µs, the clip's length.
     */
    private static final long S = 1_000_000L;

    @Test
    public void savedProjectPlaysFullScreenAndBackCloses() throws Exception {
        // A phone with its storage mounted and room to save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Stats for "/" give the shadowed file system 100000 free blocks for the project store's
        // space checks.
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);
        ProjectSummary saved = saveProjectWithOneStill();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoviePlayerActivity.class)
                .putExtra("intent.project_info", saved);
        ActivityController<MoviePlayerActivity> controller =
                Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
        MoviePlayerActivity activity = controller.get();
        PreviewFragment preview = waitForPreview(activity);

        // Exactly one clip on track 0 shows the saved project was loaded, not an empty edit.
        assertEquals(1, activity.getMovieEdit().getClipCount(0));
        assertFalse(preview.detached);
        assertTrue(preview.isFullScreenPlayer());
        // The titled controls belong to a movie edit shown inside the editor; the full-screen
        // player shows the screen controls.
        View back = activity.findViewById(R.id.screenBack);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screenSimpleControl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.screenTitleSimpleControl).getVisibility());

        back.performClick();
        // `isFinishing` is true once `finish()` has been called, so the back button alone closes
        // the player.
        assertTrue(activity.isFinishing());
    }

    /** A project whose one clip is a 3 s still image, written by the project store. */
    private static ProjectSummary saveProjectWithOneStill() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "still.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaClip clip = new MediaClip(image.getPath());
        clip.setMimeType("image/png");
        clip.setWidth(64);
        clip.setHeight(36);
        clip.setInTimeUs(0);
        clip.setOutTimeUs(3 * S);
        clip.setOriginalDurationUs(3 * S);
        TimelineUnit unit = new TimelineUnit();
        unit.setClip(clip);
        unit.setBeginUs(0);
        unit.setEndUs(3 * S);
        Project project = new Project();
        project.addClip(0, 0, unit);

        AtomicReference<ProjectSummary> entry = new AtomicReference<>();
        // Counts two events: the create success, then the save success. An error only prints and
        // never counts down, so a failure shows up as the 10 s await returning false.
        CountDownLatch done = new CountDownLatch(2);
        ProjectManager.createNewProject(new Callback<ProjectSummary, ProjectError>() {
            @Override
            public void onError(ProjectError error) {
                System.err.println("create error " + error);
            }

            @Override
            public void onSuccess(ProjectSummary created) {
                entry.set(created);
                done.countDown();
                System.err.println("created " + created.file);
                // The save is started inside the create callback because it needs the summary that
                // creation returns.
                ProjectManager.saveProjectAsync(created, project, new Callback<Void, ProjectError>() {
                    @Override
                    public void onSuccess(Void result) {
                        done.countDown();
                    }

                    @Override
                    public void onError(ProjectError error) {
                        System.err.println("save error " + error);
                    }
                });
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Holds the summary set on create success, which the test then passes in the player's
        // intent.
        return entry.get();
    }

    /** The project loads on the store's thread; the preview is added once it is back on main. */
    private static PreviewFragment waitForPreview(MoviePlayerActivity activity) throws InterruptedException {
        // Up to 100 rounds of idling plus a 50 ms sleep, about 5 s, giving the store's thread time
        // to post back. A non-null view means the fragment was created, not merely added.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PreviewFragment preview = (PreviewFragment)
                    activity.getSupportFragmentManager().findFragmentById(R.id.playerPreviewFrame);
            if (preview != null && preview.getView() != null) {
                return preview;
            }
            Thread.sleep(50);
        }
        // `assertNotNull` on null always fails with "no preview"; the `return null` after it never
        // runs.
        assertNotNull("no preview", null);
        return null;
    }
}
