package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.widget.TimelineTrackContainerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.core.FontCache;
import app.download.LocalServerProcess;
import app.sticker.library.TitleLibraryAdapter;
import app.timeline.Project;
import app.timeline.TextStyle;
import app.title.TitleData;

/**
 * Titles: in the editor, the main panel's title tool adds the library's first title on
 * the title track; applying keeps it, with its text, in the saved project.
 */
@RunWith(RobolectricTestRunner.class)
public class TitlePanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void addedTitleIsSavedWithItsText() throws Exception {
        EditorActivity editor = projects.open(null, EditorProjects.photo(), EditorProjects.photo());

        editor.findViewById(R.id.mainPanelTitleButton).performClick();
        drain();
        RecyclerView library = editor.findViewById(R.id.titleLibrary);
        // Position 1 is the library's plain title: tapped, it shows its add button, tapped in turn.
        EditorProjects.tap(library.findViewHolderForAdapterPosition(1).itemView);
        drain();
        EditorProjects.tap(library.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.library_unit_add));
        drain();
        // The new title stands selected on the title track; the user taps Edit.
        ViewGroup track = editor.findViewById(R.id.titleTrackView);
        assertTrue(track.getChildAt(0).isSelected());
        editor.findViewById(R.id.titleTextChange).performClick();
        drain();
        View dialog = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("EditText")).getView();
        ((EditText) dialog.findViewById(R.id.titleTextContent)).setText("Summer trip");
        dialog.findViewById(R.id.titleEditConfirm).performClick();
        drain();
        // The preview stands in the middle of the room the panel leaves it, as wide as the screen;
        // the track box is as tall as its strip.
        View movie = editor.findViewById(R.id.editorMovieContainer);
        View room = editor.findViewById(R.id.editorMovieRoot);
        assertEquals(room.getWidth(), movie.getWidth());
        assertEquals((room.getHeight() - movie.getHeight()) / 2, movie.getTop());
        // The user drags the track past the 5 s title and adds a second title at the playhead.
        View scroll = editor.findViewById(R.id.trackScrollView);
        assertEquals(scroll.getHeight(), editor.findViewById(R.id.trackBoxView).getHeight());
        long now = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 50, 0));
        for (int x = 200; x >= -400; x -= 100) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 300 - x, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, -400, 50, 0));
        drain();
        long playhead = editor.getPosition();
        layout(library).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.library_unit_add).performClick();
        drain();
        // The new title shows on the title track, where a tap selects it; a touch on the strip
        // first stops its fling, which only frames drawn on a phone would run out.
        EditorProjects.tap(scroll);
        drain();
        EditorProjects.tap(track.getChildAt(1));
        drain();
        assertTrue(track.getChildAt(1).isSelected());

        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        drain();

        // The title library asked the server for its motion-graphics titles.
        EditorProjects.awaitNetworkQueue();
        Project saved = projects.savedProject();
        assertEquals(2, saved.getClipCount(1));
        assertEquals("Summer trip", ((TextStyle) saved.getClip(1, 0).getClip()).getText());
        // Editing the text leaves the title where it was, 0-5 s.
        assertEquals(0, saved.getClip(1, 0).getBeginUs());
        assertEquals(5000000, saved.getClip(1, 0).getEndUs());
        assertTrue(playhead > 5000000);
        assertEquals(playhead, saved.getClip(1, 1).getBeginUs());
    }

    /**
     * The style dialog: a server font, downloaded from its row in the font list, and a palette
     * colour go on the title, and the saved project keeps both.
     */
    @Test
    public void styleDialogSavesServerFontAndColour() throws Exception {
        LocalServerProcess server = LocalServerProcess.start();
        server.register();
        EditorActivity editor = projects.open(null);
        editor.findViewById(R.id.mainPanelTitleButton).performClick();
        drain();
        // Opening the title tool fetched the server's font list.
        LocalServerProcess.await(() -> FontCache.getFontList().stream().anyMatch(f -> f.name.equals("NotoSansOgham")));
        layout(editor.findViewById(R.id.titleLibrary)).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.library_unit_add).performClick();
        drain();
        editor.findViewById(R.id.titleDesigner).performClick();
        drain();
        View dialog = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("EditStyle")).getView();
        Spinner fonts = dialog.findViewById(R.id.titleTypefaceSpinner);
        int ogham = 0;
        while (!((FontCache.FontItem) fonts.getItemAtPosition(ogham)).name.equals("NotoSansOgham")) {
            ogham++;
        }
        View row = fonts.getAdapter().getView(ogham, null, fonts);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        int chosen = ogham;
        LocalServerProcess.await(() -> {
            ShadowLooper.idleMainLooper();
            return fonts.getSelectedItemPosition() == chosen;
        });
        drain();
        // The colour page's red swatch.
        ((TabLayout) dialog.findViewById(R.id.titleTextEditTabs)).getTabAt(1).select();
        drain();
        dialog.findViewWithTag("0xFFFF0000").performClick();
        drain();
        dialog.findViewById(R.id.transparentView).performClick();
        drain();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        drain();

        EditorProjects.awaitNetworkQueue();
        Project saved = projects.savedProject();
        TextStyle title = (TextStyle) saved.getClip(1, 0).getClip();
        assertEquals("NotoSansOgham", title.getFontName());
        assertEquals(0xFFFF0000, title.getTextColor());
    }

    /**
     * A text-effect title (the "Fire" title of the cool folder) names its private_ text effect, and
     * the saved title draws with it, also once the toolbar's Undo and Redo have taken it off and put
     * it back. Back from the title tool before leaves it for the main panel.
     */
    @Test
    public void effectTitleIsSavedWithItsTextEffect() throws Exception {
        EditorActivity editor = projects.open(null);
        // Back leaves the title tool for the main panel; the user opens it again.
        editor.findViewById(R.id.mainPanelTitleButton).performClick();
        drain();
        editor.onBackPressed();
        drain();
        assertEquals(MainPanel.class, editor.getSupportFragmentManager().findFragmentById(R.id.editorPanelContainer).getClass());

        editor.findViewById(R.id.mainPanelTitleButton).performClick();
        drain();
        RecyclerView library = editor.findViewById(R.id.titleLibrary);
        // The cool folder holds the text-effect titles (server categories may come before it);
        // Fire is its second.
        folder(layout(library), ((TitleLibraryAdapter) library.getAdapter()).coolPair.first).performClick();
        drain();
        layout(library).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.library_unit_add).performClick();
        drain();
        // The toolbar's Undo takes the title off the title track, and its Redo puts it back.
        ViewGroup track = editor.findViewById(R.id.titleTrackView);
        EditorProjects.tap(editor.findViewById(R.id.topToolBarUndo));
        assertEquals(0, track.getChildCount());
        EditorProjects.tap(editor.findViewById(R.id.topToolBarRedo));
        assertEquals(1, track.getChildCount());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        drain();
        // The title tool's steps went with it: Undo on the main panel leaves the applied title.
        EditorProjects.tap(editor.findViewById(R.id.topToolBarUndo));

        EditorProjects.awaitNetworkQueue();
        Project saved = projects.savedProject();
        TitleData title = ((TextStyle) saved.getClip(1, 0).getClip()).getRenderer();
        assertEquals("TextFire", title.getEffectName());
        assertEquals("TextFire", title.getTitleEffect().getName());
    }

    /**
     * Pinching the title tool's strip open stretches its tracks to the new zoom and keeps the time
     * under the playhead, also past the middle of the tracks.
     */
    @Test
    public void pinchKeepsThePlayheadTime() throws Exception {
        EditorActivity editor = projects.open(null, EditorProjects.photo(), EditorProjects.photo());
        editor.findViewById(R.id.mainPanelTitleButton).performClick();
        drain();
        TimelineTrackContainerView strip = editor.findViewById(R.id.trackScrollView);
        View main = editor.findViewById(R.id.mainTrackView);
        int width = main.getWidth();
        strip.scrollToTime(8_000_000);
        drain();
        // Two fingers spread from 560 px apart to 1120 px: twice the zoom.
        pinch(strip, MotionEvent.ACTION_DOWN, 290, 790);
        pinch(strip, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 290, 790);
        pinch(strip, MotionEvent.ACTION_MOVE, 260, 820);
        pinch(strip, MotionEvent.ACTION_MOVE, -20, 1100);
        drain();
        assertEquals(2 * width, main.getWidth());
        assertEquals(8_000_000, strip.getPosition());
    }

    private static void pinch(View view, int action, float x0, float x1) {
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? x0 : x1;
            at[i].y = 50;
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static View folder(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list);
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            ArrayList<View> found = new ArrayList<>();
            item.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return item;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        return list;
    }

    /**
     * As EditorProjects.drain, and a second of the main looper's delayed work. The panel times
     * taps by the wall clock, so the test also waits past its 700 ms double-tap window before the
     * next tap.
     */
    private static void drain() throws Exception {
        EditorProjects.drain();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(750);
    }
}
