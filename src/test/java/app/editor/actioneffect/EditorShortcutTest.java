package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.page.editor.panel.TitlePanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The projects list's shortcuts: the editor, opened with the extra a shortcut of the list's
 * premium items sends, shows the tool that shortcut names over the main panel.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorShortcutTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void eachShortcutOpensItsTool() throws Exception {
        Map<String, Class<?>> tools = Map.of(
                "intent.tbb_to_video_effect", VideoEffectPanel.class,
                "intent.tbb_to_mgt", TitlePanel.class,
                "intent.tbb_to_cool_title", TitlePanel.class,
                "intent.tbb_to_shutterstock_audio", AudioPanelFragment.class,
                "intent.tbb_to_instafill", InstaFillPanel.class);
        for (Map.Entry<String, Class<?>> tool : tools.entrySet()) {
            projects.write(null);
            EditorActivity editor = projects.start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                    .putExtra(EditorActivity.EXTRA_PROJECT_INFO, projects.summary).putExtra(tool.getKey(), true));
            EditorProjects.drain();
            assertEquals(tool.getKey(), tool.getValue(),
                    editor.getSupportFragmentManager().findFragmentById(R.id.editorPanelContainer).getClass());
            projects.close();
        }
    }
}
