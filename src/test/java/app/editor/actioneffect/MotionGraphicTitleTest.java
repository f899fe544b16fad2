package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import anim.curve.AvLayer;
import anim.curve.Composite;
import anim.curve.HResult;
import anim.curve.Renderer;
import anim.curve.TextWrapUtils;

import app.download.LocalServerProcess;
import app.timeline.EditorProject;
import app.timeline.Project;

/**
 * Motion-graphics titles: in the title tool, the CMS category "Travel" lists its titles;
 * adding "Road trip" downloads its pack from the server and puts it on the title track, where the
 * saved project keeps it with its script and the script's text. A bundled title is added the same
 * way from its folder. An open folder's back button returns to the folder list.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionGraphicTitleTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void pickedTitleIsDownloadedAndSaved() throws Exception {
        // The CMS categories come after the header, in their order: Party, then Travel.
        EditorProject title = addFirstTitle(3, "Travel", "Road trip");
        assertEquals("mgt-001", new File(title.getScriptPath()).getParentFile().getName());
        assertTrue(new File(title.getScriptPath()).isFile());
        // The pack's script was read: its text layer is the title's text.
        assertEquals("Road trip", title.getTitleDetails().get(0).text);
    }

    /**
     * A bundled motion-graphics title: the title tool first copies the titles shipped in the app's
     * assets to storage; the vintage folder (after Party, Travel, colourful, cool, minimalist and
     * interactive) then lists "Retro Title 01", which is added with its script.
     */
    @Test
    public void bundledTitleIsAddedAndSaved() throws Exception {
        EditorProject title = addFirstTitle(8, RuntimeEnvironment.getApplication().getString(
                R.string.panel_ti_title_effect_vintage), "Retro Title 01");
        assertEquals("Retro Title 01", new File(title.getScriptPath()).getParentFile().getName());
        assertEquals("Retro", title.getTitleDetails().get(0).text);
    }

    /** A script laid out one element a line loads like the same script on one line. */
    @Test
    public void indentedScriptLoads() throws Exception {
        String script = new String(Files.readAllBytes(Paths.get(
                "src/main/assets/Effects/MotionGraphics/Retro Title 01/Title.xml")), StandardCharsets.UTF_8);
        File indented = File.createTempFile("Title", ".clt");
        Files.write(indented.toPath(), script.replace("><", ">\n  <").getBytes(StandardCharsets.UTF_8));
        assertEquals(HResult.S_OK, new Renderer().loadScript(indented.getPath()));
    }

    /** A title whose script has no markers is drawn as a still frame. */
    @Test
    public void titleWithoutMarkersDrawsItsStillFrame() throws Exception {
        Renderer renderer = new Renderer();
        renderer.loadScript(script(""));
        renderer.setEnabled(true);
        assertEquals(HResult.S_OK, renderer.render(0.5f));
    }

    /** A solid layer fading in over the title is drawn with the opacity of each frame. */
    @Test
    public void solidLayerIsDrawnWithItsOpacity() throws Exception {
        String solid = "<Layer Id=\"1\" Name=\"Solid\" Type=\"AVLayer\" inPoint=\"0\" outPoint=\"5\" MatteId=\"-1\""
                + " MatteType=\"No\" Visible=\"true\" ParentId=\"-1\"><Source Type=\"Solid\" ColorR=\"1\" ColorG=\"1\""
                + " ColorB=\"1\"/><Masks><Mask MaskMode=\"ADD\"><KeyFrame Type=\"MaskPath\" Time=\"0\""
                + " InInterpolationType=\"LINEAR\" OutInterpolationType=\"LINEAR\">" + vertex(0, 0) + vertex(1920, 0)
                + vertex(1920, 1080) + vertex(0, 1080) + "</KeyFrame></Mask></Masks><Transform>"
                + key("AnchorPoint", 0, "AnchorPointX=\"0\" AnchorPointY=\"0\" AnchorPointZ=\"0\"")
                + key("Position", 0, "PositionX=\"0\" PositionY=\"0\" PositionZ=\"0\"")
                + key("Scale", 0, "ScaleX=\"100\" ScaleY=\"100\" ScaleZ=\"100\"")
                + key("Rotation", 0, "Rotation=\"0\"")
                + key("Opacity", 0, "Opacity=\"0\"") + key("Opacity", 5, "Opacity=\"100\"") + "</Transform></Layer>";
        Renderer renderer = new Renderer();
        assertEquals(HResult.S_OK, renderer.loadScript(script(solid)));
        renderer.render(0f);
        renderer.render(1f);
        AvLayer layer = (AvLayer) ((Composite) renderer.getGraphics().mainComp).layers.get(0);
        assertEquals(255, Color.alpha(layer.paint.getColor()));
    }

    /**
     * The bundled retro title's script, its text layer replaced by the given layer unless that
     * is empty; returns the written script's path.
     */
    private static String script(String layer) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get(
                "src/main/assets/Effects/MotionGraphics/Retro Title 01/Title.xml")), StandardCharsets.UTF_8);
        if (!layer.isEmpty()) {
            script = script.replaceFirst("<Layer Id=\"1\".*</Layer>", layer);
        }
        File file = File.createTempFile("Title", ".clt");
        Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String vertex(int x, int y) {
        return "<Vertex x=\"" + x + "\" y=\"" + y + "\" inTangentX=\"0\" inTangentY=\"0\" outTangentX=\"0\" outTangentY=\"0\"/>";
    }

    private static String key(String type, int time, String values) {
        return "<KeyFrame Type=\"" + type + "\" Time=\"" + time + "\" InInterpolationType=\"LINEAR\""
                + " OutInterpolationType=\"LINEAR\" " + values + "/>";
    }

    /** Text far too long for its box is shrunk no further than the smallest scale asked for. */
    @Test
    public void longTitleTextShrinksOnlyToTheSmallestScale() {
        float scale = TextWrapUtils.autoWrapString("A title far too long for its box", new RectF(0, 0, 10, 5),
                48, 1, 1, 0.8f, Typeface.DEFAULT, 48, 58, new ArrayList<>());
        assertTrue(scale >= 0.79f);
    }

    /**
     * With the server's categories listed, opens the title tool's folder at row, adds its first
     * title (caption) on the title track, applies, and returns that title as the project saved it.
     */
    private EditorProject addFirstTitle(int row, String folder, String caption) throws Exception {
        LocalServerProcess server = LocalServerProcess.start();
        server.register();
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelTitleButton);

        RecyclerView library = editor.findViewById(R.id.titleLibrary);
        // The title library asks the server for its motion-graphics titles.
        EditorProjects.awaitNetworkQueue();
        LocalServerProcess.await(() -> caption(library, row).equals(folder));
        item(library, row).performClick();
        LocalServerProcess.await(() -> caption(library, 0).equals(caption));
        // The open folder's back button, tapped where it shows, returns to the folder list.
        Thread.sleep(750);
        EditorProjects.tap(editor.findViewById(R.id.folderBack));
        LocalServerProcess.await(() -> caption(library, row).equals(folder));
        Thread.sleep(750);
        item(library, row).performClick();
        LocalServerProcess.await(() -> caption(library, 0).equals(caption));
        // The panel takes no tap within 700 ms of the last one (by the wall clock).
        Thread.sleep(750);
        item(library, 0).findViewById(R.id.library_unit_add).performClick();
        LocalServerProcess.await(() -> editor.getVideoSize().getClipCount(1) == 1);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();

        EditorProjects.awaitNetworkQueue();
        Project saved = projects.savedProject();
        return (EditorProject) saved.getClip(1, 0).getClip();
    }

    /** The caption at an adapter position, once the list has laid it out; "" before. */
    private static String caption(RecyclerView list, int position) {
        View item = item(list, position);
        TextView caption = item == null ? null : item.findViewById(R.id.library_unit_caption);
        return caption == null ? "" : caption.getText().toString();
    }

    /** The item at an adapter position, laid out 1080 px wide (the window's own is narrower). */
    private static View item(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
