package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import app.image.ThreadUtils;
import app.project.ProjectManager;
import app.timeline.ImageClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * Stickers: the sticker tool lists the bundled stickers after the download item; adding
 * the first one and applying leaves it on the title track of the saved project as a sticker image
 * whose file is there.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void addedStickerIsSavedOnTheTitleTrack() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelStickerButton);

        // The bundled stickers are unpacked on a background thread and join the list one by one.
        RecyclerView list = editor.findViewById(R.id.libraryPanelList);
        long deadline = System.currentTimeMillis() + 10000;
        while (list.findViewHolderForAdapterPosition(1) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            list.measure(0, 0);
            list.layout(0, 0, 1080, 300);
        }
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.library_unit_add).performClick();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();

        Project saved = ProjectManager.readProject(new File(ProjectManager.projectsDir, projects.summary.file));
        TimelineUnit sticker = saved.getClip(1, 0);
        assertEquals(5000000L, sticker.getEndUs() - sticker.getBeginUs());
        ImageClip image = (ImageClip) sticker.getClip();
        assertTrue(image.isSticker());
        assertTrue(new File(image.getTitle()).isFile());

        // The list goes on unpacking the other stickers in the background: let it finish, so none
        // of it runs on into the tests after this one.
        deadline = System.currentTimeMillis() + 10000;
        while (((ThreadPoolExecutor) ThreadUtils.cachedExecutor).getActiveCount() > 0
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }
}
