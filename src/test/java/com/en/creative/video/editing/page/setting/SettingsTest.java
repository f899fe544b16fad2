package com.en.creative.video.editing.page.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import androidx.appcompat.widget.SwitchCompat;

import com.en.creative.video.editing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;

/**
 * Settings: tapping the Ken Burns row flips the photo setting, which a new screen reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void kenBurnsRowTogglesTheStoredSetting() {
        boolean before = new AppSettings().isKenBurnsEffect();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        activity.findViewById(R.id.settingImageKenBurns).performClick();

        assertNotEquals(before, new AppSettings().isKenBurnsEffect());
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchCompat kenBurns = again.findViewById(R.id.settingImageKenBurnsSwitch);
        assertEquals(!before, kenBurns.isChecked());
    }
}
