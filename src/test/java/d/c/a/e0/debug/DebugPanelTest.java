/*
 * Checks the debug panel through Robolectric in two ways. The first test starts the local server,
 * grants storage, stores two counters as JSON and launches the home screen. It then accepts the
 * consent screen that the launcher starts and cycles pause and resume. Finally it lays out the
 * panel's list to read its rows and checks that a long press on settings starts nothing. The
 * second test drives a panel built on a bare FrameLayout and reads its stored totals back.
 */
package d.c.a.e0.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.torletro.clgdpr.GDPRConfirmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.permission.PermissionType;
import app.download.LocalServerProcess;
import app.editor.actioneffect.EditorProjects;

/**
 * Debug panel: on a test server the home screen shows the stored debug counters, sorted,
 * then the architecture rows; a long press on settings is taken and opens nothing. A counter
 * counts its first increment too.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPanelTest {

    @Test
    public void testServerHomeShowsStoredCounters() throws Exception {
        LocalServerProcess.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionType.STORAGE.getPermissions());
        AppPreferences.putString("OPEN_INTRO_VERSION_KEY", "15", app);
        // These two counters make two of the four rows asserted below; once sorted, "banner" with
        // value "7" comes before "native" and is row 0.
        new DebugStore().getAdIdRequests().setValue("{\"map\":{\"native\":\"3\",\"banner\":\"7\"}}");

        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity home = controller.get();
        // The launcher's first started activity is the consent screen, so the test builds it from
        // that same intent and clicks accept.
        Intent consent = shadowOf(home).getNextStartedActivity();
        Robolectric.buildActivity(GDPRConfirmActivity.class, consent).setup().get()
                .findViewById(R.id.gdpr_accept_button).performClick();
        // Idling runs the work posted by the accept click, and the pause and resume then run the
        // launcher's resume path again with consent given.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        View panel = DebugInfoPanel.instance.panelView;
        assertEquals(View.VISIBLE, panel.getVisibility());
        RecyclerView rows = panel.findViewById(R.id.rd_content);
        // RecyclerView creates view holders only on layout, so without these calls
        // findViewHolderForAdapterPosition(0) would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals(4, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("banner", ((TextView) first.findViewById(R.id.key)).getText().toString());
        assertEquals("7", ((TextView) first.findViewById(R.id.value)).getText().toString());

        // Clearing first means any activity seen afterwards can only come from the long press.
        shadowOf(home).clearNextStartedActivities();
        // performLongClick returns true only when a listener consumed the press.
        assertTrue(home.findViewById(R.id.launcher_settings).performLongClick());
        assertNull(shadowOf(home).getNextStartedActivity());
        // The home screen's requests (its sample projects) finish while this test's looper runs.
        EditorProjects.awaitNetworkQueue();
    }

    @Test
    public void firstIncrementOfACounterIsCounted() {
        DebugInfoPanel panel = new DebugInfoPanel(new FrameLayout(RuntimeEnvironment.getApplication()));
        // The two calls must sum to "5", since 2 + 3 = 5; a result of "3" would mean the first
        // increment was lost.
        panel.increment("interstitial", 2);
        panel.increment("interstitial", 3);
        assertEquals("5", panel.loadStats().getValues().get("interstitial"));
    }
}
