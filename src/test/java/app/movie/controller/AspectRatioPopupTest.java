package app.movie.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;

import com.en.creative.video.editing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's ratio picker (main panel, ratio button): a preset sends its ratio at once, the
 * steppers make a custom one that apply sends, and the ratio sent matches the movie sizes of that
 * shape.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioPopupTest {

    @Test
    public void presetsAndSteppersSendTheChosenRatio() {
        List<AspectRatio> sent = new ArrayList<>();
        AspectRatioPopup popup = new AspectRatioPopup(LayoutInflater.from(RuntimeEnvironment.getApplication()))
                .setListener((w, h) -> sent.add(new AspectRatio(w, h)));

        popup.contentView.findViewById(R.id.ratio_9_16).performClick();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).matchesSize(1080, 1920));

        popup.contentView.findViewById(R.id.ratio_1_1).performClick();
        assertTrue(sent.get(1).matchesSize(720, 720));
        assertFalse(sent.get(1).matchesSize(1920, 1080));

        // From 10:10, width +2 and height -2 give 12:8, which is 3:2; a stepper stops at 1.
        popup.contentView.findViewById(R.id.width_aspect_add).performClick();
        popup.contentView.findViewById(R.id.width_aspect_add).performClick();
        popup.contentView.findViewById(R.id.height_aspect_minus).performClick();
        popup.contentView.findViewById(R.id.height_aspect_minus).performClick();
        assertEquals(2, sent.size());
        popup.contentView.findViewById(R.id.aspect_apply).performClick();
        assertTrue(sent.get(2).matchesSize(1200, 800));

        for (int i = 0; i < 20; i++) {
            popup.contentView.findViewById(R.id.height_aspect_minus).performClick();
        }
        popup.contentView.findViewById(R.id.aspect_apply).performClick();
        assertEquals(1, sent.get(3).height);
    }
}
