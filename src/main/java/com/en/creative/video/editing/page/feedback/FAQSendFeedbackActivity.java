/*
 * Shows the FAQ web page in a WebView, with a button that opens EditFeedbackActivity and passes on
 * the project summary from the launching intent. onCreate inflates the layout, sets the toolbar
 * and runs initViews, then registers an empty listener with ListenerRegistry; onDestroy
 * unregisters it and destroys the WebView. The WebViewClient keeps links to the FAQ path inside
 * the WebView and sends other http or https links to an outside viewer.
 */
package com.en.creative.video.editing.page.feedback;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.en.creative.video.editing.R;

import d.c.a.e0.registry.ListenerRegistry;
import app.project.ProjectSummary;
import app.ui.base.BaseActivity;
import app.audio.recorder.FileLogger;

import java.util.Locale;

public class FAQSendFeedbackActivity extends BaseActivity {
    public static final String TAG = FAQSendFeedbackActivity.class.getSimpleName();

    public WebView webView = null;

    /**
     * Ends with the locale query parameter; initWebView appends Locale.getDefault().toString(),
     * such as en_US.
     */
    public final String url = "https://www.vendor.example/prog/ap/actiondirector-mobile/faq.jsp?locale=";

    public WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }
    };

    public WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Other schemes skip this block and return false, so the WebView handles them itself.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // Links outside the FAQ path open in another app; if starting that app throws,
                // control falls through to return false and the WebView loads the link in place.
                if (!url.contains("vendor.example/stat/faq/ACD_mobile")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    FileLogger.verbose(TAG, "ACD_mobile faq url: " + url);
                }
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq_send_feedback);
        setupToolbar(R.string.faq);

        initViews();

        ListenerRegistry.register(lifecycleListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        ListenerRegistry.unregister(lifecycleListener);

        if (webView != null) {
            // The field is nulled after destroy so no code reaches a destroyed WebView through it.
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Overrides nothing; its registration lasts from onCreate to onDestroy.
     */
    public ListenerRegistry.Listener lifecycleListener = new ListenerRegistry.Listener() {
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public final void initViews() {
        // The WebView is set up last, so the page starts loading after the toolbar and button are
        // ready.
        initToolbar();
        initSendFeedbackButton();
        initWebView();
    }

    public final void initToolbar() {
        TextView title = (TextView) findViewById(R.id.topToolbarTitle);
        // Skipped when the layout has no such title view.
        if (title != null) {
            title.setText(R.string.faq);
        }
    }

    public final void initWebView() {
        webView = (WebView) findViewById(R.id.faq_web_view);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Appends the app's package name in parentheses to the default user agent.
        String newUserAgent = webView.getSettings().getUserAgentString() + "(" + getApplicationContext().getPackageName() + ")";
        webView.getSettings().setUserAgentString(newUserAgent);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setAppCacheEnabled(true);
        // A fixed 100% zoom keeps page text from following the system font scale.
        webView.getSettings().setTextZoom(100);
        // Load the FAQ page with locale information
        webView.loadUrl(url + Locale.getDefault().toString());
    }

    public final void initSendFeedbackButton() {
        Intent intent = getIntent();
        // Read once here and captured by the click listener; it stays null when the launching
        // intent carries none.
        final ProjectSummary projectSummary = (ProjectSummary) intent.getParcelableExtra("intent.project_info");

        View view = findViewById(R.id.send_feedback_layout);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(FAQSendFeedbackActivity.this, EditFeedbackActivity.class);
                    intent.putExtra("intent.project_info", projectSummary);
                    // onActivityResult only calls the superclass, so this request code has no
                    // handling here.
                    startActivityForResult(intent, 48159);
                }
            });
        }
    }
}
