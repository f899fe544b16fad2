package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
 * Colour adjust: the adjustment tool opens on brightness at 0; dragging its bar to +40
 * and applying leaves the saved clip with the colour adjustment effect at brightness 40.
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustmentPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void draggedBrightnessIsSaved() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelAdjustmentButton);

        TextView brightness = editor.findViewById(R.id.brightness_param_value);
        SeekBar bar = editor.findViewById(R.id.adjustPanelSeekBar);
        assertEquals("0", brightness.getText().toString());
        assertEquals(200, bar.getMax());
        // A drag by the user: the bar's listener hears fromUser, then the touch ends.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(140);
        drag.onProgressChanged(bar, 140, true);
        drag.onStopTrackingTouch(bar);
        assertEquals("40", brightness.getText().toString());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertEquals("ColorAdj", saved.getColorAdj().effect.getName());
        IntParam param = (IntParam) saved.getColorAdj().effect.getParameter("IDS_Co_Param_Brightness_Name");
        assertEquals(40, param.getVisualValue());
    }
}
