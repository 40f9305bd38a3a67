/*
 * After onCreate, subclasses have their context and preferences ready. They fill in the view
 * hooks, which setContentView calls in order: views first, then listeners, so the listeners can
 * use the views already found. checkConnection reads the network state on the calling thread and
 * reports it through onConnectionSucceeded or onConnectionFailed on the UI thread.
 */
package de.evmevik.panelapp004;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Common base of the screens: the context, the default shared preferences (read under the same
 * keys by the services and the receiver) and the connection check with its two hooks.
 */
public class BaseActivity extends AppCompatActivity {
    Context context;
    SharedPreferences prefs;
    /**
     * Both fields point to the same SharedPreferences object, so either name reads and writes the
     * same values.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferences = prefs;
    }

    /**
     * The views exist once the content is set, so the view hooks run right after it.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initViews();
        initListeners();
    }

    void initViews() {
    }

    void initListeners() {
    }

    void onConnectionFailed() {
    }

    void onConnectionSucceeded() {
    }

    /**
     * Decides by the network's state and calls the matching hook on the UI thread.
     */
    void checkConnection() {
        // The state is read once, here; a change after this read is not reported.
        final boolean online = AppUtils.isOnline(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (online) {
                    onConnectionSucceeded();
                } else {
                    onConnectionFailed();
                }
            }
        });
    }

    void showError(String message) {
        AppUtils.logError(message);
        // The dialog cannot be dismissed by the back key or an outside tap. Only OK closes it, and
        // that button does nothing else.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
