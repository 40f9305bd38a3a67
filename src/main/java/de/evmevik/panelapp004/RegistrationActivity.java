/*
 * Shows the page given in the "url" extra in a WebView set up by initWebView, and exposes JsBridge
 * to page script as "Android". Through the bridge, the page can finish the activity with a result
 * code or show a toast. A missing intent or url finishes the activity at once. All WebView cookies
 * are cleared whenever the activity stops.
 */
package de.evmevik.panelapp004;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mobrog.surveys.app01.R;

public class RegistrationActivity extends BaseActivity2 {
    @Override
    void onConnectionFailed() {

    }

    @Override
    void onConnectionSucceeded() {

    }

    @Override
    void hideLoadingLayout() {
        findViewById(R.id.registrationLoadingLayout).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        if(i == null) {
            // finish() does not end onCreate, so the return is needed to avoid calling
            // getStringExtra or loading a page.
            finish();return;
        }
        String url = i.getStringExtra("url");
        if(url == null) {
            finish();return;
        }
        findViewById(R.id.registrationLoadingLayout).setVisibility(View.VISIBLE);
        initWebView(R.id.browser);
        // Page script reaches the bridge as window.Android; only methods annotated with
        // @JavascriptInterface are callable from it.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private class JsBridge {
        final BaseActivity activity;
        JsBridge(BaseActivity a) {
            activity = a;
        }
        @JavascriptInterface
        public void closeModal(int resultCode) {
            // The code from the page becomes the result seen by the caller of
            // startActivityForResult.
            activity.setResult(resultCode);
            activity.finish();
        }
        @JavascriptInterface
        public void showToast(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
        // This clears cookies for every WebView in the app, asynchronously and with no callback.
        // onStop also fires when another activity covers this one, so the session is gone on
        // return.
        CookieManager.getInstance().removeAllCookies(null);
    }
}
