package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.timeline.MediaClip;
import app.timeline.RoiEffect;

/**
 * Ken Burns: on a photo that pans and zooms, the pan-and-zoom tool's reset button and
 * apply leave the saved photo still, the toolbar's undo then brings its pan and zoom back and
 * redo takes it off again; apply without an edit leaves its pan and zoom as it was. At a phone's
 * size, a pinch on the preview zooms the region picked below it; left with Back, the toolbar's
 * undo and redo do not put the pinch on the photo, and a duplicate made after them is saved.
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

        // The toolbar's undo, the panel closed, puts the pan and zoom back on the photo, and its
        // redo takes it off again.
        editor.findViewById(R.id.topToolBarUndo).performClick();
        assertNotNull(editor.getCurrentTrack().getRoi());
        editor.findViewById(R.id.topToolBarRedo).performClick();
        projects.close();
        assertNull(((MediaClip) projects.saved().getClip()).getRoi());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void pinchOnThePreviewZoomsThePickedRegion() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelKenBurnButton);
        EditorProjects.tap(editor.findViewById(R.id.kenburnsEndArea));
        assertTrue(editor.findViewById(R.id.kenburnsEndFocus).isSelected());
        EditorProjects.tap(editor.findViewById(R.id.kenburnsStartArea));
        pinch(editor);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        RoiEffect roi = ((MediaClip) projects.saved().getClip()).getRoi();
        assertTrue(roi.getBeginRoi().toRectF().width() < 1);
        assertEquals(new RectF(0, 0, 1, 1), roi.getEndRoi().toRectF());
    }

    /**
     * Left with Back, the pinch is neither undone nor redone onto the photo from the toolbar; the
     * redo with nothing left to redo leaves the next edit (a duplicate) to be recorded.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void backLeavesThePinchOffTheToolbarSteps() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelKenBurnButton);
        pinch(editor);
        editor.onBackPressed();
        EditorProjects.drain();
        editor.findViewById(R.id.topToolBarUndo).performClick();
        editor.findViewById(R.id.topToolBarRedo).performClick();
        projects.click(R.id.mainPanelDuplicateButton);
        projects.close();
        assertNull(((MediaClip) projects.saved().getClip()).getRoi());
        assertEquals(2, projects.savedProject().getClipCount(0));
    }

    /** Two fingers spread apart on the middle of the preview. */
    private static void pinch(EditorActivity editor) {
        View preview = editor.findViewById(R.id.editorMovieContainer);
        EditorProjects.layOut(preview);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        float x = at[0] + preview.getWidth() / 2f;
        float y = at[1] + preview.getHeight() / 2f;
        MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        fingers[1].id = 1;
        long now = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            int count = i == 0 || i == actions.length - 1 ? 1 : 2;
            MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[count];
            for (int f = 0; f < count; f++) {
                float apart = (f == 0 ? -1 : 1) * 20 * Math.min(i + 1, 5);
                places[f] = new MotionEvent.PointerCoords();
                places[f].x = x + apart;
                places[f].y = y + apart;
            }
            editor.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, actions[i],
                    count, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    static MediaClip zoomingPhoto() throws Exception {
        MediaClip photo = EditorProjects.photo();
        photo.setRoi(new RoiEffect(2, new RoiEffect.NormalizedRect(new RectF(0, 0, 1, 1)),
                new RoiEffect.NormalizedRect(new RectF(0.25f, 0.25f, 0.75f, 0.75f))));
        return photo;
    }
}
