package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.timeline.MediaClip;

/**
 * Video effects: from the main panel, the effects tool's first effect and apply leave the
 * saved clip with that one effect.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEffectPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void pickedEffectIsSaved() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelVideoEffectButton);

        ListView list = editor.findViewById(R.id.videoEffectPanelList);
        assertTrue(list.getCount() > 1);
        String name = String.valueOf(list.getItemAtPosition(1));
        // Each effect is listed by its name in words, not by its id.
        assertEquals("Black out", name);
        for (int i = 0; i < list.getCount(); i++) assertFalse(String.valueOf(list.getItemAtPosition(i)).contains("_"));
        shadowOf(list).performItemClick(1);
        EditorProjects.drain();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertEquals(1, saved.getEffectsByCategory("VideoFx").size());
        assertEquals(name, saved.getEffectsByCategory("VideoFx").get(0).effect.getLocalizedName());
    }
}
