/*
 * Opens the advanced export settings from Settings and changes two preferences through their
 * dialogs. For each, it checks that the value is stored at once and shown in its row's subtitle.
 * Picking the high bitrate option should make QualityLevel.load() return HIGH. Moving the
 * transition seek bar should store a duration that the subtitle shows in seconds.
 */
package com.en.creative.video.editing.page.setting.advance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.export.settings.QualityLevel;
import app.settings.AppSettings;

/**
 * Advanced export settings, opened from Settings: picking a bitrate and sliding the
 * transition duration save at once and show in the rows' subtitles.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingAdvanceTest {

    @Test
    public void bitrateAndTransitionDurationAreSavedAndShown() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.settingGetAdvance).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingAdvanceActivity.class.getName(), intent.getComponent().getClassName());
        SettingAdvanceActivity advance = Robolectric.buildActivity(SettingAdvanceActivity.class, intent).setup().get();
        // The switch is read only as a TextView, to check its label.
        TextView kenBurns = advance.findViewById(R.id.settingImageKenBurnsSwitch);
        assertEquals("Ken Burns effect on photos", kenBurns.getText().toString());

        advance.findViewById(R.id.settingProduceBitrate).performClick();
        // Runs posted work so the bitrate dialog is showing before getLatestDialog is asked for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.bitRateHigh).performClick();
        // The tap alone stores the choice; no confirm button is pressed.
        assertEquals(QualityLevel.HIGH, QualityLevel.load());
        TextView bitrate = advance.findViewById(R.id.settingProduceBitrateSubTitle);
        assertEquals(advance.getString(R.string.produce_bitrate_high), bitrate.getText().toString());

        advance.findViewById(R.id.settingTxDuration).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.settingDialogTxDurationSeekBar)).setProgress(14);
        // Progress 14 is stored as 1,500,000, which is 1.5 s in microseconds; the test pins only
        // this one point of the mapping.
        assertEquals(1_500_000L, new AppSettings().getTransitionDuration());
        TextView tx = advance.findViewById(R.id.settingTxDurationSubTitle);
        // The subtitle shows the same stored value in seconds.
        assertEquals("1.5 seconds", tx.getText().toString());
    }
}
