/*
 * Opens the editor's colour filter tool and picks the row at adapter position 2. After applying,
 * it checks the one Fx effect on the saved clip. The first test uses the built-in preset and its
 * saturation value. The second first downloads an effects pack from a local server through the
 * store helper. That pack then takes position 2, and the saved effect points at the pack's folder.
 */
package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import app.database.DatabaseProvider;
import app.database.record.FolderRecord;
import app.download.LocalServerProcess;
import app.effect2.FloatParam;
import app.store.web.WebStoreHelper;
import app.timeline.EffectHolder;
import app.timeline.MediaClip;

/**
 * Colour filters: in the filter tool, the first built-in preset (after the store button
 * and the original picture) and apply leave the saved clip with that preset's effect and grade.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorFilterPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void pickedPresetIsSaved() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelColorFilterButton);
        EditorProjects.drain();

        RecyclerView list = editor.findViewById(R.id.colorFilterPresetLists);
        // The preset list is measured and laid out at 1080 by 300, so its rows have view holders
        // to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        EditorProjects.drain();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        MediaClip saved = (MediaClip) projects.saved().getClip();
        // Exactly one Fx effect must be on the clip, so picking a preset replaces any effect
        // rather than adding to it.
        List<EffectHolder> fx = saved.getEffectsByCategory("Fx");
        assertEquals(1, fx.size());
        assertEquals("ColorPreset_Artistic_Orchid", fx.get(0).effect.getName());
        // The saturation parameter reads 1.1, within 0.001.
        assertEquals(1.1f, ((FloatParam) fx.get(0).effect.getParameter("uSaturation")).getValue(), 0.001f);
    }

    /**
     * An effect pack downloaded from the store (the request the store page makes for a pack) is
     * listed after the original picture; picked and applied, the clip keeps the pack's preset, the
     * ColorPreset1 effect pointing at the pack's folder.
     */
    @Test
    public void downloadedPackIsListedAndSaved() throws Exception {
        // The server stays up until the pack shows in the database. The try block then closes it
        // before the editor opens.
        try (LocalServerProcess server = LocalServerProcess.start()) {
            WebStoreHelper.downloadItem("{\"type\":\"EffectsPack\",\"eid\":\"7\",\"item\":{\"tid\":\"201\","
                    + "\"downloadurl\":\"" + server.base + "/files/effectspacks/201.zip\","
                    + "\"items\":[{\"itemGUID\":\"201-dusk\",\"title\":\"Dusk\"}]}}");
            // The database returns the pack's sub-items only once the download has been recorded.
            LocalServerProcess.await(() -> DatabaseProvider.getClipDao().getSubItemsByType("EffectsPack") != null);
        }
        FolderRecord pack = DatabaseProvider.getClipDao().getSubItemsByType("EffectsPack").get(0);
        // effects.json in the pack's folder shows the zip was unpacked there.
        assertEquals(true, new File(pack.getFolderPath(), "effects.json").isFile());

        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelColorFilterButton);
        EditorProjects.drain();
        RecyclerView list = editor.findViewById(R.id.colorFilterPresetLists);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        // With a pack installed, position 2 is the pack's preset rather than the built-in one.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        EditorProjects.drain();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        List<EffectHolder> fx = ((MediaClip) projects.saved().getClip()).getEffectsByCategory("Fx");
        assertEquals(1, fx.size());
        assertEquals("VI_ColorPreset1", fx.get(0).effect.getID());
        // The saved effect's script location is the pack's folder, so the clip depends on the
        // downloaded files.
        assertEquals(pack.getFolderPath(), fx.get(0).effect.getScriptLocation());
    }
}
