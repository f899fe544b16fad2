package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import app.download.LocalServerProcess;
import app.movie.controller.MovieController;
import app.timeline.MediaClip;
import app.timeline.Project;

/**
 * The editor's preview on a project of a photo (0–3 s) and a video (3–6 s): the main panel shows
 * the movie's length and the photo's tools, the play/pause switcher plays the preview (the playhead
 * moves on through the clips) and pauses it (the playhead stands), and the clip under the playhead
 * that the user moves on the seek bar is the one the tools edit, its own tools showing.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorPlaybackTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    private EditorActivity editor;
    private File other;

    @Test
    public void mainPanelShowsTheMovieLength() throws Exception {
        open();
        assertEquals("00:06", ((TextView) editor.findViewById(R.id.mainPanelMovieTotalDuration)).getText().toString());
        assertEquals(1000, ((SeekBar) editor.findViewById(R.id.mainPanelMovieSeekBar)).getMax());
        // A colour board's two tools are not a photo's.
        assertEquals(View.GONE, editor.findViewById(R.id.mainPanelColorSelectorButton).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.mainPanelCBEditButton).getVisibility());
        // A photo pans and zooms; the speed, volume and stabilize tools are a video's.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mainPanelKenBurnButton).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.mainPanelAxButton).getVisibility());
        // Back on the main panel leaves the editor.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void switcherPlaysAndPausesThePreview() throws Exception {
        open();
        ViewSwitcher switcher = editor.findViewById(R.id.editorPlayPauseSwitcherFill);
        assertEquals(0, switcher.getDisplayedChild());
        // The user taps once the preview is ready.
        MovieController movie = readyPreview();

        switcher.getCurrentView().performClick();
        assertEquals(1, switcher.getDisplayedChild());
        assertFalse(movie.paused);
        // The playhead runs on the audio track's clock from the first photo into the second.
        SeekBar bar = editor.findViewById(R.id.mainPanelMovieSeekBar);
        for (int i = 0; i < 500 && bar.getProgress() <= 500; i++) {
            play();
        }
        assertTrue(bar.getProgress() > 500);

        switcher.performClick();
        assertEquals(0, switcher.getDisplayedChild());
        assertTrue(movie.paused);
        play();
        int paused = bar.getProgress();
        for (int i = 0; i < 25; i++) {
            play();
        }
        assertEquals(paused, bar.getProgress());

        // A panel with its own play button hides the screen's until it closes.
        projects.click(R.id.mainPanelKenBurnButton);
        assertEquals(View.GONE, switcher.getVisibility());
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();
        assertEquals(View.VISIBLE, switcher.getVisibility());
    }

    /** The editor's preview once its player is made and stands ready. */
    private MovieController readyPreview() throws Exception {
        Field field = EditorActivity.class.getDeclaredField("movie");
        field.setAccessible(true);
        MovieController movie = (MovieController) field.get(editor);
        LocalServerProcess.await(() -> movie.player != null && !movie.player.running.get());
        return movie;
    }

    @Test
    public void dragOnThePreviewTakenOverByTheSystemPlaysOn() throws Exception {
        open();
        ViewSwitcher switcher = editor.findViewById(R.id.editorPlayPauseSwitcherFill);
        MovieController movie = readyPreview();
        switcher.getCurrentView().performClick();
        play();
        // A drag across the preview pauses the playback while it scrubs; the system then cancels
        // the gesture before the finger lifts.
        View pane = movie.rootView;
        long now = SystemClock.uptimeMillis();
        float y = pane.getHeight() / 2f;
        movie.gestureTouchListener.onTouch(pane, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, y, 0));
        movie.gestureTouchListener.onTouch(pane, MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 200, y, 0));
        assertTrue(movie.paused);
        movie.gestureTouchListener.onTouch(pane, MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_CANCEL, 200, y, 0));
        assertFalse(movie.paused);
    }

    @Test
    public void clipUnderThePlayheadIsTheOneEdited() throws Exception {
        open();
        // The user drags the seek bar to 70% of the movie (4.2 s, in the video).
        SeekBar bar = editor.findViewById(R.id.mainPanelMovieSeekBar);
        float x = bar.getPaddingLeft() + 0.7f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mainPanelVolumeButton).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.mainPanelKenBurnButton).getVisibility());

        projects.click(R.id.mainPanelDuplicateButton);
        projects.close();

        Project saved = projects.savedProject();
        // The copy of the video follows it: photo, video, video.
        assertEquals(3, saved.getClipCount(0));
        assertEquals(other.getPath(), ((MediaClip) saved.getClip(0, 1).getClip()).getTitle());
    }

    /** 40 ms pass on the device's clock, with a moment of real time for the player's threads. */
    private static void play() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    /** Opens the editor on a project of a photo and a video, 3 s each. */
    private void open() throws Exception {
        MediaClip video = EditorProjects.video(3000000L);
        other = new File(video.getTitle());
        editor = projects.open(EditorProjects.photo(), video);
    }
}
