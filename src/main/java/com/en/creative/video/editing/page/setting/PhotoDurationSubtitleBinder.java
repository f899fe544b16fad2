/*
 * Photo-duration dialog callback that mirrors each duration change into a settings-row TextView,
 * formatting microseconds as seconds with one decimal inside the image-duration string resource.
 */
package com.en.creative.video.editing.page.setting;

import android.widget.TextView;

import com.en.creative.video.editing.R;

public class PhotoDurationSubtitleBinder extends SettingActivity.PhotoDurationBinder {

    private final SettingActivity activity;
    private final TextView subtitle;

    public PhotoDurationSubtitleBinder(SettingActivity activity, TextView subtitle) {
        activity.super();
        this.activity = activity;
        this.subtitle = subtitle;
    }

    @Override
    public void onDurationChanged(long duration) {
        // Example: a duration of 2500000 µs is formatted as "2.5" before insertion.
        this.subtitle.setText(activity.getString(R.string.activity_setting_sub_title_image_duration,
                formatDuration(duration)));
    }
}
