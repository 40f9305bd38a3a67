/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. onMessageReceived merges the data
 * payload and any notification payload into a title, ticker and message and passes them to
 * showNotification. showNotification applies version-dependent preference checks, builds a
 * notification that opens NotificationActivity, starts a background report to the server, and
 * posts the notification. onNewToken keeps the current token and the one before it in default
 * shared preferences. The report reads the current token back from there.
 */
package de.evmevik.panelapp004;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mobrog.surveys.app01.R;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Fire-and-forget: the request runs on a new thread and its result is never read. The report
     * is skipped while no token has been saved.
     */
    private void sendMessageReceivedReport() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AppUtils.log("messageReceived");
        // Kept in a final local so the anonymous Runnable can capture it.
        final String registrationId = sp.getString("registration_id","");
        if(AppUtils.isEmpty(registrationId)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpRequest hr = new HttpRequest(AppUtils.getServerUrl(getApplicationContext()));
                hr.putInt("m", 6051);
                hr.putString("action", "message_received_with_device_id");
                hr.putString("google_device_id", registrationId);
                hr.putInt("app_id", getResources().getInteger(R.integer.app_id));
                hr.send();
            }
        }).start();
    }
    /**
     * An unchanged token returns early, so "registration_id_old" keeps the real previous token
     * instead of being overwritten with the current one. commit() writes synchronously.
     */
    private void saveRegistrationId(String registrationId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String regIdActual = sp.getString("registration_id", "");
        if(registrationId.equals(regIdActual)) {
            return;
        }
        SharedPreferences.Editor e = sp.edit();
        e.putString("registration_id_old", regIdActual);
        e.putString("registration_id", registrationId);
        e.commit();
    }

    private void showNotification(String contentTitle, String ticker, String message) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only below API 23 can this preference suppress notifications, and it defaults to true;
        // from API 23 on it is not consulted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(!sp.getBoolean(getString(R.string.prefkey_usePushService), true)) {
                AppUtils.log("Push-Messages disabled");
                return;
            }
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, NotificationActivity.class);
        int pendingIntentFlags = 0;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            // FLAG_IMMUTABLE exists only from API 23, and apps targeting API 31 or higher must set
            // either it or FLAG_MUTABLE.
            pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and a plain intent make every notification share one PendingIntent,
        // updated in place through FLAG_UPDATE_CURRENT.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, pendingIntentFlags);
        // Every notification that passes the preference check triggers one report, sent before the
        // notification is posted.
        sendMessageReceivedReport();
        AppUtils.log(String.format("Notification: %s, %s", contentTitle, message));
        // The channel id matches the one created in
        // StartActivity.createDefaultNotificationChannel.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "def_notification_channel")
                .setSmallIcon(R.drawable.notification1)
                .setContentTitle(contentTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setTicker(ticker)
                .setShowWhen(true)
                .setAutoCancel(true);
        applyLegacyAlerts(b);
        b.setContentIntent(resultPendingIntent);
        // The fixed id 1 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(1, b.build());
    }

    /**
     * Runs only below API 26, where sound and vibration are not taken from a channel. Below API 23
     * the sound preference can disable both. In vibrate mode the device vibrates at once,
     * separately from the notification. In normal mode the default sound is attached to the
     * builder. Silent mode adds nothing.
     */
    private void applyLegacyAlerts(NotificationCompat.Builder b) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // migration to notification channles is done
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(!sp.getBoolean(getString(R.string.prefkey_playNotificationSound), true)) {
                return;
            }
        }
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        switch(audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if(vibrator != null) {
                    // Pattern: no delay, 200 ms on, 200 ms off, 200 ms on; -1 plays it once
                    // without repeating.
                    vibrator.vibrate(new long[]{0, 200, 200, 200}, -1);
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                b.setDefaults(NotificationCompat.DEFAULT_SOUND);
                break;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = null;
        String message = null;
        String ticker = null;
        // The data payload is read first; a notification payload, when present, overrides all
        // three values.
        Map<String, String> data = remoteMessage.getData();
        title = data.get("contentTitle");
        ticker = data.get("ticker");
        // A missing or empty ticker falls back to the title, which may itself be null.
        if(ticker == null || "".equals(ticker)) {
            ticker = title;
        }
        message = data.get("message");
        RemoteMessage.Notification n = remoteMessage.getNotification();
        if(n != null) {
            title = n.getTitle();
            message = n.getBody();
            ticker = title;
        }
        showNotification(title, ticker, message);
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        if(newToken == null) {
            AppUtils.log("newToken is null");
            return;
        }
        AppUtils.log("newToken received");
        // The token is only stored here; it reaches the server through the message-received
        // report.
        saveRegistrationId(newToken);
    }
}
