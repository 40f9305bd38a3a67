/*
 * Launch screen. onCreate resets DataHolder, stores the app version in preferences and creates the
 * notification channel. onResume rejects placeholder OAuth settings and otherwise starts a
 * connection check. On success a background DataSyncTask starts and Login01Activity replaces this
 * screen; on failure the retry layout appears, and its button calls btnStartCheckConnectionClick.
 */
package de.evmevik.panelapp004;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.mobrog.surveys.app01.R;

public class StartActivity extends BaseActivity {
    /**
     * Runs on every launch; creating a channel whose id already exists does not reset the user's
     * importance or vibration choices.
     */
    private void createDefaultNotificationChannel() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String channelId = "def_notification_channel";
        String channelName = getString(R.string.notification_channel_default_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 200, 200, 200});
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
    /**
     * Shows either the spinner or the retry layout, never both.
     */
    private void showProgress(boolean show) {
        findViewById(R.id.startProgressBar).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.startLayoutConnection).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void openLoginScreen() {
        Intent i = new Intent(context, Login01Activity.class);
        // The no-animation flag and overridePendingTransition(0, 0) after finish suppress both
        // transitions.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);
    }
    @Override
    void onConnectionFailed() {
        showProgress(false);
    }
    @Override
    void onConnectionSucceeded() {
        AppUtils.log("networkConnectivitySuccess");
        // The application context lets the sync outlive this activity, which finishes right after.
        new Thread(new DataSyncTask(getApplicationContext())).start();
        openLoginScreen();
    }
    public void btnStartCheckConnectionClick(View v) {
        showProgress(true);
        checkConnection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.log("OnCreate Start");
        setContentView(R.layout.activity_start);

        DataHolder dh = DataHolder.getInstance();
        dh.reset();
        dh.appVersion = AppUtils.getAppVersion(context);
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("appVersion", dh.appVersion);
        e.commit();
        createDefaultNotificationChannel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner is shown on every resume until a connection callback or showError changes
        // the screen.
        showProgress(true);
        // A resource value of exactly "x" for the client id or the secret counts as unconfigured,
        // so no connection check starts.
        boolean configInvalid = "x".equals(getString(R.string.oauth_client_id));// Do not use "==" for strings!
        configInvalid = "x".equals(getString(R.string.oauth_client_secret)) || configInvalid;
        if(configInvalid) {
            showError("Die Konfiguration ist unvollständig, siehe StartActivity und options.xml");
            return;
        }
        checkConnection();
    }
}
