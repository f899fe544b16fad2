/*
 * Shows the bitrate dialog's choice in the settings row: each time the dialog's selection changes,
 * setSubtitle writes the new quality label into the given TextView.
 */
package com.en.creative.video.editing.page.setting.advance;

import android.widget.TextView;

public class BitrateSubtitleUpdater extends SettingAdvanceActivity.BitrateDialog {
    private final TextView subtitleView;
    private final SettingAdvanceActivity activity;

    public BitrateSubtitleUpdater(SettingAdvanceActivity activity, TextView textView) {
        activity.super();
        this.activity = activity;
        subtitleView = textView;
    }

    @Override
    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }
}
