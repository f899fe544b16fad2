package com.en.creative.video.editing.page.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A tutorial video: without a YouTube API key in the remote config the video opens in the
 * YouTube app (by its id, also when only its URL is given), and the player screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialVideoTest {

    @Test
    public void videoOpensInTheYouTubeAppWithoutAnApiKey() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, YouTubeActivity.class)
                .putExtra("YouTube_Video_URL", "https://www.youtube.com/watch?v=abc-123&t=4");
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("vnd.youtube:abc-123", started.getDataString());
        assertTrue(activity.isFinishing());
    }

    /** A short link keeps the whole id, underscore included. */
    @Test
    public void shortLinkOpensTheWholeId() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeActivity.class)
                .putExtra("YouTube_Video_URL", "https://youtu.be/0J89IJCm_FQ");
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();

        assertEquals("vnd.youtube:0J89IJCm_FQ", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
