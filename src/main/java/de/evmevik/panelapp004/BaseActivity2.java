/*
 * Subclasses call initWebView after setContentView, passing the id of the web view in their
 * layout. They override hideLoadingLayout to drop their own loading indicator.
 */
package de.evmevik.panelapp004;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A screen around one web view: JavaScript on, links stay in the view, and hideLoadingLayout is
 * called once a page has loaded.
 */
public class BaseActivity2 extends BaseActivity {
    WebView webView;

    void initWebView(int webViewId) {
        webView = findViewById(webViewId);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoadingLayout();
            }
        });
    }

    void hideLoadingLayout() {
    }
}
