package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.effect2.FloatParam;
import app.timeline.EffectHolder;
import app.timeline.MediaClip;

/**
 * Colour filters (job 34): in the filter tool, the first built-in preset (after the store button
 * and the original picture) and apply leave the saved clip with that preset's effect and grade.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorFilterPanelTest {

    @Test
    public void pickedPresetIsSaved() throws Exception {
        EditorProjects projects = new EditorProjects();
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelColorFilterButton);
        EditorProjects.drain();

        RecyclerView list = editor.findViewById(R.id.colorFilterPresetLists);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        EditorProjects.drain();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        MediaClip saved = (MediaClip) projects.saved().getClip();
        List<EffectHolder> fx = saved.getEffectsByCategory("Fx");
        assertEquals(1, fx.size());
        assertEquals("ColorPreset_Artistic_Orchid", fx.get(0).effect.getName());
        assertEquals(1.1f, ((FloatParam) fx.get(0).effect.getParameter("uSaturation")).getValue(), 0.001f);
    }
}
