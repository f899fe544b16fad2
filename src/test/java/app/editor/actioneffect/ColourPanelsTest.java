package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.timeline.Background;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * The main panel's colour tools beside colour adjust: sharpness, skin smoothing and a
 * colour board's colour picker, which shows on a board alone. Each is opened from its main panel
 * button, moved as a user drags its bar, applied, and read back from the saved project.
 */
@RunWith(RobolectricTestRunner.class)
public class ColourPanelsTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void draggedSharpnessIsSaved() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelSharpnessButton);

        drag(editor.findViewById(R.id.sharpnessPanelSharpnessSeekBar), 70);
        TextView value = editor.findViewById(R.id.sharpnessPanelSharpnessValue);
        assertEquals("70", value.getText().toString());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertEquals(value.getText().toString(),
                String.valueOf(visual(saved.getSharpness().effect.getParameter("IDS_Vi_Param_Degree_Name"))));
    }

    @Test
    public void draggedSkinSmoothingIsSaved() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelSkinSmoothButton);

        drag(editor.findViewById(R.id.skinSmoothPanelContrastSeekBar), 30);
        TextView value = editor.findViewById(R.id.skinSmoothPanelContrastValue);
        assertEquals("30", value.getText().toString());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertEquals(value.getText().toString(),
                String.valueOf(visual(saved.getSkinSmooth().effect.getParameter("IDS_Vi_Param_SmoothStrength_Name"))));
    }

    /** On a movie of 40 min the skin smoothing panel's movie bar spans it in ms, as sharpness's does. */
    @Test
    public void skinSmoothingMovieBarSpansALongMovie() throws Exception {
        MediaClip photo = EditorProjects.photo();
        TimelineUnit unit = EditorProjects.unit(photo);
        photo.setOutTimeUs(2400000000L);
        photo.setOriginalDurationUs(2400000000L);
        unit.setEndUs(2400000000L);
        Project project = new Project();
        project.ensureTracks();
        project.addClip(0, 0, unit);
        projects.writeProject(project);
        EditorActivity editor = projects.start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, projects.summary));
        EditorProjects.drain();
        projects.click(R.id.mainPanelSkinSmoothButton);

        assertEquals(2400000, ((SeekBar) editor.findViewById(R.id.skinSmoothPanelMovieSeekBar)).getMax());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void pickedBoardColourIsSaved() throws Exception {
        MediaClip board = new MediaClip(null);
        board.setColorPattern(new Background(Color.BLACK));
        EditorActivity editor = projects.open(board, EditorProjects.video(3000000L));
        // The board's edit menu: board colour and size in place of the photo and video tools.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mainPanelCBEditButton).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.mainPanelTrimButton).getVisibility());
        projects.click(R.id.mainPanelColorSelectorButton);

        // The hue bar shows its colours, and a tap at its middle picks the middle hue.
        assertTrue(editor.findViewById(R.id.text_edit_primary_color_pick_bar).getHeight() > 0);
        SeekBar hue = editor.findViewById(R.id.text_edit_primary_color_pick);
        EditorProjects.tap(hue);
        assertEquals(180, hue.getProgress());

        // Hue 120 on the first bar, full brightness on the second: pure green.
        drag(editor.findViewById(R.id.text_edit_primary_color_pick), 120);
        drag(editor.findViewById(R.id.text_edit_secondary_color_pick), 120);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertEquals(Color.GREEN, saved.getColorPattern().getColor());

        // The playhead on the video brings back its tools, without the board's two.
        drag(editor.findViewById(R.id.mainPanelMovieSeekBar), 700);
        assertEquals(View.GONE, editor.findViewById(R.id.mainPanelColorSelectorButton).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.mainPanelCBEditButton).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mainPanelAxButton).getVisibility());
    }

    /** A drag by the user to progress: the bar's listener hears fromUser, then the touch ends. */
    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    private static int visual(EffectParam param) {
        return param instanceof IntParam ? ((IntParam) param).getVisualValue() : ((FloatParam) param).getVisualValue();
    }
}
