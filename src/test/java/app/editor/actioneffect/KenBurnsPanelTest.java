package app.editor.actioneffect;

import static org.junit.Assert.assertNotNull;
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
 * Ken Burns: on a photo that pans and zooms, the pan-and-zoom tool's reset button and
 * apply leave the saved photo still, and the toolbar's undo then brings its pan and zoom back;
 * apply without an edit leaves its pan and zoom as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class KenBurnsPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void resetRemovesThePanAndZoom() throws Exception {
        EditorActivity editor = projects.open(zoomingPhoto());
        projects.click(R.id.mainPanelKenBurnButton);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        assertNotNull(((MediaClip) projects.saved().getClip()).getRoi());

        projects.click(R.id.mainPanelKenBurnButton);
        editor.findViewById(R.id.editorTitleIcon).performClick();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        assertNull(((MediaClip) projects.saved().getClip()).getRoi());

        // The toolbar's undo, the panel closed, puts the pan and zoom back on the photo.
        editor.findViewById(R.id.topToolBarUndo).performClick();
        projects.close();
        assertNotNull(((MediaClip) projects.saved().getClip()).getRoi());
    }

    static MediaClip zoomingPhoto() throws Exception {
        MediaClip photo = EditorProjects.photo();
        photo.setRoi(new RoiEffect(2, new RoiEffect.NormalizedRect(new RectF(0, 0, 1, 1)),
                new RoiEffect.NormalizedRect(new RectF(0.25f, 0.25f, 0.75f, 0.75f))));
        return photo;
    }
}
