/*
 * Both tests share one EditorProjects rule, which holds the running editor and the last written
 * project summary. Each editor is started only after the previous one is closed, because start
 * replaces the rule's controller. The first test starts the editor once for each premium shortcut
 * extra and checks which fragment fills the panel container. The second test checks each stock
 * shortcut's picker intent, then runs the picker on the last one. It feeds the picker's result
 * back to the editor and opens the project again.
 */
package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.page.editor.panel.TitlePanel;
import com.en.creative.video.editing.page.mediapicker.MediaPickerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import app.picker.storyboard.StoryboardUtils;
import app.timeline.MediaClip;

/**
 * The projects list's shortcuts: the editor, opened with the extra a shortcut of the list's
 * premium items sends, shows the tool that shortcut names over the main panel; the stock
 * shortcuts open the media picker on the project, and the editor shows what it added.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorShortcutTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void eachShortcutOpensItsTool() throws Exception {
        // Map.of iterates in no fixed order, so each shortcut must pass from a fresh project. The
        // two title shortcuts both expect TitlePanel.
        Map<String, Class<?>> tools = Map.of(
                "intent.tbb_to_video_effect", VideoEffectPanel.class,
                "intent.tbb_to_mgt", TitlePanel.class,
                "intent.tbb_to_cool_title", TitlePanel.class,
                "intent.tbb_to_shutterstock_audio", AudioPanelFragment.class,
                "intent.tbb_to_instafill", InstaFillPanel.class);
        for (Map.Entry<String, Class<?>> tool : tools.entrySet()) {
            // Writing deletes any earlier project files first, so each shortcut sees a
            // single-photo project.
            projects.write(null);
            EditorActivity editor = projects.start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                    .putExtra(EditorActivity.EXTRA_PROJECT_INFO, projects.summary).putExtra(tool.getKey(), true));
            EditorProjects.drain();
            // Using the shortcut key as the message makes a failure name which shortcut opened the
            // wrong fragment.
            assertEquals(tool.getKey(), tool.getValue(),
                    editor.getSupportFragmentManager().findFragmentById(R.id.editorPanelContainer).getClass());
            // Closing saves the project and releases the player before the next loop's start
            // replaces the controller.
            projects.close();
        }
    }

    @Test
    public void eachStockShortcutOpensThePickerWhoseMediaTheProjectGets() throws Exception {
        EditorActivity editor = null;
        Intent picking = null;
        for (String stock : List.of("intent.tbb_to_getty_video", "intent.tbb_to_getty_image",
                "intent.tbb_to_shutterstock_video", "intent.tbb_to_shutterstock_image")) {
            // On the first pass no editor exists yet, and close does nothing when the controller
            // is null.
            projects.close();
            // a photo as the picker puts one in a project
            MediaClip photo = EditorProjects.photo();
            photo.setMimeType("image/png");
            projects.write(photo);
            editor = projects.start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                    .putExtra(EditorActivity.EXTRA_PROJECT_INFO, projects.summary).putExtra(stock, true));
            EditorProjects.drain();
            // Only the last loop's picker intent is kept in picking, and it is reused to build the
            // picker below.
            picking = shadowOf(editor).getNextStartedActivityForResult().intent;
            assertEquals(stock, MediaPickerActivity.class.getName(), picking.getComponent().getClassName());
        }
        // The last one's picker shows the project's photo on its storyboard; a second photo put
        // beside it and confirmed comes back to the editor, which opens the project again.
        Application app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile().getParentFile(), 100000, 100000, 100000);
        // These grants let the picker read both videos and images.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<MediaPickerActivity> controller = Robolectric.buildActivity(MediaPickerActivity.class, picking);
        // The calling activity is set before setup, so it is already in place while the picker
        // creates itself.
        shadowOf(controller.get()).setCallingActivity(editor.getComponentName());
        MediaPickerActivity picker = controller.setup().get();
        EditorProjects.drain();
        // The single storyboard item is the photo already in the project.
        assertEquals(1, picker.storyboardItems.size());
        File hills = new File(app.getCacheDir(), "hills.png");
        Files.copy(new File(EditorProjects.photo().getTitle()).toPath(), hills.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The static click time outlives earlier tests in this JVM, so it is reset before the add.
        MediaPickerActivity.lastClickTime = 0;
        picker.addClipListener.onAdd(StoryboardUtils.createFileItem(hills, false));
        picker.findViewById(R.id.mediaPickerStoryboardOK).performClick();
        // This polls at most 250 times, sleeping 20 ms each time, which is about 5 s. It stops as
        // soon as the picker is finishing.
        for (int i = 0; i < 250 && !picker.isFinishing(); i++) {
            EditorProjects.drain();
            Thread.sleep(20);
        }
        // When the editor gets the picker's result, it starts a fresh editor intent and finishes
        // itself.
        shadowOf(editor).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent reopened = shadowOf(editor).getNextStartedActivity();
        assertTrue(editor.isFinishing());
        projects.close();
        // The reopened intent reads the project again, now with two clips that together make the
        // six seconds shown.
        editor = projects.start(reopened);
        EditorProjects.drain();
        assertEquals(2, projects.savedProject().getClipCount(0));
        assertEquals("00:06", ((TextView) editor.findViewById(R.id.mainPanelMovieTotalDuration)).getText().toString());
    }
}
