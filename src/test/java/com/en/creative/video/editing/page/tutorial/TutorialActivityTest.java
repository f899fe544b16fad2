/*
 * Drives the tutorial screens through Robolectric. The first test starts the home screen with
 * storage granted and the intro marked as seen, and accepts the consent screen it starts. It then
 * follows "see all" to the tutorial grid and taps a tile to check the view intent for that video.
 * The second test starts the grid straight from an intent carrying a tutorial id extra. Both tests
 * idle the main looper after each step so that posted layout and adapter work has run before
 * anything is asserted.
 */
package com.en.creative.video.editing.page.tutorial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.torletro.clgdpr.GDPRConfirmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.permission.PermissionType;
import app.editor.actioneffect.EditorProjects;
import app.tutorial.YoutubeUris;

/**
 * Tutorial videos: the home screen's "see all" opens the grid of tutorials, and tapping
 * one opens that video in the YouTube app.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void seeAllListsTutorialsAndTapOpensTheVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted before the home screen is built, so its setup runs with the
        // permission already held.
        shadowOf(app).grantPermissions(PermissionType.STORAGE.getPermissions());
        AppPreferences.putString("OPEN_INTRO_VERSION_KEY", "15", app);
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The first activity the home screen starts is taken as the consent screen; its intent is
        // replayed into a real GDPRConfirmActivity so the accept button can be clicked.
        Intent consent = shadowOf(home).getNextStartedActivity();
        Robolectric.buildActivity(GDPRConfirmActivity.class, consent).setup().get()
                .findViewById(R.id.gdpr_accept_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // lastClickTime is static and carries over between tests in the same JVM; resetting it
        // keeps this click's handling independent of earlier clicks.
        LauncherActivity.lastClickTime = 0L;
        home.findViewById(R.id.tutorial_see_all).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        TutorialActivity tutorials = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = tutorials.findViewById(R.id.tutorialRecyclerView);
        assertEquals(10, grid.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; the idle
        // after setup lays out the grid, so position 1 (the second tile, TRIM) has a holder.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent video = shadowOf(tutorials).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The data must equal what YoutubeUris.appUri builds from TRIM's id, so the tap opens the
        // app URI of that video.
        assertEquals(YoutubeUris.appUri(TutorialActivity.TutorialVideo.TRIM.videoId), video.getDataString());
        // The home screen's requests (its sample projects) finish while this test's looper runs.
        EditorProjects.awaitNetworkQueue();
    }

    /** A notification naming the last tutorial, whose row is below the screen, opens the grid. */
    @Test
    public void notificationForATutorialBelowTheScreenOpensTheGrid() {
        // VIDEO_EFFECT is the last tutorial, whose row lies below the screen, sent under the extra
        // key the activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
                .putExtra("EXTRA_NOTIFICATION_TUTORIAL_CLICK_YTLINKID", TutorialActivity.TutorialVideo.VIDEO_EFFECT.videoId);
        TutorialActivity tutorials = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = tutorials.findViewById(R.id.tutorialRecyclerView);
        // Naming a tutorial in the extra leaves the grid's ten items unchanged.
        assertEquals(10, grid.getAdapter().getItemCount());
    }
}
