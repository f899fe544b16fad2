package com.en.creative.video.editing.page.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.setting.SettingActivity;

import app.download.LocalServerProcess;
import app.editor.actioneffect.EditorProjects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * About: Settings' About row opens the About page with the app's version, whose open-source row shows the
 * bundled licence text.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutOpensTheLicenceText() throws Exception {
        // The page asks the app's server (the local one here) for the font licences.
        LocalServerProcess.start();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.settingAbout).performClick();
        Intent aboutIntent = shadowOf(settings).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        assertEquals(about.getString(R.string.about_version, "6.19.1"), ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());

        about.findViewById(R.id.aboutOpenSource).performClick();
        Intent detailIntent = shadowOf(about).getNextStartedActivity();
        OpenSourceDetailActivity detail = Robolectric.buildActivity(OpenSourceDetailActivity.class, detailIntent).setup().get();
        TextView licence = detail.findViewById(R.id.openSourceDetail);
        for (int i = 0; i < 200 && licence.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(licence.getText().toString().startsWith("Open-source software used in this app"));
        // The page's font licence request, which may still be running once the bundled text shows,
        // finishes while this test's looper runs.
        EditorProjects.awaitNetworkQueue();
    }
}
