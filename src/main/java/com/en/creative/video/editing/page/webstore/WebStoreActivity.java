package com.en.creative.video.editing.page.webstore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import app.database.record.ProjectRecord;
import app.store.web.WebStoreHelper;
import app.store.web.WebStoreUrlHolder;
import app.subscription.model.StoreApiModels.StoreItem;
import app.subscription.model.StoreJsonModel;
import app.ui.base.PurchaseActivity;

import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import core.video.app.FileUris;

import java.io.File;

/**
 * The web store: the store site in a WebView. The page asks the app for things by opening
 * "acd://&lt;action&gt;?eid=..." links, which {@link WebStoreHelper#handleDeepLink} carries out
 * (item info, purchase, download, delete, preview, subscribe...); the app's answers go back to the
 * page as a call of its JavaScript function onAppMessage(action, json, extra).
 *
 * <p>Extras: "RedirectUrl" (a full URL, or a store path such as
 * {@link WebStoreUrlHolder#typePath}), "KEY_ENTRY_TYPE" (where the store was opened from) and
 * "KEY_USER_AGENT" (add the app's name to the user agent, so the site knows it is in the app).
 */
public class WebStoreActivity extends PurchaseActivity
        implements WebStoreHelper.StoreActivity, WebStoreHelper.WebMessageListener {

    public static final String EXTRA_REDIRECT_URL = "RedirectUrl";
    public static final String EXTRA_ENTRY_TYPE = "KEY_ENTRY_TYPE";
    public static final String EXTRA_USER_AGENT = "KEY_USER_AGENT";
    private static final int REQUEST_PAGE = 20001;

    public WebView webView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (getIntent().getBooleanExtra(EXTRA_USER_AGENT, false)) {
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()
                    + " CreativeVideoEditing/Android");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        setContentView(webView);
        WebStoreHelper.addMessageListener(this);
        webView.loadUrl(startUrl());
    }

    /** The page to open: the extra as given when it is a URL, else the store path on the store host. */
    public final String startUrl() {
        String redirect = getIntent().getStringExtra(EXTRA_REDIRECT_URL);
        if (TextUtils.isEmpty(redirect)) {
            return WebStoreUrlHolder.getStoreUrl();
        }
        return redirect.startsWith("/") ? WebStoreUrlHolder.buildStoreUrl(redirect) : redirect;
    }

    /** True when url was an app link, carried out here instead of loaded. */
    public final boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"acd".equals(uri.getScheme()) || uri.getHost() == null) {
            return false;
        }
        WebStoreHelper.handleDeepLink(this, uri.getHost(), uri, REQUEST_PAGE, uri.getQueryParameter("eid"));
        return true;
    }

    @Override
    public void onMessage(String extra, String action, StoreJsonModel raw) {
        if ("action_back".equals(action)) {
            runOnUiThread(this::finish);
            return;
        }
        String json = raw == null ? "null" : raw.toJSON();
        String script = "onAppMessage(" + JSONObject.quote(action) + "," + json + "," + JSONObject.quote(extra) + ")";
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /** A subscribe request from the page: the purchase dialog, then the answer to the page. */
    @Override
    public void showItemDetail(StoreItem item) {
        requestPurchase(0, new InAppPurchaseDialog.PurchaseCallback() {
            @Override
            public void onComplete() {
                WebStoreHelper.sendResponse(item, true);
            }

            @Override
            public void onError(int error) {
                WebStoreHelper.sendResponse(item, false);
            }

            @Override
            public void onCancel2() {
                WebStoreHelper.sendResponse(item, false);
            }
        });
    }

    /** Shows a downloaded item's preview from its folder, when it has one. */
    @Override
    public void playPreview(ProjectRecord project) {
        if (project == null || TextUtils.isEmpty(project.folderPath)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(FileUris.getFileUri(new File(project.folderPath)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        WebStoreHelper.removeMessageListener(this);
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
