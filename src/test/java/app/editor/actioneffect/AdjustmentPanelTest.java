package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.effect2.IntParam;
import app.timeline.MediaClip;

/**
 * Colour adjust: the adjustment tool opens on brightness at 0; a tapped tab puts its parameter on
 * the bar; each drag of the bar is one step that the toolbar's Undo and Redo take back and bring
 * again, and applying leaves the saved clip with the colour adjustment effect at the values shown,
 * out of the toolbar's reach.
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustmentPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void draggedBrightnessStepsBackOneDragAndIsSaved() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelAdjustmentButton);

        TextView brightness = editor.findViewById(R.id.brightness_param_value);
        SeekBar bar = editor.findViewById(R.id.adjustPanelSeekBar);
        assertEquals("0", brightness.getText().toString());
        assertEquals(200, bar.getMax());
        // Contrast, tapped where its tab shows, takes the bar; Brightness takes it back at 0.
        EditorProjects.tap(editor.findViewById(R.id.contrast_layout));
        drag(bar, 130);
        assertEquals("30", ((TextView) editor.findViewById(R.id.contrast_param_value)).getText().toString());
        EditorProjects.tap(editor.findViewById(R.id.brightness_layout));
        assertBrightness(editor, 0);
        drag(bar, 142);
        drag(bar, 183);
        assertBrightness(editor, 83);
        // Each Undo takes back one drag, down to the opening value; Redo brings them again.
        int[] steps = {42, 0, 42, 83, 42};
        for (int i = 0; i < steps.length; i++) {
            EditorProjects.tap(editor.findViewById(i == 2 || i == 3 ? R.id.topToolBarRedo : R.id.topToolBarUndo));
            assertBrightness(editor, steps[i]);
        }
        EditorProjects.tap(editor.findViewById(R.id.editorMenuApply));

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertEquals("ColorAdj", saved.getColorAdj().effect.getName());
        assertEquals(42, ((IntParam) AdjustmentPanel.getBrightnessParamFromClip(saved)).getVisualValue());
        assertEquals(30, ((IntParam) AdjustmentPanel.getContrastParamFromClip(saved)).getVisualValue());
        // The panel's steps went with it.
        EditorProjects.tap(editor.findViewById(R.id.topToolBarUndo));
        assertEquals(42, ((IntParam) AdjustmentPanel.getBrightnessParamFromClip(editor.getCurrentTrack())).getVisualValue());
    }

    /** The bar, its value and the clip in the preview all stand at value. */
    private static void assertBrightness(EditorActivity editor, int value) {
        SeekBar bar = editor.findViewById(R.id.adjustPanelSeekBar);
        assertEquals(value + 100, bar.getProgress());
        assertEquals(String.valueOf(value), ((TextView) editor.findViewById(R.id.brightness_param_value)).getText().toString());
        assertEquals(value, ((IntParam) AdjustmentPanel.getBrightnessParamFromClip(editor.getCurrentTrack())).getVisualValue());
    }

    /** A finger put down on the bar's thumb, moved to the place of progress and lifted there. */
    private static void drag(SeekBar bar, int progress) throws Exception {
        EditorProjects.layOut(bar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = at[0] + bar.getPaddingLeft() + width * bar.getProgress() / bar.getMax();
        float to = at[0] + bar.getPaddingLeft() + width * progress / bar.getMax();
        float y = at[1] + bar.getHeight() / 2f;
        View window = bar.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, y, 0));
        EditorProjects.drain();
    }
}
