package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import app.timeline.Clip;
import app.timeline.MediaClip;
import app.timeline.MusicTrack;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * Audio tracks (job 45): in the editor, the main panel's music-track tool lists the music on
 * track 2; deleting it and applying leaves the saved project without music.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void deletedMusicLeavesTheSavedProject() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File photo = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File song = new File(dir, "song.wav");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[44]);
        }
        Project project = new Project();
        project.ensureTracks();
        project.addClip(0, 0, unit(new MediaClip(photo.getPath())));
        project.addClip(2, 0, unit(new MusicTrack(song.getPath())));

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
        EditorActivity editor = projects.start(intent);
        drain();

        editor.findViewById(R.id.mainPanelAudioTrackButton).performClick();
        drain();
        ListView list = editor.findViewById(R.id.audioTrackPanelList);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("song.wav"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        editor.findViewById(R.id.audioTrackPanelDelete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        drain();

        Project saved = ProjectManager.readProject(new File(ProjectManager.projectsDir, summary.file));
        assertEquals(0, saved.getClipCount(2));
        assertEquals(1, saved.getClipCount(0));
    }

    private static TimelineUnit unit(Clip clip) {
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

    /** Lets the project executor finish its queue and the main looper run what it posted. */
    private static void drain() throws Exception {
        ProjectManager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
