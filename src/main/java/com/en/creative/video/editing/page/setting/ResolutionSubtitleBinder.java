/*
 * Resolution dialog callback that fills the base binder's empty onResolutionChanged hook by
 * writing the new ExportPreset's label into the settings-row TextView.
 */
package com.en.creative.video.editing.page.setting;

import android.widget.TextView;

import app.export.settings.ExportPreset;

public class ResolutionSubtitleBinder extends SettingActivity.ResolutionBinder {

    private final TextView subtitle;

    public ResolutionSubtitleBinder(SettingActivity activity, TextView subtitle) {
        activity.super();
        this.subtitle = subtitle;
    }

    @Override
    public void onResolutionChanged(ExportPreset val) {
        subtitle.setText(val.getLabel());
    }
}
