/*
 * Gives every test class one panel server on port 18051, started by the first @Before and kept for
 * the whole JVM. It also resets the static state that would otherwise leak between tests. await
 * lets background work finish by idling the main looper. The post helpers run the OAuth code grant
 * against the server directly, as the login page's form would.
 */
package de.evmevik.panelapp004;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.location.GeofencingClient;

import org.json.JSONObject;
import org.junit.Before;

import database.DatabaseHelper;
import panelserver.PanelServer;

/** The stand-in server, shared by all tests, and the state that lives across them reset. */
abstract class TestSupport {
    static final String BASE = "http://localhost:18051/panel/";
    static PanelServer server;

    @Before
    public void resetState() throws Exception {
        // Server state such as receipts, device ids and events persists across tests; only
        // minVersion is reset.
        if (server == null) {
            server = PanelServer.start(18051, new File("stubs/panelserver/panel-data.json"));
        }
        server.minVersion = 50;
        DataHolder.getInstance().reset();
        // Clears the cached DatabaseHelper so the next getInstance builds a new one instead of
        // returning the previous test's.
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        AccessToken.setCurrentAccessToken(null);
        LoginManager.signedInUser = null;
        GeofencingClient.registered.clear();
    }

    /** Runs the main looper until the condition holds, as the background threads post to it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, fails after 10 seconds, and otherwise runs all queued
        // main-looper work and sleeps 10 ms before checking again.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static HttpURLConnection post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE).openConnection();
        // Redirects are not followed, so a 302 and its Location header stay readable.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return c;
    }

    /** Posts the login page's form as the page would; gives the redirect's Location or null. */
    static String submitLoginForm(String user, String password) throws Exception {
        HttpURLConnection c = post("oauth=authorize&client_id=panelapp-android&response_type=code&redirect_uri="
                + BASE + "&username=" + user + "&password=" + password);
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
    }

    /** A token pair for the user, by the code grant. */
    static JSONObject tokensFor(String user, String password) throws Exception {
        // The code is whatever follows the first "code=" in the redirect. A refused login returns
        // null here and fails with a NullPointerException.
        String code = submitLoginForm(user, password).split("code=")[1];
        HttpURLConnection c = post("oauth=token&grant_type=authorization_code&code=" + code + "&redirect_uri=" + BASE
                + "&client_id=panelapp-android&client_secret=panelapp-secret");
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
