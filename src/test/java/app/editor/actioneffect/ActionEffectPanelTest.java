package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.timeline.ClipTiming;
import app.timeline.MediaClip;
import com.torletro.service.VideoConverterService;

/**
 * Speed and repeat: in the action tool, creating a time shift and picking 2x in the speed list, then
 * two plays on the shifted clip, leaves the saved clip with a shift that plays twice at 2x. Speed
 * steps undo and redo in the panel. A reverse the converter refuses is reported to the user, and
 * the clip stays as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionEffectPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void chosenSpeedIsSaved() throws Exception {
        EditorActivity editor = openWithConverter(EditorProjects.video(3000000L), EditorProjects.photo());
        projects.click(R.id.mainPanelAxButton);
        projects.click(R.id.btnCreateTimeShift);

        Spinner speeds = editor.findViewById(R.id.actionEffectSpeedSpinner);
        assertEquals("2x", speeds.getAdapter().getItem(2));
        speeds.setSelection(2);
        EditorProjects.drain();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        assertEquals(1500000L, projects.saved().getDurationUs());
        EditorProjects.assertPlaces(projects.savedProject(), 2);

        // Reopened on the shifted clip, two plays in the repeat tab (its tab and + tapped where they
        // show): Apply first asks whether the change applies, the panel staying open, and OK saves
        // what the panel shows.
        projects.click(R.id.mainPanelAxButton);
        TabLayout tabs = editor.findViewById(R.id.actionEffectPanelTabs);
        EditorProjects.tap(tabs.getTabAt(1).view);
        ViewPager pager = editor.findViewById(R.id.actionEffectPanelTabPager);
        assertEquals(1, pager.getCurrentItem());
        // The pager slides to the page as the screen draws its frames; nothing draws here.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
        EditorProjects.tap(editor.findViewById(R.id.actionEffectAddNumber));
        assertEquals("2", ((TextView) editor.findViewById(R.id.actionEffectPlayNumber)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        assertNotNull(editor.findViewById(R.id.actionEffectPlayNumber));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertEquals(1, saved.getTimeShifts().length);
        assertEquals(2.0, saved.getTimeShifts()[0].getSpeed(), 1e-9);
        assertEquals(2, saved.getTimeShifts()[0].getPlays());
        EditorProjects.assertPlaces(projects.savedProject(), 2);
    }

    /**
     * Speed steps are the open panel's: two speed changes, Undo takes back the second only, a
     * second Undo the first, Redo brings 2x back; Apply saves 2x with the clip's place and the
     * movie's length in step, and the toolbar's Undo after it leaves them so.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void speedStepsUndoInThePanel() throws Exception {
        EditorActivity editor = openWithConverter(EditorProjects.video(3000000L), EditorProjects.photo());
        projects.click(R.id.mainPanelAxButton);
        SeekBar speed = editor.findViewById(R.id.actionEffectSpeedSeekBar);
        TextView shown = editor.findViewById(R.id.actionEffectSpeedText);
        AudioPanelsTest.drag(speed, 5);
        AudioPanelsTest.drag(speed, 6);
        assertEquals("4x", shown.getText().toString());

        EditorProjects.tap(editor.findViewById(R.id.topToolBarUndo));
        assertEquals("2x", shown.getText().toString());
        EditorProjects.tap(editor.findViewById(R.id.topToolBarUndo));
        assertEquals("1x", shown.getText().toString());
        EditorProjects.tap(editor.findViewById(R.id.topToolBarRedo));
        assertEquals("2x", shown.getText().toString());

        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        assertEquals(2.0, ((MediaClip) projects.saved().getClip()).getTimeShifts()[0].getSpeed(), 1e-9);
        assertEquals(1500000L, projects.saved().getDurationUs());
        assertEquals(4500000L, projects.savedProject().getContentDuration());

        EditorProjects.tap(editor.findViewById(R.id.topToolBarUndo));
        projects.close();
        assertEquals(2.0, ((MediaClip) projects.saved().getClip()).getTimeShifts()[0].getSpeed(), 1e-9);
        assertEquals(1500000L, projects.saved().getDurationUs());
        EditorProjects.assertPlaces(projects.savedProject(), 2);
    }

    @Test
    public void refusedReverseIsReported() throws Exception {
        MediaClip video = EditorProjects.video(3000000L);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EditorActivity editor = openWithConverter(video);
        projects.click(R.id.mainPanelAxButton);
        projects.click(R.id.btnCreateTimeShift);

        editor.findViewById(R.id.actionEffectReverseSwitch).performClick();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        // The conversion runs on in the service's thread.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = null;
        for (int i = 0; i < 400 && message == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != null) {
                message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
            }
        }
        assertEquals(editor.getString(R.string.reverse_failed), message.getText().toString());
        projects.close();

        for (ClipTiming shift : ((MediaClip) projects.saved().getClip()).getTimeShifts()) {
            assertFalse(shift.isReverse());
        }
    }

    /** The editor on the clips, with the converter service that the panel binds for reverse. */
    private EditorActivity openWithConverter(MediaClip clip, MediaClip... more) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoConverterService.class),
                Robolectric.setupService(VideoConverterService.class).onBind(new Intent()));
        return projects.open(clip, more);
    }
}
