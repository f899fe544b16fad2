package app.editor.actioneffect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.LocalServerProcess;
import app.sticker.library.EffectAdapter;
import app.timeline.MediaClip;

/**
 * Insta-fill: from the main panel, the fill tool's colour item and apply leave the saved
 * clip with that colour behind it and no blur.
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
    public void colourFillIsSaved() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelInstafillButton);

        RecyclerView list = editor.findViewById(R.id.instaFillItems);
        list.measure(0, 0);
        list.layout(0, 0, 4000, 200);
        EffectAdapter adapter = (EffectAdapter) list.getAdapter();
        int colour = -1;
        for (int i = 0; i < adapter.getItemCount() && colour < 0; i++) {
            if (adapter.getFillIdAt(i) == 2) {
                colour = i;
            }
        }
        list.scrollToPosition(colour);
        list.layout(0, 0, 4000, 200);
        list.findViewHolderForAdapterPosition(colour).itemView.performClick();
        EditorProjects.drain();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertNotNull(saved.getInstaFillBackgroundColor());
        assertFalse(saved.isInstaFillEnabled());
    }
}
