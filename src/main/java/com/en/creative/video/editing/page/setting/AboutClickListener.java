/*
 * Click handler for the settings screen's About row: each click builds an explicit intent for
 * AboutActivity with the application context and starts it from the held SettingActivity.
 */
package com.en.creative.video.editing.page.setting;

import android.content.Intent;
import android.view.View;

import com.en.creative.video.editing.page.about.AboutActivity;

public class AboutClickListener implements View.OnClickListener {

    private final SettingActivity activity;

    public AboutClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), AboutActivity.class);
        activity.startActivity(intent);
    }
}
