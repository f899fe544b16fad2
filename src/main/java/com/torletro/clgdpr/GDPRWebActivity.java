/*
 * Displays the privacy-policy page whose address arrives in the kPRIVACY_POLICY_URL extra, inside
 * a WebView with JavaScript and zoom enabled. onCreate sets the layout, then loadPrivacyPolicy
 * configures the WebView once and loads the page. The chrome client drives a progress bar and a
 * loading title until the page finishes and its own title replaces it. Back steps through page
 * history before leaving, while the toolbar's up arrow leaves at once.
 */
package com.torletro.clgdpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;

import com.en.creative.video.editing.R;
import app.download.ApiManager;
import app.gdpr.StringIds;
import app.gdpr.ViewIds;

public class GDPRWebActivity extends androidx.appcompat.app.AppCompatActivity {

    public WebView webView;

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gdprweb);
        // Must follow setContentView, because loadPrivacyPolicy looks up the WebView in that
        // layout.
        loadPrivacyPolicy();
        final ProgressBar progressIndicator = (ProgressBar) findViewById(ViewIds.progress_indicator);
        // Hidden until the first progress callback shows it.
        if (null != progressIndicator) progressIndicator.setVisibility(View.INVISIBLE);
        setSupportActionBar((Toolbar)findViewById(ViewIds.base_toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Calls the base back handling directly, skipping the page-history walk in
                // onBackPressed.
                super.onBackPressed();
                break;
            default:
                break;
        }

        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void loadPrivacyPolicy() {
        // Configuration runs only the first time; later calls just load the URL again.
        if (null == webView) {
            //Setup webView
            webView = (WebView) findViewById(ViewIds.web_content);

            WebSettings webSettings = webView.getSettings();
            //Enable pinch to zoom
            webSettings.setSupportZoom(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            setTitle(getString(StringIds.gdpr_loading));

            final Activity activity = this;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    activity.setTitle(view.getTitle());
                }
            } );
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    final ProgressBar progressIndicator = (ProgressBar) findViewById(ViewIds.progress_indicator);
                    if (null != progressIndicator) {
                        progressIndicator.setIndeterminate(false);
                        progressIndicator.setVisibility(View.VISIBLE);
                        progressIndicator.setProgress(progress);
                    }
                    // At 100 the bar hides and the title is left for onPageFinished; below that
                    // the title becomes the loading text with the percentage appended, e.g. " (45
                    // %)".
                    if (progress == 100) {
                        if (null != progressIndicator) progressIndicator.setVisibility(View.INVISIBLE);
                    } else {
                        activity.setTitle(getString(StringIds.gdpr_loading) + " (" + progress + " %)" );
                    }
                }
            });
        }

        final Bundle extras = getIntent().getExtras();

        // Expects extras carrying the URL, as the link handler in GDPRConfirmActivity supplies.
        final String url = extras.getString("kPRIVACY_POLICY_URL");

        // On the server that the app's test-server setting names, when it names one.
        webView.loadUrl(ApiManager.toTestServer(url));
    }
}
