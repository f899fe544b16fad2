package app.editor.actioneffect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.en.creative.video.editing.page.editor.EditorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.audio.recorder.Callback;
import app.download.ApiManager;
import app.download.LocalServerProcess;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.timeline.Clip;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineEditor;
import app.timeline.TimelineUnit;

/**
 * For the editor panel and projects list tests: writes a project of one 3 s photo clip the way the
 * projects list leaves one, opens the editor on it, taps its views where they show, and reads back
 * what the editor saved. As a test's @Rule it closes the editor it opened after the test.
 */
public final class EditorProjects extends ExternalResource {

    public ProjectSummary summary;
    EditorActivity editor;
    private ActivityController<EditorActivity> controller;

    /**
     * Writes a project whose main track holds clip (a PNG photo when clip is null) and then more,
     * one after another, opens it.
     */
    public EditorActivity open(MediaClip clip, MediaClip... more) throws Exception {
        write(clip, more);
        start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, summary));
        drain();
        return editor;
    }

    /** Starts the editor as intent asks, to be closed after the test. */
    public EditorActivity start(Intent intent) {
        controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        editor = controller.get();
        return editor;
    }

    /** Writes, as the only project on the device, one whose main track holds clip (or a photo). */
    public ProjectSummary write(MediaClip clip, MediaClip... more) throws Exception {
        if (clip == null) {
            clip = photo();
        }
        Project project = new Project();
        project.ensureTracks();
        project.addClip(0, 0, unit(clip));
        for (MediaClip next : more) {
            project.addClip(0, project.getClipCount(0), unit(next));
        }
        TimelineEditor.packTrackFrom(project, 0, 0);
        return writeProject(project);
    }

    /** Writes project as the only project on the device. */
    public ProjectSummary writeProject(Project project) throws Exception {
        // Storage as a phone has it: mounted, with room for the project.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        summary = created[0];
        ProjectManager.writeProject(summary, project, null, ProjectManager.getNoOpCallback());
        drain();
        return summary;
    }

    /**
     * Leaves the editor as a user does: it saves the project and releases its player, whose
     * render thread otherwise waits for a renderer that never starts here (no GL), spinning the
     * looper clock through the tests that follow.
     */
    public void close() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
            drain();
        }
    }

    /** Closes the editor, and lets the shared network queue run out what its panels asked. */
    @Override
    protected void after() {
        try {
            close();
            awaitNetworkQueue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Each clip's place is as long as what it plays, and each starts where the one before ends. */
    static void assertPlaces(Project saved, int count) {
        assertEquals(count, saved.getClipCount(0));
        for (int i = 0; i < count; i++) {
            assertEquals(saved.getClip(0, i).getClip().getDurationUs(), saved.getClip(0, i).getDurationUs());
            assertEquals(i == 0 ? 0 : saved.getClip(0, i - 1).getEndUs(), saved.getClip(0, i).getBeginUs());
        }
    }

    /** A 16 x 16 PNG photo clip. */
    public static MediaClip photo() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new MediaClip(photo.getPath());
    }

    /** Clicks a main panel button and lets the panel come up. */
    void click(int id) throws Exception {
        editor.findViewById(id).performClick();
        drain();
    }

    /**
     * Taps view as a finger does: at its middle on the screen, through the window, once the window
     * has laid it out. Fails unless the view shows there with a size, inside the window.
     */
    static void tap(View view) throws Exception {
        layOut(view);
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(x >= 0 && y >= 0 && x < window.getWidth() && y < window.getHeight());
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        drain();
    }

    /** Lets the window lay view out again, as the next frame on the screen does. */
    static void layOut(View view) {
        view.requestLayout();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The main track's first clip as the editor saved it. */
    TimelineUnit saved() throws Exception {
        return savedProject().getClip(0, 0);
    }

    /** The project as the editor saved it. */
    Project savedProject() throws Exception {
        drain();
        return ProjectManager.readProject(new File(ProjectManager.projectsDir, summary.file));
    }

    /** A video clip of durationUs (64 x 48 AVC, 30 fps) that the platform extractor reads. */
    public static MediaClip video(long durationUs) throws Exception {
        File walk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "walk.mp4");
        walk.createNewFile();
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        avc.setLong(MediaFormat.KEY_DURATION, durationUs);
        avc.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(walk.getPath()), avc, new byte[64 * 48 * 3 / 2]);
        ShadowMediaMetadataRetriever.addMetadata(walk.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationUs / 1000));
        MediaClip video = new MediaClip(walk.getPath());
        video.setMimeType("video/mp4");
        return video;
    }

    /** A 3 s unit from the start of the timeline holding clip. */
    static TimelineUnit unit(Clip clip) {
        long durationUs = 3000000L;
        clip.setInTimeUs(0);
        clip.setOutTimeUs(durationUs);
        clip.setOriginalDurationUs(durationUs);
        TimelineUnit unit = new TimelineUnit();
        unit.setClip(clip);
        unit.setBeginUs(0);
        unit.setEndUs(durationUs);
        return unit;
    }

    /**
     * Waits until the app's shared network queue is idle (nothing queued or running) through a
     * while of the main looper running, since a finished request may post one that follows it
     * (cached list, then the server's): a request still running when the test ends would report
     * to a main looper that is gone, and keep the queue busy for the tests after it.
     */
    public static void awaitNetworkQueue() throws Exception {
        Field state = ApiManager.class.getDeclaredField("state");
        state.setAccessible(true);
        BooleanSupplier idle = () -> {
            try {
                return "READY".equals(((Enum<?>) state.get(ApiManager.getInstance())).name());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        };
        do {
            LocalServerProcess.await(idle);
        } while (!idle.getAsBoolean());
    }

    /**
     * Lets the main looper run what is posted (an Apply posts the save that queues the write), the
     * project executor finish its queue, with the tasks that those queue in turn (a rename queues
     * its write), and the main looper run what they posted.
     */
    public static void drain() throws Exception {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 2; i++) {
            ProjectManager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
    }
}
