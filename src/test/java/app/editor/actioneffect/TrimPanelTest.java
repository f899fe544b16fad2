package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.download.LocalServerProcess;
import app.movie.controller.MovieController;
import app.timeline.ClipTiming;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.RoiEffect;

/**
 * Trim and split: the main panel's trim tool on a photo clip, a new duration applied is
 * the clip's out point and its length on the timeline in the saved project, its pan and zoom
 * kept; on a video, a trim and then a split at the playhead leave each part placed as long as
 * what it plays, the clips after it following on; while trimming, the preview plays just the
 * range kept, of the selected clip alone, also when it is not first and after a trim undone and
 * redone; crop on a video without one applies with the panel left open, and a second apply saves
 * it with the trim, the movie back at the trim playhead in that clip's place; the trim tool left
 * with Back leaves a clip's speed and repeat as they were; the toolbar's Undo and Redo step the
 * trims while the panel is open, and crop mode's steps alone while in it, and once the panel has
 * gone, by Apply or Back, Undo takes back the copy made before it.
 */
// By name: the undo case, the longest, runs last, after the cases whose preview timing it
// could slow on a loaded machine.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class TrimPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    @Test
    public void appliedTrimIsSaved() throws Exception {
        EditorActivity editor = projects.open(KenBurnsPanelTest.zoomingPhoto(), EditorProjects.photo());

        editor.findViewById(R.id.mainPanelTrimButton).performClick();
        EditorProjects.drain();
        // 2 s: progress n stands for (n + 1) tenths of a second.
        SeekBar duration = editor.findViewById(R.id.trimPanelPhotoDurationSeekBar);
        duration.setProgress(19);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();

        MediaClip saved = (MediaClip) projects.saved().getClip();
        assertEquals(2000000L, saved.getOutTimeUs());
        // Its pan and zoom stays: whole frame to the middle half.
        assertEquals(0.5f, saved.getRoi().getEndRoi().getWidth(), 0.01f);
        EditorProjects.assertPlaces(projects.savedProject(), 2);
    }

    @Test
    public void trimAndSplitKeepEachPlaceToWhatItPlays() throws Exception {
        MediaClip video = EditorProjects.video(3000000L);
        EditorActivity editor = projects.open(video, EditorProjects.photo());

        // Trim: the in handle dragged to a quarter of the clip, the out handle to three quarters.
        projects.click(R.id.mainPanelTrimButton);
        View area = editor.findViewById(R.id.trimPanelClipArea);
        drag(area, 0, 0.25f);
        drag(area, 1, 0.75f);
        // The preview plays just the range kept, in the player's µs.
        MovieController movie = movie(editor);
        long playsFrom = movie.resolveStartMillis();
        long playsTo = movie.resolveEndMillis();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        Project saved = projects.savedProject();
        MediaClip trimmed = (MediaClip) saved.getClip(0, 0).getClip();
        assertTrue(trimmed.getInTimeUs() > 0 && trimmed.getOutTimeUs() < 3000000L);
        assertEquals(trimmed.getInTimeUs(), playsFrom);
        assertEquals(trimmed.getOutTimeUs(), playsTo);
        EditorProjects.assertPlaces(saved, 2);

        // Split the trimmed clip in the middle of its range, the playhead back on it.
        ((SeekBar) editor.findViewById(R.id.mainPanelMovieSeekBar)).setProgress(0);
        projects.click(R.id.mainPanelTrimButton);
        area = editor.findViewById(R.id.trimPanelClipArea);
        drag(area, 0.5f, 0.5f);
        projects.click(R.id.trimPanelSplitButton);
        saved = projects.savedProject();
        assertEquals(3, saved.getClipCount(0));
        MediaClip first = (MediaClip) saved.getClip(0, 0).getClip();
        MediaClip second = (MediaClip) saved.getClip(0, 1).getClip();
        assertEquals(trimmed.getInTimeUs(), first.getInTimeUs());
        assertEquals(first.getOutTimeUs(), second.getInTimeUs());
        assertEquals(trimmed.getOutTimeUs(), second.getOutTimeUs());
        EditorProjects.assertPlaces(saved, 3);
    }

    @Test
    public void panAfterRotateOnAVideoWithoutCropIsSaved() throws Exception {
        EditorActivity editor = projects.open(EditorProjects.video(3000000L), EditorProjects.photo());
        MovieController movie = movie(editor);

        projects.click(R.id.mainPanelTrimButton);
        projects.click(R.id.trimPanelRotateButton);
        drag(movie.container, 0.5f, 0.4f);
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        MediaClip saved = (MediaClip) projects.savedProject().getClip(0, 0).getClip();
        assertNotNull(saved.getRoi());
    }

    @Test
    public void trimAndCropTheVideoAfterAPhoto() throws Exception {
        EditorActivity editor = projects.open(EditorProjects.photo(), EditorProjects.video(3000000L));
        MovieController movie = movie(editor);
        // The user drags the seek bar once the preview is ready.
        LocalServerProcess.await(() -> movie.player != null && !movie.player.running.get());
        // The video, second, chosen through the main panel's seek bar.
        ((SeekBar) editor.findViewById(R.id.mainPanelMovieSeekBar)).setProgress(750);
        projects.click(R.id.mainPanelTrimButton);
        View area = editor.findViewById(R.id.trimPanelClipArea);
        drag(area, 0.5f, 0.5f);
        // The preview holds the video alone, at the trim playhead in the video's own time.
        assertEquals(1, movie.movie.getClipCount(0));
        assertTrue(((MediaClip) movie.movie.getClip(0, 0).getClip()).isVideo());
        assertEquals(1500000L, movie.getPositionMillis(), 100000L);
        // A trim: the in handle, and with it the playhead, to a quarter of the video; undone and
        // redone from the toolbar, the preview still holds the video alone, at its in point.
        drag(area, 0, 0.25f);
        editor.findViewById(R.id.topToolBarUndo).performClick();
        editor.findViewById(R.id.topToolBarRedo).performClick();
        EditorProjects.drain();
        assertEquals(1, movie.movie.getClipCount(0));
        assertEquals(750000L, movie.getPositionMillis(), 100000L);

        // Crop, on a video without one: a pan on the preview, applied, leaves crop mode with the
        // panel open; Apply again saves the crop and the trim.
        projects.click(R.id.trimPanelCropButton);
        drag(movie.container, 0.5f, 0.4f);
        // Apply is on the toolbar, which crop mode keeps.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.topToolbarId).getVisibility());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.trimPanelCropButton).getVisibility());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        MediaClip saved = (MediaClip) projects.savedProject().getClip(0, 1).getClip();
        assertNotNull(saved.getRoi());
        assertEquals(750000L, saved.getInTimeUs(), 100000L);
        // Back on the main panel, the preview holds the whole movie again, at the trim playhead
        // (the in point) in the video's place, which stays selected.
        assertEquals(2, movie.movie.getClipCount(0));
        assertEquals(3000000L, movie.getPositionMillis());
        assertEquals(1, editor.getSelectedIndex());
    }

    @Test
    public void backKeepsTheSpeedAndRepeat() throws Exception {
        // A video at 2x, played twice.
        MediaClip video = EditorProjects.video(3000000L);
        ClipTiming shift = new ClipTiming();
        shift.setOutTimeUs(3000000L);
        shift.setSpeed(2);
        shift.setPlays(2);
        video.addTimeShift(shift);
        EditorActivity editor = projects.open(video);
        projects.click(R.id.mainPanelTrimButton);
        editor.onBackPressed();
        EditorProjects.drain();
        assertEquals(1, editor.getCurrentTrack().getTimeShifts().length);
    }

    @Test
    public void undoStepsThePanelsTrimsThenTheMainPanels() throws Exception {
        MediaClip video = EditorProjects.video(3000000L);
        RoiEffect.NormalizedRect half = new RoiEffect.NormalizedRect(new RectF(0.25f, 0.25f, 0.75f, 0.75f));
        video.setRoi(new RoiEffect(2, half, half));
        EditorActivity editor = projects.open(video, EditorProjects.photo());
        MovieController movie = movie(editor);
        View undo = editor.findViewById(R.id.topToolBarUndo);
        View redo = editor.findViewById(R.id.topToolBarRedo);
        // A copy of the video, then two trims: the in handle to a quarter, the out handle to three
        // quarters. Undo takes back one, then the other, and no more; Redo puts both back.
        projects.click(R.id.mainPanelDuplicateButton);
        projects.click(R.id.mainPanelTrimButton);
        View area = editor.findViewById(R.id.trimPanelClipArea);
        drag(area, 0, 0.25f);
        drag(area, 1, 0.75f);
        EditorProjects.tap(undo);
        assertEquals(750000L, movie.resolveStartMillis());
        assertEquals(3000000L, movie.resolveEndMillis());
        EditorProjects.tap(undo);
        EditorProjects.tap(undo);
        assertEquals(0L, movie.resolveStartMillis());
        assertEquals(3, editor.getCanvasSize().getClipCount(0));
        EditorProjects.tap(redo);
        EditorProjects.tap(redo);
        assertEquals(750000L, movie.resolveStartMillis());
        assertEquals(2250000L, movie.resolveEndMillis());
        // In crop mode Undo takes back the reset to the whole frame, and the trims stay.
        projects.click(R.id.trimPanelCropButton);
        EditorProjects.tap(editor.findViewById(R.id.editorTitleIcon));
        EditorProjects.tap(undo);
        EditorProjects.tap(undo);
        assertEquals(half.toRectF(), editor.getCurrentTrack().getRoi().getBeginRoi().toRectF());
        editor.onBackPressed();
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        MediaClip saved = (MediaClip) projects.savedProject().getClip(0, 0).getClip();
        assertEquals(750000L, saved.getInTimeUs());
        assertEquals(2250000L, saved.getOutTimeUs());

        // Undo on the main panel takes the copy away, the photo following the trimmed video; so
        // it does after a trim left with Back.
        EditorProjects.tap(undo);
        EditorProjects.assertPlaces(editor.getCanvasSize(), 2);
        projects.click(R.id.mainPanelDuplicateButton);
        projects.click(R.id.mainPanelTrimButton);
        drag(editor.findViewById(R.id.trimPanelClipArea), 1, 0.5f);
        editor.onBackPressed();
        EditorProjects.drain();
        EditorProjects.tap(undo);
        EditorProjects.assertPlaces(editor.getCanvasSize(), 2);
    }

    /** The editor's preview controller. */
    private static MovieController movie(EditorActivity editor) throws Exception {
        Field field = EditorActivity.class.getDeclaredField("movie");
        field.setAccessible(true);
        return (MovieController) field.get(editor);
    }

    /** A finger put down on area (clip area, preview) at fraction from of its width, lifted at to. */
    private static void drag(View area, float from, float to) throws Exception {
        // A finger touches the view as the screen shows it, laid out (the panel builds its time
        // scaler on the clip area's first layout).
        EditorProjects.layOut(area);
        float width = area.getWidth() - area.getPaddingStart() - area.getPaddingEnd();
        long now = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, area.getPaddingStart() + from * width, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, area.getPaddingStart() + to * width, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, area.getPaddingStart() + to * width, 10, 0));
        EditorProjects.drain();
    }
}
