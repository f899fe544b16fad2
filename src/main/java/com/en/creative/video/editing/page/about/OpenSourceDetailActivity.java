/*
 * Shows license text in one TextView from two sources. One is a bundled asset file that
 * LoadLicenseTask reads on a single-thread executor. The other is a font license fetched by a
 * FontLicenseTask queued on ApiManager. licenseLoaded records whether the asset text has been
 * shown: a font license arriving after that is appended, and one arriving before it replaces the
 * view's text. onPostExecute always sets the view to the asset text.
 */
package com.en.creative.video.editing.page.about;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.en.creative.video.editing.R;

import app.download.ApiManager;
import app.cms.client.FontLicenseTask;
import app.cms.client.TaskResult;
import app.ui.base.BaseActivity;
import app.audio.recorder.IoUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpenSourceDetailActivity extends BaseActivity {

    /**
     * Set only in onPostExecute, once the asset text is in the view.
     */
    private boolean licenseLoaded = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_detail);
        setupToolbar(R.string.about_detail);

        final ExecutorService executer = Executors.newSingleThreadExecutor();
        new LoadLicenseTask().executeOnExecutor(executer, new Void[]{});

        ApiManager.getInstance().enqueueTask(new FontLicenseTask(ApiManager.getInstance(), new FontLicenseTask.LicenseListener() {
            @Override
            public void onLicense(final String license) {
                final TextView licenseView = (TextView) findViewById(R.id.openSourceDetail);

                if (licenseLoaded) {
                    licenseView.append(license);
                } else {
                    licenseView.setText(license);
                }
            }

            // Errors are ignored, so the view keeps whatever text it already has.
            @Override
            public void onError(final TaskResult errorResult) {
            }
        }));
    }

    private class LoadLicenseTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(final Void... params) {
            return readLicenseAsset("License/license.txt");
        }

        private String readLicenseAsset(final String fileName) {
            InputStream stream = null;
            BufferedReader reader = null;

            final StringBuilder out = new StringBuilder();

            try {
                // Reads line by line and appends a newline after each line, so the result ends
                // with one and any CRLF endings become plain newlines.
                stream = getAssets().open(fileName);
                reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append("\n");
                }
            } catch (final Exception e) {
                // A failure is only printed; the method returns what was read up to then, which is
                // empty if the asset could not be opened.
                e.printStackTrace();
            } finally {
                // Runs after both success and failure, so the asset stream and reader are released
                // either way.
                IoUtils.closeQuietly(stream);
                IoUtils.closeQuietly(reader);
            }

            return out.toString();
        }

        @Override
        protected void onPostExecute(final String license) {
            licenseLoaded = true;
            final TextView licenseView = (TextView) findViewById(R.id.openSourceDetail);
            licenseView.setText(license);
        }
    }
}
