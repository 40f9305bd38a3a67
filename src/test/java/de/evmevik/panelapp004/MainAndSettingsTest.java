/*
 * Exercises MainActivity and UserSettingsActivity against a session that the @Before method builds
 * directly, skipping the login screen: real tokens from the server persisted to prefs, plus two
 * pages and a PD_ID. Main loads the pages into its WebView with the access token appended and
 * starts settings from menu item 0. Settings lists version, server URL and login, confirms logout
 * in a dialog, reacts to a hidden tap sequence and drops the wide-screen option when narrow.
 * verify asks the server whether a token is still accepted, which makes the server side of logout
 * observable.
 */
package de.evmevik.panelapp004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.mobrog.surveys.app01.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainAndSettingsTest extends TestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private DataHolder session;

    /** A logged-in session as Login01Activity leaves it. */
    @Before
    public void logIn() throws Exception {
        JSONObject tokens = tokensFor("anna@example.org", "anna-pw");
        session = DataHolder.getInstance();
        session.accessToken = tokens.getString("access_token");
        session.refreshToken = tokens.getString("refresh_token");
        session.save(prefs);
        session.login = "anna@example.org";
        // PP_ID 11 is the page Main opens first; PP_ID 12 is reached through menu item 2.
        session.setPages(new org.json.JSONArray("[{\"PP_ID\":11,\"title\":\"Umfragen\"},{\"PP_ID\":12,\"title\":\"Punkte\"}]"));
        // PD_ID reappears in the settings' version line, in the parentheses of "2.1 rel57 (1234)".
        prefs.edit().putInt("PD_ID", 1234).commit();
    }

    /**
     * Collects visible text depth first: a TextView gives its text plus a newline, a ViewGroup
     * gives the text of its children in order, and any other view gives an empty string.
     */
    private static String shown(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static UserSettingsActivity.SettingsFragment fragment(Activity settings) {
        // The settings screen hosts a framework fragment in R.id.settings, so the framework
        // FragmentManager is the one to query.
        return (UserSettingsActivity.SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings);
    }

    private UserSettingsActivity openSettings(boolean wide) {
        return Robolectric.buildActivity(UserSettingsActivity.class,
                new Intent(app, UserSettingsActivity.class).putExtra("EXTRA_IS_WIDE", wide)).setup().get();
    }

    private int verify(String token) {
        // The server answers 200 for a token it still accepts and 401 once logout has revoked it.
        return new HttpRequest(BASE + "?m=6051&action=verify_token&access_token=" + token).getResponseCode();
    }

    @Test
    public void mainShowsThePagesOpensSettingsAndReturnsToStartAfterLogout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main.webView).getLastLoadedUrl().contains("page=11&"));
        // The access token is the last query parameter of the page URL.
        assertTrue(shadowOf(main.webView).getLastLoadedUrl().endsWith("access_token=" + session.accessToken));
        shadowOf(main).clickMenuItem(2);
        assertTrue(shadowOf(main.webView).getLastLoadedUrl().contains("page=12&"));

        shadowOf(main).clickMenuItem(0);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(UserSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertFalse(settings.getBooleanExtra("EXTRA_IS_WIDE", true));
        // Result code 42 is the one settings returns after a logout; Main reacts by starting
        // StartActivity and finishing.
        shadowOf(main).receiveResult(settings, 42, null);
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainAsksForLocationThenStartsGeofencing() {
        session.useGeolocation = true;
        prefs.edit().putBoolean("use_geolocation", true).putInt("hotspot_quantity", 2).commit();
        // Location is switched on so that only the permission stands between Main and the geofence
        // service.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing starts before the permission is granted.
        assertNull(shadowOf(app).getNextStartedService());

        // The grant is recorded before the callback runs, so a permission check inside it also
        // passes; the result is delivered with request code 2, and the service is then expected to
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PanelGeofenceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void settingsShowTheSessionAndLogoutAsksFirst() throws Exception {
        UserSettingsActivity settings = openSettings(false);
        String text = shown(settings.findViewById(R.id.settings));
        assertTrue(text, text.contains("2.1 rel57 (1234)"));
        assertTrue(text.contains(BASE));
        assertTrue(text.contains("anna@example.org"));
        UserSettingsActivity.SettingsFragment fragment = fragment(settings);

        fragment.onPreferenceClick(fragment.findPreference(settings.getString(R.string.prefkey_logout)));
        // Cancelling keeps the screen open and the token valid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(settings.isFinishing());
        assertEquals(200, verify(session.accessToken));

        // Kept before logout so the old token can still be checked against the server afterwards.
        String token = session.accessToken;
        fragment.onPreferenceClick(fragment.findPreference(settings.getString(R.string.prefkey_logout)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout runs in the background. Afterwards the server rejects the old token, the saved
        // token is gone and the session has no items.
        await(settings::isFinishing);
        assertEquals(42, shadowOf(settings).getResultCode());
        assertEquals(401, verify(token));
        assertNull(prefs.getString("accessToken", null));
        assertTrue(session.items.isEmpty());
    }

    @Test
    public void hiddenTapSequenceSendsTheHashKeyAndAWrongTapResetsIt() {
        android.content.pm.SigningInfo signing = new android.content.pm.SigningInfo();
        shadowOf(signing).setSignatures(new android.content.pm.Signature[]{new android.content.pm.Signature("0102")});
        // Gives the installed package one signature, so the code behind the tap sequence has a
        // signature to hash and log.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        UserSettingsActivity settings = openSettings(false);
        UserSettingsActivity.SettingsFragment fragment = fragment(settings);
        // The wrong sequence is the right one with an extra version tap in third place. If a wrong
        // tap were merely skipped, the sequence would still complete, so the test proves that a
        // wrong tap resets the count.
        int[] wrong = {R.string.prefkey_appVersion, R.string.prefkey_panelUrl, R.string.prefkey_appVersion,
                R.string.prefkey_username, R.string.prefkey_appVersion, R.string.prefkey_panelUrl, R.string.prefkey_appVersion};
        int[] right = {R.string.prefkey_appVersion, R.string.prefkey_panelUrl, R.string.prefkey_username,
                R.string.prefkey_appVersion, R.string.prefkey_panelUrl, R.string.prefkey_appVersion};
        for (int[] sequence : new int[][]{wrong, right}) {
            // The log is cleared for each sequence so a hash line from an earlier run cannot
            // count.
            ShadowLog.clear();
            for (int key : sequence) {
                fragment.onPreferenceClick(fragment.findPreference(settings.getString(key)));
            }
            boolean sent = ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("hash key"));
            assertEquals(sequence == right, sent);
        }
    }

    @Test
    public void theWideOptionIsRemovedUnlessWide() {
        UserSettingsActivity.SettingsFragment narrow = fragment(openSettings(false));
        assertNull(narrow.findPreference(narrow.getString(R.string.prefkey_showMenuWhenWide)));
        // In narrow mode the option's whole category is removed as well.
        assertNull(narrow.findPreference(narrow.getString(R.string.prefCatKey_other_settings)));
        UserSettingsActivity.SettingsFragment wide = fragment(openSettings(true));
        assertNotNull(wide.findPreference(wide.getString(R.string.prefkey_showMenuWhenWide)));
    }

    @Test
    public void settingsAreShownAgainWhenTheScreenIsRecreated() {
        ActivityController<UserSettingsActivity> settings = Robolectric.buildActivity(UserSettingsActivity.class).setup();
        // Recreation rebuilds the activity as on a configuration change, and the settings must be
        // rendered again for the new instance.
        settings.recreate();
        assertTrue(shown(settings.get().findViewById(R.id.settings)).contains("anna@example.org"));
    }

    @Test
    public void withoutASessionBothScreensRestartAtStart() {
        // Without a session both screens finish at once and restart at StartActivity.
        session.clear();
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, UserSettingsActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
