package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.download.LocalServerProcess;
import app.project.ProjectManager;
import app.timeline.EditorProject;
import app.timeline.Project;

/**
 * Motion-graphics titles: in the title tool, the CMS category "Travel" lists its titles;
 * adding "Road trip" downloads its pack from the server and puts it on the title track, where the
 * saved project keeps it with its script and the script's text.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionGraphicTitleTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void pickedTitleIsDownloadedAndSaved() throws Exception {
        LocalServerProcess server = LocalServerProcess.start();
        server.register();
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelTitleButton);

        RecyclerView library = editor.findViewById(R.id.titleLibrary);
        // The CMS categories come after the header, in their order: Party, then Travel.
        LocalServerProcess.await(() -> caption(library, 3).equals("Travel"));
        library.findViewHolderForAdapterPosition(3).itemView.performClick();
        LocalServerProcess.await(() -> caption(library, 0).equals("Road trip"));
        // The panel takes no tap within 700 ms of the last one (by the wall clock).
        Thread.sleep(750);
        library.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.library_unit_add).performClick();
        LocalServerProcess.await(() -> editor.getVideoSize().getClipCount(1) == 1);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();

        // The title library asked the server for its motion-graphics titles.
        EditorProjects.awaitNetworkQueue();
        Project saved = ProjectManager.readProject(new File(ProjectManager.projectsDir, projects.summary.file));
        EditorProject title = (EditorProject) saved.getClip(1, 0).getClip();
        assertEquals("mgt-001", new File(title.getScriptPath()).getParentFile().getName());
        assertTrue(new File(title.getScriptPath()).isFile());
        // The pack's script was read: its text layer is the title's text.
        assertEquals("Road trip", title.getTitleDetails().get(0).text);
    }

    /** The caption at an adapter position, once the list has laid it out; "" before. */
    private static String caption(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        TextView caption = holder == null ? null : holder.itemView.findViewById(R.id.library_unit_caption);
        return caption == null ? "" : caption.getText().toString();
    }
}
