package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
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

import app.download.LocalServerProcess;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * The main panel's sound tools beside the music tracks: the clip volume panel and the
 * audio mixer. Each opens on the project's level, is moved as a user drags it, applied, and read
 * back from the saved project. The audio panel that the stock music shortcut opens shows its
 * sound button, which opens the picker, and its Apply on the toolbar, which saves its levels.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPanelsTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void clipVolumeAndFadeInAreSaved() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelVolumeButton);

        TextView level = editor.findViewById(R.id.txv_volume);
        assertEquals("100", level.getText().toString());
        editor.findViewById(R.id.volumePanelFadeInSwitch)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        drag(editor.findViewById(R.id.seek_bar_volume), 40);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);

        TimelineUnit saved = projects.saved();
        assertEquals(0.4f, saved.getVolume(), 0.001f);
        assertEquals(2000000L, saved.getFadeInDurationUs());
        assertEquals(0L, saved.getFadeOutDurationUs());
    }

    @Test
    public void mixedVideoLevelIsSaved() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelAudioMixerButton);

        TextView level = editor.findViewById(R.id.audio_mixer_panel_txv_volume);
        assertEquals("100", level.getText().toString());
        drag(editor.findViewById(R.id.audio_mixer_panel_video_seek_bar), 60);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();

        Project saved = projects.savedProject();
        assertEquals(0.6f, saved.getTrackVolume(0), 0.001f);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void shortcutAudioPanelSoundButtonOpensThePicker() throws Exception {
        LocalServerProcess.start();
        projects.write(null);
        EditorActivity editor = projects.start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, projects.summary).putExtra("intent.tbb_to_shutterstock_audio", true));
        EditorProjects.drain();
        EditorProjects.tap(editor.findViewById(R.id.audioPanelSoundAdd));
        AudioPanelFragment panel = (AudioPanelFragment) editor.getSupportFragmentManager().findFragmentById(R.id.editorPanelContainer);
        assertNotNull(panel.getChildFragmentManager().findFragmentByTag("AudioPanelPicker"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void shortcutAudioPanelAppliesFromTheToolbar() throws Exception {
        projects.write(null);
        EditorActivity editor = projects.start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, projects.summary).putExtra("intent.tbb_to_shutterstock_audio", true));
        EditorProjects.drain();
        drag(editor.findViewById(R.id.audioPaneMixingVideoSeekBar), 60);
        // The toolbar's Apply item, where it shows.
        EditorProjects.tap(editor.findViewById(R.id.editorMenuApply));

        assertEquals(0.6f, projects.saved().getVolume(), 0.001f);
        assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.editorPanelContainer) instanceof MainPanel);
    }

    /** A drag by the user to progress: the bar's listener hears the touch and fromUser. */
    static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }
}
