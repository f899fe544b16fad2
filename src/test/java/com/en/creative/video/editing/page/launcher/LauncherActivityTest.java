package com.en.creative.video.editing.page.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.mediapicker.MediaPickerActivity;
import com.en.creative.video.editing.page.setting.SettingActivity;
import com.en.creative.video.editing.widget.LeaveAppDialogFragment;
import com.en.creative.video.editing.widget.OpeningTutorialDialog;
import com.google.android.gms.ads.AdLoader;
import com.torletro.clgdpr.GDPRConfirmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.permission.PermissionType;
import app.download.LocalServerProcess;
import app.editor.actioneffect.EditorProjects;
import app.movie.controller.AspectRatio;

/**
 * The first start of the home screen: the privacy-policy consent, then the opening
 * tutorial, then, with storage granted, the home screen's sections and buttons (the ad
 * tile asks for an ad and stays hidden when none comes) and, once its lists have loaded (no
 * projects here), the help overlay, which two taps close; from the home screen a new project
 * opens the media picker.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void firstStartAsksConsentThenShowsTutorialThenBindsHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A first start is a new process: the once-per-process start-up has not run yet.
        LauncherActivity.initialized = false;
        AdLoader.REQUESTED.clear();
        ActivityController<LauncherActivity> screen = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity home = screen.get();

        // The device's region is in the consent list, and nothing was accepted yet.
        Intent consentIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(GDPRConfirmActivity.class.getName(), consentIntent.getComponent().getClassName());
        assertTrue(consentIntent.getBooleanExtra("kIS_FIRST_LAUNCH", false));
        GDPRConfirmActivity consent = Robolectric.buildActivity(GDPRConfirmActivity.class, consentIntent).setup().get();
        consent.findViewById(R.id.gdpr_accept_button).performClick();
        assertTrue(consent.isFinishing());
        assertTrue(AppPreferences.getBoolean("GDRP_ACCEPTED", false, app));

        // Accepting opens the tutorial for a new user: four pages, back does not leave it.
        ShadowActivity.IntentForResult tutorialIntent = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(30004, tutorialIntent.requestCode);
        assertEquals(OpeningTutorialDialog.class.getName(), tutorialIntent.intent.getComponent().getClassName());
        OpeningTutorialDialog tutorial = Robolectric.buildActivity(OpeningTutorialDialog.class, tutorialIntent.intent).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());
        pager.getChildAt(0).findViewById(R.id.close).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());

        // Back from the tutorial, storage is asked for; granted, the home screen binds.
        assertFalse(home.storageGranted);
        shadowOf(app).grantPermissions(PermissionType.STORAGE.getPermissions());
        screen.pause();
        shadowOf(home).receiveResult(tutorialIntent.intent, Activity.RESULT_OK, null);
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.storageGranted);
        assertEquals(View.VISIBLE, home.findViewById(R.id.noProjectSection).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.hasProjectSection).getVisibility());
        RecyclerView tutorials = home.findViewById(R.id.tutorial_list);
        assertEquals(4, tutorials.getAdapter().getItemCount());
        LocalServerProcess.await(() -> home.findViewById(R.id.transparentView).getVisibility() == View.GONE);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        TextView firstPage = help.findViewById(R.id.belowNoProjectSectionHolder);
        assertEquals(View.VISIBLE, firstPage.getVisibility());
        assertEquals(app.getString(R.string.launcher_new_project_help), firstPage.getText().toString());
        help.findViewById(R.id.helpRoot).performClick();
        help.findViewById(R.id.helpRoot).performClick();
        assertFalse(help.isShowing());
        assertTrue(AppPreferences.getBoolean("KEY_SEEN_LAUNCHER_HELP", false, app));
        // The native-ad tile asked for its ad, heard no fill, and no slot took its place.
        assertTrue(AdLoader.REQUESTED.contains("admob-native-launcher"));
        assertNull(home.nativeAdLayout);
        assertFalse(home.tutorialAdapter.isAdPositionVisible());

        // The screens started so far were read above; what settings starts comes next. The home
        // screen drops a tap that follows another within 700 ms of real time, in any test.
        shadowOf(home).clearNextStartedActivities();
        LauncherActivity.lastClickTime = 0L;
        home.findViewById(R.id.launcher_settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A new project: named and shaped in the dialog, it opens the media picker.
        LauncherActivity.lastClickTime = 0L;
        home.findViewById(R.id.new_project).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.projectName);
        assertTrue(name.getText().toString().startsWith("Project "));
        name.setText("Trip");
        assertEquals("Portrait 9:16", ((Button) dialog.findViewById(R.id.project_9_16)).getText().toString());
        dialog.findViewById(R.id.project_9_16).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(30005, picker.requestCode);
        assertEquals(MediaPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("Trip", picker.intent.getStringExtra("mediapicker.Project_name"));
        assertTrue(AspectRatio.parse(picker.intent.getStringExtra("mediapicker.Project_aspect_ratio")).matchesSize(1080, 1920));

        // Back on the home screen asks an unpaid user to confirm leaving, in the dialog with an ad.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        View leave = ((LeaveAppDialogFragment) home.getSupportFragmentManager().findFragmentByTag("leaveAppDialogTag")).dialogView;
        assertEquals("Leave the app?", ((TextView) leave.findViewById(R.id.leave_app_question)).getText().toString());
        assertEquals("Exit", ((TextView) leave.findViewById(R.id.btn_exit)).getText().toString());
        assertEquals("Cancel", ((TextView) leave.findViewById(R.id.btn_cancel)).getText().toString());

        // The home screen's requests (registration, status, sample projects) finish while this
        // test's looper runs.
        EditorProjects.awaitNetworkQueue();
    }
}
