/*
 * Each test writes a two-photo project through the EditorProjects rule, waits for the effect load,
 * and opens EditorActivity with the transition shortcut. The first test finds a premium transition
 * that has an effect, clicks it, steps it with undo and redo, applies it, goes back, and reads the
 * saved project from disk. The second test clicks any transition that has an effect and sends the
 * fragment a 20001 result. It then checks that the list still marks that item as selected and that
 * the none list does not. Background work is run with EditorProjects.drain, and the main looper is
 * idled after the editor starts.
 */
package app.movie.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.core.PremiumFeatures;
import app.editor.actioneffect.EditorProjects;
import app.effect.loader.EffectManager;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.effect.model.TransitionItem;
import app.sticker.library.TransitionAdapter;
import app.timeline.MediaClip;
import app.timeline.Project;

/**
 * Transitions: the editor opened on the transition shortcut shows the transition list
 * for the slot after the first clip; a premium pick there shows the premium badge, the toolbar's
 * undo and redo step the pick, and applying closes the list, back on the main panel's tools, and
 * leaves it between the two clips of the saved project.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipTransitionTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void pickedTransitionJoinsTheTwoClipsInTheSavedProject() throws Exception {
        // Two clips give a transition slot between clip 0 and clip 1.
        ProjectSummary summary = projects.write(EditorProjects.photo(), EditorProjects.photo());

        Future<?> effects = EffectManager.loadTask;
        // loadTask may be null, in which case there is nothing to wait for. Otherwise the test
        // waits up to ten seconds, and a TimeoutException fails the test.
        if (effects != null) {
            effects.get(10, TimeUnit.SECONDS);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, summary)
                .putExtra(EditorActivity.TBB_TRANSITION, true);
        EditorActivity editor = projects.start(intent);
        EditorProjects.drain();
        // Idling the main looper for 100 ms runs UI work posted while the editor opened.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        View panel = editor.findViewById(R.id.mainPanelTransitionPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first premium transition in the list whose effect is available.
        RecyclerView list = editor.findViewById(R.id.mainPanelTransitions);
        TransitionItem[] items = ((TransitionAdapter) list.getAdapter()).transitions;
        // The search starts at index 1, so index 0 is never picked. It has no upper bound: if no
        // item matches, an ArrayIndexOutOfBoundsException fails the test.
        int pick = 1;
        while (items[pick].getSettings() == null || items[pick].getSettings().effect == null
                || !PremiumFeatures.getPremiumTrxIds().contains(items[pick].getSettings().effect.getName())) {
            pick++;
        }
        // RecyclerView binds view holders only during layout. Without the scroll and the exact
        // 1080x300 measure and layout, findViewHolderForAdapterPosition could return null.
        list.scrollToPosition(pick);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        list.findViewHolderForAdapterPosition(pick).itemView.performClick();
        EditorProjects.drain();
        // A non-subscriber sees the premium badge with the list.
        View badge = editor.findViewById(R.id.premiumContentUsedView);
        // isShown checks only visibility up the view tree, so a positive width and height also
        // confirm that the badge was laid out.
        assertTrue(badge.isShown() && badge.getWidth() > 0 && badge.getHeight() > 0);
        // The toolbar's undo and redo step the pick while the list is open.
        editor.findViewById(R.id.topToolBarUndo).performClick();
        // After undo, clip 0 no longer has an out transition.
        assertNull(((MediaClip) editor.getCanvasSize().getClip(0, 0).getClip()).getOutTransition());
        editor.findViewById(R.id.topToolBarRedo).performClick();
        // Redo puts the pick back, then the shadow activity clicks the Apply menu item.
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        // Apply closes the list: the main panel's tool buttons and seek bar show again.
        EditorProjects.drain();
        assertFalse(panel.isShown());
        assertTrue(editor.findViewById(R.id.mainPanelBottomBar).isShown());
        assertTrue(editor.findViewById(R.id.mainPanelSeekContainer).isShown());
        // Back leaves the editor. The project file read from disk below is what the assertions
        // check.
        editor.onBackPressed();
        EditorProjects.drain();

        Project saved = ProjectManager.readProject(new File(ProjectManager.projectsDir, summary.file));
        MediaClip first = (MediaClip) saved.getClip(0, 0).getClip();
        MediaClip second = (MediaClip) saved.getClip(0, 1).getClip();
        assertNotNull(first.getOutTransition());
        assertNotNull(second.getInTransition());
        assertNull(first.getInTransition());
        // The first clip's out transition and the second clip's in transition have the same
        // duration.
        assertEquals(first.getOutTransition().getDurationUs(), second.getInTransition().getDurationUs());
    }

    /** Back from the transition list's page (request 20001), the picked transition stays chosen. */
    @Test
    public void pickStaysChosenAfterTheListPageReturns() throws Exception {
        ProjectSummary summary = projects.write(EditorProjects.photo(), EditorProjects.photo());
        Future<?> effects = EffectManager.loadTask;
        if (effects != null) {
            effects.get(10, TimeUnit.SECONDS);
        }
        EditorActivity editor = projects.start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra(EditorActivity.EXTRA_PROJECT_INFO, summary)
                .putExtra(EditorActivity.TBB_TRANSITION, true));
        EditorProjects.drain();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView list = editor.findViewById(R.id.mainPanelTransitions);
        RecyclerView none = editor.findViewById(R.id.mainPanelNoneTransition);
        TransitionItem[] items = ((TransitionAdapter) list.getAdapter()).transitions;
        int pick = 1;
        // Unlike the first test, any item whose settings carry an effect will do, premium or not.
        while (items[pick].getSettings() == null || items[pick].getSettings().effect == null) {
            pick++;
        }
        list.scrollToPosition(pick);
        layOut(list);
        list.findViewHolderForAdapterPosition(pick).itemView.performClick();
        EditorProjects.drain();

        // The result goes straight to the fragment in editorPanelContainer, with request code
        // 20001, RESULT_OK and an empty Intent.
        editor.getSupportFragmentManager().findFragmentById(R.id.editorPanelContainer)
                .onActivityResult(20001, Activity.RESULT_OK, new Intent());
        EditorProjects.drain();
        // Both lists are laid out again so that their view holders reflect any rebinding after the
        // result.
        layOut(list);
        layOut(none);
        assertTrue(list.findViewHolderForAdapterPosition(pick).itemView.isSelected());
        assertFalse(none.findViewHolderForAdapterPosition(0).itemView.isSelected());
    }

    /**
     * Measures the list at exactly 1080x300 and lays it out at that size, so it binds holders for
     * its visible positions.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
    }
}
