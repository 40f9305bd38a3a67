/*
 * Robolectric tests of the login page's Facebook and registration flows, driven through the web
 * view's JavaScript bridge the way the page's script would call it. Each test opens
 * Login01Activity and waits for its content. It then triggers a bridge method or callback and
 * checks which activity started, with which URL, or which script ran in the page. Replies come
 * through the TestSupport base class, and its fixed answers decide which branch each test reaches.
 */
package de.evmevik.panelapp004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.facebook.login.LoginManager;
import com.mobrog.surveys.app01.R;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookAndRegistrationTest extends TestSupport {

    private static Login01Activity openLoginPage() throws InterruptedException {
        Login01Activity login = Robolectric.buildActivity(Login01Activity.class).setup().get();
        // The page content is written with loadDataWithBaseURL, so a non-null last call of it
        // marks the page as loaded.
        await(() -> shadowOf(web(login)).getLastLoadDataWithBaseURL() != null);
        return login;
    }

    private static WebView web(Activity activity) {
        // RegistrationActivity keeps its web view under a different id from the other screens.
        return activity.findViewById(activity instanceof RegistrationActivity ? R.id.browser : R.id.webview);
    }

    /** Calls the "Android" bridge as the page's script would. */
    private static void bridge(Activity activity, String name, Object... args) throws Exception {
        // The object registered as "Android" is the one the page's script sees. Every public
        // method with the given name is invoked, so that name must be unique among its public
        // methods.
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Invoking a public method of a non-public class by reflection needs this flag, or
                // the call fails with IllegalAccessException.
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    /** continue_with_facebook, signed in as the user; the sign-in screen answers OK. */
    private static void continueWithFacebook(Login01Activity login, String profile) throws Exception {
        LoginManager.signedInUser = new JSONObject(profile);
        bridge(login, "continue_with_facebook");
        // The started-for-result queue and the plain started queue are separate. The equality
        // check confirms both hold the same sign-in intent, and it empties the plain queue so
        // later waits see only new starts.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(signIn.intent, shadowOf(login).getNextStartedActivity());
        // Delivers RESULT_OK with no data to the login's result handling.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, null);
    }

    private static Intent awaitStarted(Login01Activity login) throws InterruptedException {
        // peek does not remove the intent, so it can be taken once a background callback has
        // started it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void facebookUserKnownToThePanelLogsIn() throws Exception {
        Login01Activity login = openLoginPage();
        continueWithFacebook(login, "{\"id\":\"fb-1001\",\"email\":\"anna@example.org\",\"first_name\":\"Anna\"}");
        // A known profile goes straight to MainActivity, and the session takes its tid from the
        // reply.
        assertEquals(MainActivity.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals(501, DataHolder.getInstance().tid);
    }

    @Test
    public void unknownFacebookUserRegistersAndTheModalContinuesWithFacebook() throws Exception {
        Login01Activity login = openLoginPage();
        // The +, @ and & in this profile check the encoding of the registration URL: + becomes
        // %2B, @ becomes %40 and & becomes %26.
        continueWithFacebook(login, "{\"id\":\"fb-2002\",\"email\":\"nina+fb@example.org\",\"first_name\":\"Nina\",\"last_name\":\"N&Co\"}");
        Intent register = awaitStarted(login);
        String url = register.getStringExtra("url");
        assertTrue(url, url.startsWith(BASE + "?page=20&"));
        assertTrue(url.contains("&regLogin=nina%2Bfb%40example.org&"));
        // The combined name field joins first and last name with a plain space, which stays
        // unencoded.
        assertTrue(url.contains("&regFields[3]=Nina&regFields[4]=N%26Co&regFields[5]=nina%2Bfb%40example.org&regFields[678]=Nina N%26Co&"));
        assertTrue(url.endsWith("&regUserId=fb-2002&regPELA_ID=7"));

        // The registration screen is built from the intent the login started, and it must load
        // exactly that intent's url extra.
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, register).setup().get();
        assertEquals(url, shadowOf(web(registration)).getLastLoadedUrl());
        // closeModal finishes the registration. Its result code, handed back to the login, makes
        // the page call continue_with_facebook() again.
        bridge(registration, "closeModal", 333);
        assertTrue(registration.isFinishing());
        shadowOf(login).receiveResult(register, shadowOf(registration).getResultCode(), null);
        assertEquals("continue_with_facebook();", shadowOf(web(login)).getLastEvaluatedJavascript());
    }

    @Test
    public void facebookCheckBranchesWithoutRegistration() throws Exception {
        Login01Activity login = openLoginPage();
        continueWithFacebook(login, "{\"id\":\"fb-3003\",\"email\":\"anna@example.org\"}");
        // In this branch the login writes a message page into its web view instead of starting an
        // activity.
        await(() -> shadowOf(web(login)).getLastLoadDataWithBaseURL().data.contains("bereits angemeldet"));

        FacebookUser noEmail = new FacebookUser(new JSONObject("{\"id\":\"fb-4004\"}"));
        FacebookUser withEmail = new FacebookUser(new JSONObject("{\"id\":\"fb-4004\",\"email\":\"x@example.org\"}"));
        // Each case pairs a server reply with a profile: a register reply for a profile without
        // email, an error reply, and a register reply for a profile with an email.
        Object[][] cases = {{"{\"page_register\":20}", noEmail}, {"{\"error\":1}", withEmail}, {"{\"page_register\":20}", withEmail}};
        for (Object[] c : cases) {
            // Hiding the web view first means the visibility check proves this very call showed it
            // again.
            web(login).setVisibility(View.GONE);
            login.onFbUserDataChecked(new JSONObject((String) c[0]), (FacebookUser) c[1]);
            await(() -> web(login).getVisibility() == View.VISIBLE);
        }
        // None of the three cases may start an activity.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerBridgesOpenTheRegistrationPage() throws Exception {
        Login01Activity login = openLoginPage();
        // register's page number lands in the page parameter of the registration URL.
        bridge(login, "register", 20);
        assertTrue(shadowOf(login).getNextStartedActivity().getStringExtra("url").contains("?page=20&"));
        // registerJson opens page 0, and the language given in the JSON is not passed through;
        // en-US is requested instead.
        bridge(login, "registerJson", "{\"language\":\"fr-FR\"}");
        String url = shadowOf(login).getNextStartedActivity().getStringExtra("url");
        assertTrue(url, url.contains("?page=0&") && url.contains("&select_language=en-US&"));
    }

    @Test
    public void registrationWithoutUrlJustFinishes() {
        // Built without an intent, the screen has no url extra and finishes at once.
        assertTrue(Robolectric.buildActivity(RegistrationActivity.class).setup().get().isFinishing());
    }

    @Test
    public void externalLinksOpenOutsideAndBlankTargetsAreRewritten() throws Exception {
        Login01Activity login = openLoginPage();
        android.webkit.WebViewClient client = shadowOf(web(login)).getWebViewClient();
        // A link with the extern: prefix is not loaded in the view; the rest of the link goes out
        // in an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web(login), "extern:https://example.org/terms"));
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/terms", view.getDataString());

        // After a page finishes loading, the login loads a script through loadUrl, and that script
        // builds extern: links from the page's links.
        client.onPageFinished(web(login), BASE);
        assertTrue(shadowOf(web(login)).getLastLoadedUrl().contains("'extern:' + link.href"));
    }
}
