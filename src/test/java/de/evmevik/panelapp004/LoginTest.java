/*
 * Covers the routes through Login01Activity. A fresh start shows the server's login page in the
 * WebView, and a form posted through TestSupport yields a redirect that the WebView client
 * consumes. Saved tokens, a stale access token, old username and password keys, or server-side
 * refusals each end in MainActivity, back on the page, or on a message. Network work finishes off
 * the test thread, so every check waits through TestSupport.await, which also runs the main
 * looper. The activity and the test share the default SharedPreferences.
 */
package de.evmevik.panelapp004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.mobrog.surveys.app01.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static Login01Activity open() {
        return Robolectric.buildActivity(Login01Activity.class).setup().get();
    }

    private static WebView web(Login01Activity login) {
        return login.findViewById(R.id.webview);
    }

    private static void awaitLoginPage(Login01Activity login) throws InterruptedException {
        await(() -> shadowOf(web(login)).getLastLoadDataWithBaseURL() != null);
        // The page counts as the login page only if its HTML has a password input.
        assertTrue(shadowOf(web(login)).getLastLoadDataWithBaseURL().data.contains("name=\"password\""));
    }

    private static void awaitMain(Login01Activity login) throws InterruptedException {
        await(login::isFinishing);
        // Success is the activity finishing after it has started MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    private static String awaitMessage(Login01Activity login) throws InterruptedException {
        // The text is read only once the message container is visible.
        await(() -> login.findViewById(R.id.loginMessage).getVisibility() == View.VISIBLE);
        return ((TextView) login.findViewById(R.id.loginMessageTv)).getText().toString();
    }

    private void saveTokens(String access, String refresh) {
        prefs.edit().putString("accessToken", access).putString("refreshToken", refresh).commit();
    }

    @Test
    public void loginOnThePageFillsSessionAndOpensMain() throws Exception {
        Login01Activity login = open();
        awaitLoginPage(login);

        String redirect = submitLoginForm("anna@example.org", "anna-pw");
        // True means the client handles the redirect itself instead of letting the WebView load
        // it.
        assertTrue(shadowOf(web(login)).getWebViewClient().shouldOverrideUrlLoading(web(login), redirect));
        awaitMain(login);

        assertEquals(DataHolder.getInstance().accessToken, prefs.getString("accessToken", ""));
        assertNotEquals("", prefs.getString("refreshToken", ""));
        // tid 501, hotspot quantity 2, PD_ID 1234 and the two items are the fixture data the
        // server holds for this account.
        assertEquals(501, prefs.getInt("tid", 0));
        assertTrue(prefs.getBoolean("use_geolocation", false));
        assertEquals(2, prefs.getInt("hotspot_quantity", 0));
        assertEquals(1234, prefs.getInt("PD_ID", 0));
        assertEquals("anna@example.org", DataHolder.getInstance().login);
        assertEquals(2, DataHolder.getInstance().items.size());
    }

    @Test
    public void savedTokensLogInAndAStaleOneIsRefreshedOnce() throws Exception {
        JSONObject tokens = tokensFor("anna@example.org", "anna-pw");
        saveTokens(tokens.getString("access_token"), tokens.getString("refresh_token"));
        awaitMain(open());

        // Only the access token is spoiled; the still valid refresh token must get a new pair, so
        // both stored values change.
        saveTokens("stale", tokens.getString("refresh_token"));
        awaitMain(open());
        assertNotEquals("stale", prefs.getString("accessToken", ""));
        assertNotEquals(tokens.getString("refresh_token"), prefs.getString("refreshToken", ""));
    }

    @Test
    public void failedRefreshShowsTheLoginPage() throws Exception {
        // With an unknown refresh token the refresh fails and the activity falls back to the login
        // page.
        saveTokens("stale", "unknown");
        awaitLoginPage(open());
    }

    @Test
    public void oldCredentialsAreTradedForTokensAndRemoved() throws Exception {
        // Old-style username and password keys are exchanged for tokens and then deleted.
        prefs.edit().putString("username", "anna@example.org").putString("password", "anna-pw").commit();
        awaitMain(open());
        assertEquals(null, prefs.getString("username", null));
        assertEquals(null, prefs.getString("password", null));
        assertNotEquals("", prefs.getString("accessToken", ""));
    }

    @Test
    public void refusedOldCredentialsShowTheLoginPageAndStay() throws Exception {
        prefs.edit().putString("username", "anna@example.org").putString("password", "wrong").commit();
        awaitLoginPage(open());
        // A refused password is kept in the prefs, not deleted.
        assertEquals("wrong", prefs.getString("password", null));
    }

    @Test
    public void refusedCodeShowsTheErrorScreen() throws Exception {
        Login01Activity login = open();
        awaitLoginPage(login);
        // A redirect whose code the server does not know ends in the generic error text, with the
        // WebView hidden.
        shadowOf(web(login)).getWebViewClient().shouldOverrideUrlLoading(web(login), BASE + "?code=unknown");
        assertEquals(login.getString(R.string.an_error_occurred), awaitMessage(login));
        assertEquals(View.GONE, web(login).getVisibility());
    }

    @Test
    public void serverErrorsShowTheirTextsAndOnlyNineTheStoreButton() throws Exception {
        // ben and carl are accounts the server refuses by status. anna is valid, so her case needs
        // a minimum version of 99 to reach the version check, while the others get 50.
        String[][] cases = {{"ben@example.org", "ben-pw"}, {"carl@example.org", "carl-pw"}, {"anna@example.org", "anna-pw"}};
        int[] texts = {R.string.wrong_panel_status, R.string.panelapp_deactivated, R.string.versionTooLow};
        for (int i = 0; i < cases.length; i++) {
            server.minVersion = i == 2 ? 99 : 50;
            JSONObject tokens = tokensFor(cases[i][0], cases[i][1]);
            saveTokens(tokens.getString("access_token"), tokens.getString("refresh_token"));
            Login01Activity login = open();
            assertEquals(login.getString(texts[i]), awaitMessage(login));
            // Only the version case, the third, shows the store button.
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, login.findViewById(R.id.getItOnGooglePlay).getVisibility());
        }
    }
}
