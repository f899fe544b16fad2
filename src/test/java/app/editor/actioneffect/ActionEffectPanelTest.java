package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Spinner;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.timeline.MediaClip;
import com.torletro.service.VideoConverterService;

/**
 * Speed (job 31): in the action tool, creating a time shift and picking 2x in the speed list
 * leaves the saved clip with a shift that plays at 2x.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionEffectPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void chosenSpeedIsSaved() throws Exception {
        // The panel binds the converter service for reverse, as the device would run it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoConverterService.class),
                Robolectric.setupService(VideoConverterService.class).onBind(new Intent()));
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelAxButton);
        projects.click(R.id.btnCreateTimeShift);

        Spinner speeds = editor.findViewById(R.id.actionEffectSpeedSpinner);
        assertEquals("2x", speeds.getAdapter().getItem(2));
        speeds.setSelection(2);
        EditorProjects.drain();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertEquals(1, saved.getTimeShifts().length);
        assertEquals(2.0, saved.getTimeShifts()[0].getSpeed(), 1e-9);
    }
}
