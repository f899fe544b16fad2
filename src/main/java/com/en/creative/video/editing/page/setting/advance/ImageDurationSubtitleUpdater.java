/*
 * Shows the image-duration setting in the settings row. onDurationChanged formats the duration in
 * seconds and fills the row's string resource with it. It is called once from initViews and again
 * on every seek-bar move while the dialog is open.
 */
package com.en.creative.video.editing.page.setting.advance;

import android.widget.TextView;

import com.en.creative.video.editing.R;

public class ImageDurationSubtitleUpdater extends SettingAdvanceActivity.ImageDurationDialog {
    private final SettingAdvanceActivity activity;
    private final TextView subtitleView;

    public ImageDurationSubtitleUpdater(SettingAdvanceActivity activity, TextView textView) {
        activity.super();
        this.activity = activity;
        subtitleView = textView;
    }

    @Override
    public void onDurationChanged(long timeMicros) {
        String durationText = formatDuration(timeMicros);

        // The formatted number, such as "2.0" for 2,000,000 µs, becomes the format argument of the
        // string resource.
        String text = activity.getString(R.string.activity_setting_sub_title_image_duration, durationText);
        subtitleView.setText(text);
    }
}
