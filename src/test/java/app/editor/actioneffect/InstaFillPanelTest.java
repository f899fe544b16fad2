package app.editor.actioneffect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.IntPredicate;

import app.cache.VideoUnit;
import app.download.LocalServerProcess;
import app.sticker.library.EffectAdapter;
import app.timeline.MediaClip;

/**
 * Insta-fill: from the main panel, the fill tool's colour item and apply leave the saved
 * clip with that colour behind it and no blur; the toolbar's undo and redo step the fill while
 * the tool is open, and not after it has applied; a pattern of the server's list, downloaded on
 * its tap, leaves the clip with that pattern behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class InstaFillPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    /** The fill list asks the server for its patterns, as on a phone: here the local stand-in. */
    @Before
    public void pointAtServer() throws Exception {
        LocalServerProcess.start();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void colourAndPatternFillsAreSaved() throws Exception {
        EditorActivity editor = projects.open(null);
        EffectAdapter[] adapter = new EffectAdapter[1];
        pick(editor, adapter, i -> adapter[0].getFillIdAt(i) == 2);
        // The toolbar's undo and redo step the fill while its panel is open.
        editor.findViewById(R.id.topToolBarUndo).performClick();
        assertNull(editor.getCurrentTrack().getInstaFillBackgroundColor());
        editor.findViewById(R.id.topToolBarRedo).performClick();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertNotNull(saved.getInstaFillBackgroundColor());
        assertFalse(saved.isInstaFillEnabled());
        // Its steps went with the panel: the toolbar's undo leaves the applied fill.
        editor.findViewById(R.id.topToolBarUndo).performClick();
        assertNotNull(editor.getCurrentTrack().getInstaFillBackgroundColor());

        // A pattern of the server's list: its first tap downloads it, and the download applies it.
        pick(editor, adapter, i -> adapter[0].getItems().get(i) instanceof VideoUnit);
        LocalServerProcess.await(() -> adapter[0].downloadTasks.isEmpty());
        EditorProjects.drain();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        saved = (MediaClip) projects.saved().getClip();
        assertTrue(saved.getInstaFillBackgroundPattern(), new File(saved.getInstaFillBackgroundPattern()).length() > 0);
        assertNull(saved.getInstaFillBackgroundColor());
    }

    /** Opens the fill tool, waits for the server's patterns and taps the first item that wanted. */
    private void pick(EditorActivity editor, EffectAdapter[] adapter, IntPredicate wanted) throws Exception {
        projects.click(R.id.mainPanelInstafillButton);
        EditorProjects.awaitNetworkQueue();
        EditorProjects.drain();
        RecyclerView list = editor.findViewById(R.id.instaFillItems);
        adapter[0] = (EffectAdapter) list.getAdapter();
        int item = -1;
        for (int i = 0; i < adapter[0].getItemCount() && item < 0; i++) {
            if (wanted.test(i)) {
                item = i;
            }
        }
        list.scrollToPosition(item);
        EditorProjects.layOut(list);
        EditorProjects.tap(list.findViewHolderForAdapterPosition(item).itemView);
    }
}
