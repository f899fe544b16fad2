/*
 * Drives the editor under Robolectric through the pan-and-zoom tool on a photo whose region goes
 * from the full frame to its centre half, and reads back what Apply saved. The photo gets its
 * region before the editor opens, and every step goes through the activity's own views and menu.
 * The second round starts from what the first Apply saved, so the reset again has a region to
 * remove.
 */
package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.timeline.MediaClip;
import app.timeline.RoiEffect;

/**
 * Undo and redo: the pan-and-zoom reset on a zooming photo, undone from the editor's
 * toolbar, leaves the saved photo zooming as before; undone and redone, it leaves it still.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorUndoRedoTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void toolbarUndoAndRedoStepTheReset() throws Exception {
        MediaClip photo = EditorProjects.photo();
        // Begin is the whole frame and end its middle half; the end rect is what the first
        // assertion looks for.
        photo.setRoi(new RoiEffect(2, new RoiEffect.NormalizedRect(new RectF(0, 0, 1, 1)),
                new RoiEffect.NormalizedRect(new RectF(0.25f, 0.25f, 0.75f, 0.75f))));
        EditorActivity editor = projects.open(photo);

        projects.click(R.id.mainPanelKenBurnButton);
        // The title icon acts as the panel's reset and removes the region.
        editor.findViewById(R.id.editorTitleIcon).performClick();
        editor.findViewById(R.id.topToolBarUndo).performClick();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        RoiEffect roi = ((MediaClip) projects.saved().getClip()).getRoi();
        // Undo alone restores the region, so the saved end rect equals the one set before opening.
        assertEquals(new RectF(0.25f, 0.25f, 0.75f, 0.75f), roi.getEndRoi().toRectF());

        projects.click(R.id.mainPanelKenBurnButton);
        editor.findViewById(R.id.editorTitleIcon).performClick();
        editor.findViewById(R.id.topToolBarUndo).performClick();
        // Redo after undo puts the reset back, so this Apply saves the photo with no region.
        editor.findViewById(R.id.topToolBarRedo).performClick();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        assertNull(((MediaClip) projects.saved().getClip()).getRoi());
    }
}
