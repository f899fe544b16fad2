/*
 * Builds a project with one photo on track 0 and one music file on track 2, then opens it in the
 * editor. It deletes the music through the audio-track panel and reads the saved project back from
 * disk to check the track counts.
 */
package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.timeline.MusicTrack;
import app.timeline.Project;

/**
 * Audio tracks: in the editor, the main panel's music-track tool lists the music on
 * track 2; deleting it and applying leaves the saved project without music.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void deletedMusicLeavesTheSavedProject() throws Exception {
        // A 44-byte file gives the music clip a real path on disk.
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.wav");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[44]);
        }
        Project project = new Project();
        // The tracks must exist before addClip can place the photo on track 0 and the song on
        // track 2.
        project.ensureTracks();
        project.addClip(0, 0, EditorProjects.unit(EditorProjects.photo()));
        project.addClip(2, 0, EditorProjects.unit(new MusicTrack(song.getPath())));
        ProjectSummary summary = projects.writeProject(project);
        EditorActivity editor = projects.start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, summary));
        EditorProjects.drain();

        editor.findViewById(R.id.mainPanelAudioTrackButton).performClick();
        EditorProjects.drain();
        ListView list = editor.findViewById(R.id.audioTrackPanelList);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("song.wav"));

        // The row is selected first, so the delete button acts on that entry.
        list.performItemClick(list.getChildAt(0), 0, 0);
        editor.findViewById(R.id.audioTrackPanelDelete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();

        // Reading the file back shows the save happened on disk: track 2 is empty and the photo on
        // track 0 remains.
        Project saved = ProjectManager.readProject(new File(ProjectManager.projectsDir, summary.file));
        assertEquals(0, saved.getClipCount(2));
        assertEquals(1, saved.getClipCount(0));
    }
}
