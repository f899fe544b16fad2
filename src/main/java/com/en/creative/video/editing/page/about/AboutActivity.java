package com.en.creative.video.editing.page.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.en.creative.video.editing.R;

import app.ui.base.BaseActivity;

/**
 * Settings' About page: the app's name and version, and the entry to the open-source licences
 * (OpenSourceDetailActivity).
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbar(R.string.about_title);

        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            // an installed app always finds its own package; leave the version empty otherwise
        }
        ((TextView) findViewById(R.id.aboutVersion)).setText(getString(R.string.about_version, version));
        findViewById(R.id.aboutOpenSource).setOnClickListener(
                v -> startActivity(new Intent(getApplicationContext(), OpenSourceDetailActivity.class)));
    }
}
