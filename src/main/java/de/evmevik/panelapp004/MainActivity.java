/*
 * Runs only with a session that holds at least one page. It loads the first page into the web view
 * and may start geofencing. Menu item ids are the page index plus one, which leaves id 0 for the
 * settings entry, and onOptionsItemSelected maps them back. The settings result can send the user
 * back to StartActivity.
 */
package de.evmevik.panelapp004;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.mobrog.surveys.app01.R;

import org.json.JSONObject;

/**
 * Shows the session's panel pages, one menu entry each, and opens the settings.
 */
public class MainActivity extends BaseActivity2 {
    private static final int REQUEST_SETTINGS = 1;
    private static final int REQUEST_LOCATION = 2;
    private static final int MENU_SETTINGS = 0;

    private DataHolder session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = DataHolder.getInstance();
        // Without a session, as in the settings, the app restarts from StartActivity.
        if (session.items.isEmpty()) {
            restart();
            // Returning here keeps the rest of onCreate from reading an empty page list.
            return;
        }
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        initWebView(R.id.webview);
        showPage(0);
        if (session.useGeolocation) {
            if (AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Without the location permission, the prompt comes first, and its result then
                // starts the geofencing.
                startGeofencing();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            }
        }
    }

    private void restart() {
        Intent i = new Intent(this, StartActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // finish removes this screen, so back cannot return to it without a session.
        finish();
    }

    private void showPage(int index) {
        JSONObject page = session.items.get(index);
        setTitle(page.optString("title"));
        // Example: for a page with PP_ID 12, the URL is the base followed by ?, the pageVarName
        // string, =12, then the fixed flags and the access token. A missing PP_ID reads as 0, and
        // the base must not carry its own query.
        webView.loadUrl(AppUtils.getBaseUrl(this) + "?" + getString(R.string.pageVarName) + "=" + page.optInt("PP_ID")
                + "&usesPanelapp=1&panelapp_type=android&access_token=" + session.accessToken);
    }

    /**
     * The receiver's own conditions decide whether the geofence service runs.
     */
    private void startGeofencing() {
        // The receiver is called directly instead of through a broadcast, so it runs now, on this
        // thread, with this activity as its context.
        new LocationProvidersChangedReceiver().onReceive(this, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // This runs whether the permission was granted or denied; the receiver stops the
            // geofence service when the permission is missing.
            startGeofencing();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < session.items.size(); i++) {
            // Ids 1 to n, with order 0 to n-1, keep the pages in list order, and the settings
            // entry goes last.
            menu.add(Menu.NONE, i + 1, i, session.items.get(i).optString("title"));
        }
        menu.add(Menu.NONE, MENU_SETTINGS, session.items.size(), R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            Intent settings = new Intent(this, UserSettingsActivity.class);
            // Screens 600dp wide or more are reported to the settings as wide.
            settings.putExtra("EXTRA_IS_WIDE", getResources().getConfiguration().screenWidthDp >= 600);
            startActivityForResult(settings, REQUEST_SETTINGS);
        } else {
            showPage(item.getItemId() - 1);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 42: the settings logged out.
        if (requestCode == REQUEST_SETTINGS && resultCode == 42) {
            restart();
        }
    }
}
