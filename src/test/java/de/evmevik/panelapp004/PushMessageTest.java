/*
 * Feeds MyFcmListenerService intents as the push service would and checks what it leaves behind. A
 * token is stored under registration_id. A message becomes notification 1 on the default channel
 * and opens NotificationActivity, and a receipt for the token reaches the server. A later login
 * sends the token as the account's device id. Notification-payload extras and unchanged tokens are
 * covered separately.
 */
package de.evmevik.panelapp004;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends TestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts the manifest's messaging service as the push service would. */
    private Notification deliver(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Extras come as alternating key and value, so an odd count fails with an index error.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Checks that the manifest's filter for the messaging action resolves to this service
        // before starting it.
        assertEquals(MyFcmListenerService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Every message is read back under id 1, so each delivery is checked through the same
        // notification.
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void tokenThenMessageShowsTheNotificationReportsReceiptAndLoginSendsTheToken() throws Exception {
        Robolectric.buildActivity(StartActivity.class).setup(); // creates the channel
        deliver("token", "tok-1");
        assertEquals("tok-1", prefs.getString("registration_id", null));

        Notification n = deliver("contentTitle", "Neue Umfrage", "message", "Jetzt teilnehmen", "ticker", "Umfrage");
        assertEquals("Neue Umfrage", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jetzt teilnehmen", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("def_notification_channel", n.getChannelId());
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The receipt is sent off the test thread, and the server records the token it came with.
        await(() -> server.receipts.contains("tok-1"));

        JSONObject tokens = tokensFor("anna@example.org", "anna-pw");
        prefs.edit().putString("accessToken", tokens.getString("access_token"))
                .putString("refreshToken", tokens.getString("refresh_token")).commit();
        Login01Activity login = Robolectric.buildActivity(Login01Activity.class).setup().get();
        await(login::isFinishing);
        // Login sent the stored registration token as anna's device id.
        assertEquals("tok-1", server.deviceIds.get("anna@example.org"));
    }

    @Test
    public void anEmptyTickerTakesTheTitleAndANotificationPayloadOverridesTheData() {
        Notification n = deliver("contentTitle", "Titel", "message", "Text", "ticker", "");
        // An empty ticker falls back to the title.
        assertEquals("Titel", n.tickerText.toString());

        // notification.title and notification.body replace the title, text and ticker taken from
        // the data extras.
        n = deliver("contentTitle", "Titel", "message", "Text", "ticker", "Ticker",
                "notification.title", "Hinweis", "notification.body", "Inhalt");
        assertEquals("Hinweis", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Inhalt", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Hinweis", n.tickerText.toString());
    }

    @Test
    public void anUnchangedTokenWritesNothing() {
        prefs.edit().putString("registration_id", "tok-2").putString("registration_id_old", "older").commit();
        deliver("token", "tok-2");
        // The same token again leaves the previous-token key untouched; a new token moves the
        // current one into it.
        assertEquals("older", prefs.getString("registration_id_old", null));
        deliver("token", "tok-3");
        assertEquals("tok-2", prefs.getString("registration_id_old", null));
    }
}
