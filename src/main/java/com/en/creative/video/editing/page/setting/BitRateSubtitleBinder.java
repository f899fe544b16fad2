/*
 * Bit-rate dialog callback that fills the base binder's empty setSubtitle hook by showing the
 * given label in a row TextView.
 */
package com.en.creative.video.editing.page.setting;

import android.widget.TextView;

public class BitRateSubtitleBinder extends SettingActivity.BitRateBinder {

    private final TextView subtitle;

    public BitRateSubtitleBinder(SettingActivity activity, TextView subtitle) {
        // The qualified super call supplies the enclosing SettingActivity that the inner
        // BitRateBinder class requires.
        activity.super();
        this.subtitle = subtitle;
    }

    @Override
    public void setSubtitle(String val) {
        subtitle.setText(val);
    }
}
