/*
 * Tests the media picker's sort popup by opening it on a plain activity with a current sort string
 * and a MediaType value. Each tap hands the new sort string to the callback, which appends it to
 * reported. The tests then read the last entry or the whole list.
 */
package mediapicker.sort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.en.creative.video.editing.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.media.picker.MediaType;

/**
 * The picker's sort drop-down: a tap on the field already chosen flips its order, a tap on another
 * field starts it descending, and each media type offers only the fields it has.
 */
@RunWith(RobolectricTestRunner.class)
public class SortOptionPopupWindowTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity and an empty
     * reported list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> reported = new ArrayList<>();

    /**
     * Each call puts a new anchor view in as the content view, replacing the one from any earlier
     * popup.
     */
    private SortOptionPopupWindow open(String sortOption, int mediaType) {
        View anchor = new View(activity);
        activity.setContentView(anchor);
        SortOptionPopupWindow popup = new SortOptionPopupWindow(
                LayoutInflater.from(activity), sortOption, mediaType, reported::add);
        popup.show(anchor);
        return popup;
    }

    /**
     * Throws when nothing has been reported yet.
     */
    private String last() {
        return reported.get(reported.size() - 1);
    }

    @Test
    public void tappingTheChosenFieldFlipsItsOrderAndAnotherStartsDescending() {
        SortOptionPopupWindow popup = open("_display_name COLLATE NOCASE ASC", MediaType.VIDEO_FOLDER.value);

        // Name is the chosen field and is ascending, so the tap reports DESC and also closes the
        // popup.
        popup.contentView.findViewById(R.id.by_name).performClick();
        assertEquals("_display_name COLLATE NOCASE DESC", last());
        assertFalse(popup.popupWindow.isShowing());

        // Reopening the same popup shows that it remembers the DESC it reported, because the next
        // tap flips it back to ASC.
        popup.show(popup.contentView);
        popup.contentView.findViewById(R.id.by_name).performClick();
        assertEquals("_display_name COLLATE NOCASE ASC", last());

        popup = open("_display_name COLLATE NOCASE ASC", MediaType.VIDEO_FOLDER.value);
        // Duration is not the chosen field, so it starts descending whatever order name had.
        popup.contentView.findViewById(R.id.by_duration).performClick();
        assertEquals("duration DESC", last());
    }

    @Test
    public void aTapReportsOnlyTheNewSort() {
        open("date_modified ASC", MediaType.VIDEO_FOLDER.value)
                .contentView.findViewById(R.id.by_name).performClick();
        // Comparing with a one-element list proves that a single tap reports exactly one sort.
        assertEquals(List.of("_display_name COLLATE NOCASE DESC"), reported);
    }

    @Test
    public void eachMediaTypeOffersOnlyItsFields() {
        SortOptionPopupWindow audio = open("_display_name COLLATE NOCASE ASC", MediaType.AUDIO_FOLDER.value);
        // Audio hides the date field but shows duration, and images do the reverse.
        assertEquals(View.GONE, audio.contentView.findViewById(R.id.by_date).getVisibility());
        assertEquals(View.VISIBLE, audio.contentView.findViewById(R.id.by_duration).getVisibility());

        SortOptionPopupWindow photos = open("date_modified DESC", MediaType.IMAGE_FOLDER.value);
        assertEquals(View.GONE, photos.contentView.findViewById(R.id.by_duration).getVisibility());
        assertEquals(View.VISIBLE, photos.contentView.findViewById(R.id.by_date).getVisibility());
    }
}
