/*
 * Drives one launch the way a user would and prints each screen it reaches. It builds whatever
 * activity the manifest marks as launcher and follows the intent that activity started into
 * Login01Activity. It then waits until the WebView has page data or the login message is shown.
 * When a user property is set, it posts the form through TestSupport and hands the server's
 * redirect to the WebView's client. Every stage returns early when the next one cannot be reached,
 * so the printed lines show where the flow stopped.
 */
package de.evmevik.panelapp004;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mobrog.surveys.app01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Starts the app from its launcher with the stand-in
 * panel server running and prints the screens it reaches; with -Duser=... -Dpassword=... it
 * submits the login page's form as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends TestSupport {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent's component by reflection, so a change
        // of launcher in the manifest needs no change here; asSubclass fails if that class is not
        // an Activity.
        Activity start = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("screen: " + start.getClass().getSimpleName());
        Intent next = shadowOf(start).getNextStartedActivity();
        // No started intent means the launcher stayed where it was, for instance on its offline
        // retry screen.
        if (next == null) {
            return;
        }
        Login01Activity login = Robolectric.buildActivity(Login01Activity.class, next).setup().get();
        WebView web = login.findViewById(R.id.webview);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                || login.findViewById(R.id.loginMessage).getVisibility() == View.VISIBLE);
        System.out.println("screen: Login01Activity");
        // Page data that is still null means the wait ended on the message instead.
        if (shadowOf(web).getLastLoadDataWithBaseURL() == null) {
            System.out.println("message: " + ((TextView) login.findViewById(R.id.loginMessageTv)).getText());
            return;
        }
        System.out.println("page: " + shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").trim());
        if (System.getProperty("user") == null) {
            return;
        }
        String redirect = submitLoginForm(System.getProperty("user"), System.getProperty("password"));
        if (redirect == null) {
            System.out.println("login refused: the page shows the form again");
            return;
        }
        // The form was posted outside the WebView, so the redirect is fed to the client as a
        // navigation would be.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        await(() -> login.isFinishing() || login.findViewById(R.id.loginMessage).getVisibility() == View.VISIBLE);
        if (!login.isFinishing()) {
            System.out.println("message: " + ((TextView) login.findViewById(R.id.loginMessageTv)).getText());
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        System.out.println("screen: MainActivity, page " + main.getTitle() + ": " + shadowOf(main.webView).getLastLoadedUrl());
    }
}
