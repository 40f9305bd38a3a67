/*
 * Drives the login screen. It uses stored OAuth tokens when they are present; otherwise it loads
 * the server's authorize page into a WebView, whose redirect carries a code that is traded for
 * tokens. A last call fetches panel data before the main screen opens. Network calls run on plain
 * threads, and each posts its outcome back with runOnUiThread, so view changes happen on the UI
 * thread. Tokens live in the shared DataHolder session and are saved to preferences before the
 * next step reads them. Facebook login starts from page JavaScript through the Android bridge and
 * is checked against the server; it ends in a token login, a registration page or the web view
 * again.
 */
package de.evmevik.panelapp004;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.mobrog.surveys.app01.R;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Login01Activity extends BaseActivity {

    /**
     * Set once the WebView has its clients and JavaScript bridge, so later loadLoginPage calls,
     * such as the reload with info 101, don't attach the bridge a second time.
     */
    private boolean webConfigured;
    /**
     * Created in onCreate; onActivityResult feeds it every result except the registration one, so
     * the Facebook login outcome reaches the callback registered there.
     */
    private CallbackManager facebookCallbackManager;

    /**
     * Server base URL, read once in onCreate; the authorize request, the redirect check and the
     * token and panel-data calls all use it.
     */
    private String baseUrl;

    /**
     * Outcome of the token and panel-data calls; showError gives a specific message only for ERROR
     * with a known server code and the generic one otherwise.
     */
    private enum LoginResult {
        OK, NETWORK, JSON, ERROR, OAUTH2
    }

    private WebView webView;
    private View progressView;

    /**
     * Shared session from DataHolder.getInstance(); worker threads write tokens and panel data
     * into it and the UI-thread callbacks read them afterwards.
     */
    private DataHolder session;

    /**
     * Exposed to page JavaScript as the object named Android. Its methods are called on the
     * WebView's bridge thread rather than the UI thread, which is why view changes here go through
     * runOnUiThread.
     */
    private class JsBridge {
        final Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void afterLoadPanelPage() {
            AppUtils.applyLoginStyling(Login01Activity.this, webView);
        }

        /**
         * Wraps a bare page id as {"PP_ID": id} so both entry points share registerJson and build
         * the same registration URL.
         */
        @JavascriptInterface
        public void register(int pp_id) {
            JSONObject json = new JSONObject();
            try {
                json.put("PP_ID", pp_id);
            } catch (JSONException e) {
                // cannot occur
            }
            registerJson(json.toString());
        }

        /**
         * Expects JSON with PP_ID and an optional language. If parsing fails, pp_id stays 0 and
         * the device language is used, so a registration page still opens. E.g. {"PP_ID":12} on a
         * German device in Austria, with fix_app_language empty, gives page 12 with
         * select_language=de-AT.
         */
        @JavascriptInterface
        public void registerJson(String data) {
            AppUtils.logDebug("register: " + data);
            int pp_id = 0;
            String language = "";
            try {
                JSONObject json = new JSONObject(data);
                pp_id = json.getInt("PP_ID");
                if (json.has("language")) {
                    language = json.getString("language");
                }
            } catch (JSONException e) {
                AppUtils.logException(e);
            }
            if ("".equals(language)) {
                language = getLanguageCode();
            }
            AppUtils.logDebug("PP_ID: " + pp_id);
            AppUtils.logDebug("register: " + language);
            startRegistration(buildPageUrlWithLanguage(pp_id, language));
        }

        @JavascriptInterface
        public void continue_with_facebook() {
            // The progress view stays on screen until a later step in the Facebook flow calls
            // showWebView, starts registration or leaves the screen.
            showProgress();
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // With no accessToken, or an expired one, login is started with public_profile and
            // email. Otherwise the profile is fetched at once.
            if (accessToken == null || accessToken.isExpired()) {
                AppUtils.logDebug("continue_with_facebook: 2");
                LoginManager.getInstance().logInWithReadPermissions(Login01Activity.this,
                        Arrays.asList("public_profile", "email"));
            } else {
                AppUtils.logDebug("continue_with_facebook: 1");
                requestFacebookProfile();
            }
        }
    }

    /**
     * Intercepts the OAuth redirect and links rewritten to the extern: scheme; after each page
     * load it runs a script that produces those rewritten links.
     */
    private class PanelWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A navigation to the base URL that contains code= is the authorize redirect: the code
            // query parameter is traded for tokens and the page itself is not loaded. E.g.
            // baseUrl?code=abc calls exchangeCodeForToken with abc.
            if (url.startsWith(baseUrl) && url.contains("code=")) {
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");
                exchangeCodeForToken(code);
                return true;
            } else if (url.startsWith("extern:")) {
                // Dropping the 7-character extern: prefix leaves the original href, which
                // ACTION_VIEW hands to an outside app instead of the WebView.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(7))));
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showWebView();
            // Changes each target=_blank link into a same-window link to extern:<href>. A tap then
            // passes through shouldOverrideUrlLoading above and opens outside the WebView.
            view.loadUrl("javascript: " +
                    "var allLinks = document.getElementsByTagName('a'); " +
                    "if (allLinks) {" +
                    "var i; for (i=0; i<allLinks.length; i++) {" +
                    "var link = allLinks[i];" +
                    "var target = link.getAttribute('target'); " +
                    "if (target && target == '_blank') {" +
                    "link.setAttribute('target','_self');" +
                    "link.setAttribute('href', 'extern:' + link.href);" +
                    "}" +
                    "}" +
                    "}"
            );
        }
    }

    /**
     * Adds no behaviour of its own; loadLoginPage installs it as the WebView's chrome client.
     */
    private static class ChromeClient extends WebChromeClient {
    }

    @Override
    void initViews() {
    }

    @Override
    void initListeners() {
    }

    /**
     * Same as buildPageUrlWithLanguage, with the language taken from getLanguageCode.
     */
    private StringBuilder buildPageUrl(int pageId) {
        String lang = getLanguageCode();
        return buildPageUrlWithLanguage(pageId, lang);
    }

    /**
     * Returns a StringBuilder so callers such as onFbUserDataChecked can append more parameters.
     * Shape:
     * base?<pageVarName>=<pageId>&usesPanelapp=1&panelapp_type=android&panelapp_version=<code>&app_id=<id>&select_language=<lang>&CountryISOCode=<country>;
     * the language and country are appended as given, without encoding.
     */
    private StringBuilder buildPageUrlWithLanguage(int pageId, String language) {
        return new StringBuilder(AppUtils.getBaseUrl(context))
                .append("?").append(getString(R.string.pageVarName))
                .append("=").append(pageId)
                .append("&usesPanelapp=1")
                .append("&panelapp_type=android")
                .append("&panelapp_version=")
                .append(AppUtils.getVersionCode(this))
                .append(String.format("&%s=", "app_id"))
                .append(getResources().getInteger(R.integer.app_id))
                .append("&select_language=").append(language)
                .append("&CountryISOCode=").append(getCountryCode());
    }

    /**
     * Each failure handler logs and then goes to showError, which swaps the WebView for the
     * message panel; only ERROR results can get a specific text.
     */
    private void showNetworkError() {
        AppUtils.logError("failedLoadingLoginForm");
        showError(LoginResult.NETWORK, 0);
    }

    /**
     * code is the server's error number from the panel-data call, or 0 when the failure came from
     * the network or from JSON parsing.
     */
    private void onAccessTokenLoginFailed(LoginResult loginResult, int code) {
        AppUtils.logError("failedLoginInWithAccessToken: %s %d", loginResult, code);
        showError(loginResult, code);
    }

    private void onAccessCodeFailed(LoginResult loginResult) {
        AppUtils.logError("failedRequestingAccessCode: " + loginResult);
        showError(loginResult, 0);
    }

    /**
     * Keeps the HTTP call off the UI thread; the answer comes back through onFbUserDataChecked, or
     * the web view is shown if the call fails.
     */
    private void checkFacebookUserAssigned(FacebookUser fbUser) {
        new Thread(new FbUserCheckTask(this, fbUser)).start();
    }

    /**
     * Runs on the UI thread and checks the answer in a fixed order. If both tokens are present,
     * the user is linked, so the tokens are saved and used. If there is no email, Facebook
     * permissions are withdrawn. Info 101 reloads the login page, and an error key just shows the
     * web view. Anything else describes a new registration. A missing key in a read branch throws
     * JSONException and falls back to the web view.
     */
    final void onFbUserDataChecked(JSONObject response, FacebookUser fbUser) {
        AppUtils.logDebug("fbCheckUserDataDone");
        try {
            if (response.has("accessToken") && response.has("refreshToken")) {
                AppUtils.logDebug("fbCheckUserDataDone 1");
                // The tokens must be in the session and saved before loginWithAccessToken, whose
                // worker thread reads session.accessToken.
                session.accessToken = response.getString("accessToken");
                session.refreshToken = response.getString("refreshToken");
                session.save(prefs);
                loginWithAccessToken();
            } else if (fbUser.getEmail() == null) {
                AppUtils.logDebug("fbCheckUserDataDone 2 - Delete");
                // Deleting me/permissions withdraws the app's Facebook permissions; the web view
                // is shown again whether or not the Graph call reports an error.
                GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(),
                        "me/permissions/",
                        new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError err = response.getError();
                        if (err!=null) {
                            AppUtils.logError("onCompleted: " + err.getErrorMessage());
                        }
                        AppUtils.logDebug("fbCheckUserDataDone 2a - Deleted");
                        showWebView();
                    }
                }).executeAsync();
            } else if (response.has("info") && response.getInt("info") == 101) {
                AppUtils.logDebug("fbCheckUserDataDone 3 - info 101");
                // Reloads the login page and forwards info=101 to the authorize request, where
                // loadLoginPage sends any positive value.
                loadLoginPage(101);
            } else if (response.has("error")) {
                showWebView();
            } else {
                // Builds a registration URL from page_register plus credentials from the answer.
                // rnd1 becomes the register token and rnd3 the password. The login is the
                // URL-encoded Facebook email when isUsernameEMail is true, otherwise rnd2.
                StringBuilder registerURL = buildPageUrl(response.getInt("page_register"));
                registerURL.append("&setRegistertoken=1");
                registerURL.append("&registertoken=").append(response.getString("rnd1"));
                registerURL.append("&regLogin=").append(response.getBoolean("isUsernameEMail") ? Uri.encode(fbUser.getEmail()) : response.getString("rnd2"));
                registerURL.append("&regPassword=").append(response.getString("rnd3"));

                // mapping gives the field index for each known key. E.g. {"first_name":3} with
                // first name Jo appends &regFields[3]=Jo. The Facebook values are URL-encoded.
                JSONObject mapping = response.getJSONObject("mapping");
                if (mapping.has("first_name")) {
                    registerURL.append(String.format(Locale.CANADA, "&regFields[%d]=%s", mapping.getInt("first_name"), Uri.encode(fbUser.getFirstName())));
                }
                if (mapping.has("last_name")) {
                    registerURL.append(String.format(Locale.CANADA, "&regFields[%d]=%s", mapping.getInt("last_name"), Uri.encode(fbUser.getLastName())));
                }
                if (mapping.has("email")) {
                    registerURL.append(String.format(Locale.CANADA, "&regFields[%d]=%s", mapping.getInt("email"), Uri.encode(fbUser.getEmail())));
                }

                // Field 678 gets first and last name joined by a space in every registration URL,
                // whether or not mapping lists those names.
                registerURL.append(String.format(Locale.CANADA, "&regFields[678]=%s %s", Uri.encode(fbUser.getFirstName()), Uri.encode(fbUser.getLastName())));

                // user_id and PELA_ID are read with getString, so a missing one throws and ends in
                // the catch below with the web view shown.
                registerURL.append("&regUserId=").append(response.getString("user_id"));
                registerURL.append("&regPELA_ID=").append(response.getString("PELA_ID"));

                // the URL carries the registration password, so it is not logged
                AppUtils.logDebug("fbCheckUserDataDone: registerURL");

                startRegistration(registerURL);
            }
        } catch (JSONException e) {
            AppUtils.logException(e);
            showWebView();
        }
    }

    /**
     * Asks the Graph API for the current token's id, name, first_name, last_name and email. A null
     * object restores the web view; otherwise the profile goes to onFbUserLoggedIn. Email can be
     * absent from the result, and onFbUserDataChecked has a branch for that.
     */
    private void requestFacebookProfile() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object == null) {
                    showWebView();
                } else {
                    onFbUserLoggedIn(object);
                }
            }
        });
        Bundle params = new Bundle();
        params.putString("fields", "id,name,first_name,last_name,email");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Facebook login callbacks registered in onCreate; cancel and error only lift the progress
     * view that continue_with_facebook put up.
     */
    private void onFbCancel() {
        AppUtils.logDebug("fbOnCancel");
        showWebView();
    }

    private void onFbError(FacebookException exception) {
        AppUtils.logDebug("fbOnError");
        AppUtils.logException(exception);
        showWebView();
    }

    /**
     * A fresh Facebook login continues the same way as an already valid token in
     * continue_with_facebook; the login result itself is not read.
     */
    private void onFbSuccess(com.facebook.login.LoginResult loginResult) {
        AppUtils.logDebug("fbOnSuccess!");
        requestFacebookProfile();

    }

    private void onFbUserLoggedIn(JSONObject object) {
        FacebookUser fbUser = new FacebookUser(object);
        AppUtils.logDebug("fbUserLoggedIn: " + fbUser);
        // A profile without an id ends the flow at the web view; only a profile with an id is sent
        // to the server check.
        if (fbUser.getId() == null) {
            showWebView();
        } else {
            checkFacebookUserAssigned(fbUser);
        }
    }

    /**
     * Posts to the UI thread, so worker threads, the JS bridge and Graph callbacks can all call
     * it; it reverses showProgress.
     */
    final void showWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Opens MainActivity without animation and finishes this activity, so Back does not return to
     * login; overridePendingTransition(0, 0) also removes the closing animation.
     */
    private void openMainActivity() {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Stores the version code and device info first; commit() writes them at once, so the thread
     * below reads the new values. The thread requests panel data with the session access token in
     * the URL and fills the session and preferences from the answer. It then posts the outcome to
     * the UI thread: OK opens the main screen, and anything else shows an error.
     */
    private void loginWithAccessToken() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("currentVersionCodeGoogle", AppUtils.getVersionCode(this));
        editor.putString("device_info", AppUtils.getDeviceInfo(this));
        editor.commit();

        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginResult loginResultLocal = LoginResult.OK;
                String url = String.format(Locale.CANADA, "%s?m=%d&action=panelappdata&access_token=%s",
                        baseUrl, 6051, session.accessToken);
                HttpRequest request = new HttpRequest(url);
                request.addIntParam("currentVersionCodeGoogle", prefs.getInt("currentVersionCodeGoogle", 0));
                request.addParam("device_info", prefs.getString("device_info", ""));
                request.addIntParam("app_id", getResources().getInteger(R.integer.app_id));
                request.addParam("google_device_id", AppUtils.getGoogleDeviceId(Login01Activity.this));

                request.addParam("push_type", "fcm");

                // aaid is sent only when it is non-empty and differs from aaid_old, which is
                // updated after a successful answer below. E.g. aaid X with aaid_old X sends
                // nothing; aaid Y with aaid_old X sends Y, and aaid_old becomes Y.
                String aaid = prefs.getString("aaid", "");
                String aaidOld = prefs.getString("aaid_old", "");
                if (aaid == null) {
                    aaid = "";
                }
                if (!"".equals(aaid) && !aaid.equals(aaidOld)) {
                    request.addParam("aaid", aaid);
                }

                String responseBody;
                int responseCode;
                int errorCode = 0;

                responseCode = request.getResponseCode();
                responseBody = request.getResponseBody();
                AppUtils.logDebug("loginUsingAccessToken response: " + responseBody);
                // Any status other than 200 counts as NETWORK; a 200 body with an error key gives
                // ERROR together with that number for showError.
                if (responseCode != 200) {
                    loginResultLocal = LoginResult.NETWORK;
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        if (json.has("error")) {
                            loginResultLocal = LoginResult.ERROR;
                            errorCode = json.getInt("error");
                        } else {
                            // TID and login are required, so a missing one throws and the result
                            // becomes JSON; the optional keys below are only read when present.
                            session.tid = json.getInt("TID");
                            session.login = json.getString("login");
                            if (json.has("availableVersion")) {
                                AppUtils.logDebug("availableVersion " + json.getInt("availableVersion"));
                                session.availableVersion = json.getInt("availableVersion");
                            }
                            if (json.has("use_geolocation")) {
                                // Only a value of 1 changes useGeolocation; any other value keeps
                                // what the session already holds, and that is written to
                                // preferences below.
                                if (json.getInt("use_geolocation") == 1) {
                                    session.useGeolocation = true;
                                }
                            }
                            if (json.has("hotspot_quantity")) {
                                session.hotspotQuantity = json.getInt("hotspot_quantity");
                            }
                            if (json.has("PD_ID")) {
                                editor = prefs.edit();
                                editor.putInt("PD_ID", json.getInt("PD_ID"));
                            }
                            if (json.has("pages")) {
                                session.setPages(json.getJSONArray("pages"));
                            }
                            editor.putBoolean("use_geolocation", session.useGeolocation);
                            editor.putInt("hotspot_quantity", session.hotspotQuantity);
                            editor.putInt("tid", session.tid);

                            String aaid1 = prefs.getString("aaid", "");
                            String aaidOld1 = prefs.getString("aaid_old", "");
                            if (aaid1 == null) {
                                aaid1 = "";
                            }
                            if (!"".equals(aaid1) && !aaid1.equals(aaidOld1)) {
                                editor.putString("aaid_old", aaid1);
                            }
                            editor.commit();
                            // The second commit on the same editor writes an empty
                            // registration_id_old after the panel values above are stored.
                            editor.putString("registration_id_old", "");
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        AppUtils.logException(e);
                        loginResultLocal = LoginResult.JSON;
                    }
                }

                // Copied into effectively final locals so the UI-thread Runnable can capture them.
                LoginResult result = loginResultLocal;
                int finalErrorCode = errorCode;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != LoginResult.OK) {
                            onAccessTokenLoginFailed(result, finalErrorCode);
                        } else {
                            openMainActivity();
                        }
                    }
                });
            }
        }).start();
    }

    private String getCountryCode() {
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        // Country of the configuration locale, e.g. AT; it may be empty when the locale has none.
        return String.format("%s", config.locale.getCountry());
    }

    /**
     * Uses fix_app_language when it is set; otherwise it joins language and country of the
     * configuration locale, e.g. de-AT. A locale without a country gives a trailing dash, such as
     * de-.
     */
    private String getLanguageCode() {
        Resources res = getResources();
        String lang = res.getString(R.string.fix_app_language);
        if ("".equals(lang)) {
            Configuration config = res.getConfiguration();
            lang = String.format("%s-%s", config.locale.getLanguage(), config.locale.getCountry());
        }
        return lang;
    }

    private void showLoginPage() {
        loadLoginPage(0);
    }

    /**
     * info > 0 is sent to the authorize request. showLoginPage passes 0, so nothing is sent.
     */
    private void loadLoginPage(int info) {
        // start loading
        session.reset();
        // Clients and the Android bridge are attached on the first call only; the authorize
        // request below runs on every call.
        if (!webConfigured) {
            webView.setWebChromeClient(new ChromeClient());
            webView.setWebViewClient(new PanelWebViewClient());
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new JsBridge(this), "Android");
            webConfigured = true;
        }
        // The authorize request asks for response_type=code with the base URL as redirect, so the
        // code comes back through PanelWebViewClient. A 200 body is shown as HTML, and any other
        // status gives the network error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtils.logDebug("client_id: " + getString(R.string.oauth_client_id));
                HttpRequest request = new HttpRequest(baseUrl);
                request.addParam("oauth", "authorize");
                request.addParam("client_id", getString(R.string.oauth_client_id));
                request.addParam("response_type", "code");
                request.addParam("redirect_uri", baseUrl);

                request.addParam("select_language", getLanguageCode());

                if (info > 0) {
                    request.addIntParam("info", info);
                }

                request.addParam("panelapp_type", "android");
                request.addIntParam("panelapp_version", AppUtils.getVersionCode(Login01Activity.this));

                AppUtils.logDebug("httpPost: " + request);
                int responseCode = request.getResponseCode();
                AppUtils.logDebug("responseCode: " + responseCode);
                String responseBody = request.getResponseBody();
                Exception exception = request.getException();
                // The exception is only logged; the outcome still depends on responseCode alone.
                if (exception != null) {
                    AppUtils.logException(exception);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (responseCode == 200) {
                            loadHtmlPage(responseBody);
                        } else {
                            showNetworkError();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Request code 2 marks this as the registration screen in onActivityResult.
     */
    private void startRegistrationActivity(String url) {
        Intent registerIntent = new Intent(this, RegistrationActivity.class);
        registerIntent.putExtra("url", url);
        startActivityForResult(registerIntent, 2);
    }

    /**
     * Accepts the builders made by buildPageUrlWithLanguage and onFbUserDataChecked and passes the
     * finished URL to the registration screen.
     */
    private void startRegistration(StringBuilder registerURL) {
        startRegistrationActivity(registerURL.toString());
    }

    /**
     * Trades the redirect's code for tokens, using the client id and secret, on a worker thread. A
     * non-200 status gives OAUTH2, and a body without access_token or refresh_token gives JSON;
     * both go to onAccessCodeFailed. On success the tokens are saved before loginWithAccessToken
     * reads them. The preference writes at the top are repeated by loginWithAccessToken.
     */
    private void exchangeCodeForToken(String code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("currentVersionCodeGoogle", AppUtils.getVersionCode(this));
        editor.putString("device_info", AppUtils.getDeviceInfo(this));
        editor.commit();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoginResult loginResultLocal = LoginResult.OK;
                HttpRequest request = new HttpRequest(baseUrl);
                request.addParam("oauth", "token");
                request.addParam("grant_type", "authorization_code");
                request.addParam("code", code);
                request.addParam("redirect_uri", baseUrl);
                request.addParam("client_id", getString(R.string.oauth_client_id));
                request.addParam("client_secret", getString(R.string.oauth_client_secret));
                int responseCode = request.getResponseCode();
                String responseBody = request.getResponseBody();
                if (responseCode != 200) {
                    loginResultLocal = LoginResult.OAUTH2;
                } else {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        session.accessToken = json.getString("access_token");
                        session.refreshToken = json.getString("refresh_token");
                        session.save(prefs);
                    } catch (JSONException e) {
                        AppUtils.logException(e);
                        loginResultLocal = LoginResult.JSON;
                    }
                }
                LoginResult result = loginResultLocal;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != LoginResult.OK) {
                            onAccessCodeFailed(result);
                        } else {
                            loginWithAccessToken();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Posts to the UI thread because WebView methods must be called there; the script's result is
     * ignored.
     */
    private void runJavascript(final String script) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    private void loadHtmlPage(String response) {
        // Uses the server base URL as the document origin, so relative links and scripts in the
        // HTML resolve against the server; the history URL is empty.
        webView.loadDataWithBaseURL(AppUtils.getBaseUrl(context), response, "text/html", "utf8", "");
        showWebView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logDebug("LoginActivity: onActivityResult - requestCode: " + requestCode);
        AppUtils.logDebug("onActivityResult - resultCode: " + resultCode);
        // Registration results never reach the Facebook manager, and the web view is shown again
        // for every result code.
        if (requestCode == 2) {
            // result from registration
            if (resultCode == 333) {
                // registration asks to continue with Facebook
                runJavascript("continue_with_facebook();");
            }
            showWebView();
        } else {
            // hand other results to the Facebook callback manager
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Picks the message from the result and server code: ERROR with 6, 9 or 10 gets its own
     * string, everything else an_error_occurred. It then hides the WebView, progress and the store
     * button and shows the message panel in their place.
     */
    private void showError(LoginResult loginResult, int errorCode) {
        int textId;
        if (loginResult == LoginResult.ERROR) {
            if (errorCode == 6) {
                textId = R.string.wrong_panel_status;
            } else if (errorCode == 9) {
                textId = R.string.versionTooLow;
            } else if (errorCode == 10) {
                textId = R.string.panelapp_deactivated;
            } else {
                textId = R.string.an_error_occurred;
            }
        } else {
            textId = R.string.an_error_occurred;
        }
        findViewById(R.id.getItOnGooglePlay).setVisibility(View.GONE);
        findViewById(R.id.view).setVisibility(View.INVISIBLE);
        findViewById(R.id.webview).setVisibility(View.GONE);
        findViewById(R.id.loginProgress).setVisibility(View.GONE);
        findViewById(R.id.loginMessage).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.loginMessageTv)).setText(textId);
        // Only the versionTooLow case offers the store link. It tries the Play Store app first and
        // falls back to any handler of the web URL when that app is missing.
        if (loginResult == LoginResult.ERROR && errorCode == 9) {
            findViewById(R.id.getItOnGooglePlay).setVisibility(View.VISIBLE);
            findViewById(R.id.getItOnGooglePlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View V) {
                    Intent i = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    try {
                        startActivity(
                                new Intent(i)
                                        .setPackage("com.android.vending"));
                    } catch (ActivityNotFoundException e) {
                        startActivity(i);
                    }
                }
            });
        }
    }

    /**
     * Returns true when an old username and password are stored and their exchange for tokens has
     * started; onCreate then skips its own token check. On success the old credentials are removed
     * and the new tokens verified. On any failure the login page is shown, and the stored
     * credentials stay for the next launch.
     */
    private boolean tryLoginWithSavedCredentials() {
        final String username = prefs.getString("username", null);
        final String password = prefs.getString("password", null);
        if (username != null && password != null) {
            // login with obsolete user credentials - they were replaced from now on with access tokens
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpRequest request = new HttpRequest(AppUtils.getBaseUrl(context));
                    request.addParam("username", username);
                    request.addParam("password", password);
                    request.addIntParam("m", 6051);
                    request.addParam("action", "obtain_tokens_for_outdated_credentials");
                    request.addParam("client_id", getString(R.string.oauth_client_id));
                    String responseBody;
                    int responseCode;
                    boolean success = false;
                    responseCode = request.getResponseCode();
                    responseBody = request.getResponseBody();
                    // the response carries tokens, so only the status is logged
                    AppUtils.logDebug("useOutdatedCredentials: " + responseCode);
                    if (responseCode == 200) {
                        // success
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            session.accessToken = json.getString("accessToken");
                            session.refreshToken = json.getString("refreshToken");
                            session.save(prefs);
                            success = true;
                        } catch (JSONException e) {
                            AppUtils.logError("useOutdatedCredentials");
                            AppUtils.logException(e);
                        }
                    }
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("username");
                                editor.remove("password");
                                editor.apply();
                                verifyAccessToken();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoginPage();
                            }
                        });
                    }
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * Checks the stored access token with verify_token. Only a 401 counts as invalid, and then a
     * refresh_token grant is tried; a 200 with both new tokens saves them and marks the token
     * valid. Any other first status is treated as valid. A valid token leads to
     * loginWithAccessToken, an invalid one to the login page.
     */
    private void verifyAccessToken() {
        AppUtils.logDebug("verifyAccessToken: ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean tokenValid;
                String url = AppUtils.getBaseUrl(context);
                String path = String.format(Locale.CANADA, "%s?m=%d&access_token=%s&action=%s",
                        url, 6051, session.accessToken, "verify_token");
                HttpRequest request = new HttpRequest(path);
                int responseCode = request.getResponseCode();

                if (responseCode == 401) {
                    AppUtils.logDebug("verifyAccessToken: was invalid");
                    tokenValid = false;
                    // refresh access token
                    request = new HttpRequest(url);
                    request.addParam("oauth", "token");
                    request.addParam("grant_type", "refresh_token");
                    request.addParam("refresh_token", session.refreshToken);
                    request.addParam("client_id", getString(R.string.oauth_client_id));
                    request.addParam("client_secret", getString(R.string.oauth_client_secret));
                    responseCode = request.getResponseCode();
                    String responseBody = request.getResponseBody();
                    if (responseCode==200) {
                        // ok - refreshed, save new access tokens
                        try {
                            JSONObject response = new JSONObject(responseBody);
                            session.accessToken = response.getString("access_token");
                            session.refreshToken = response.getString("refresh_token");
                            session.save(prefs);
                            tokenValid = true;
                        } catch (JSONException e) {
                            AppUtils.logException(e);
                        }
                    }
                } else {
                    tokenValid = true;
                }
                final boolean valid = tokenValid;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (valid) {
                            loginWithAccessToken();
                        } else {
                            showLoginPage();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login01);

        AppUtils.logFormatted("isOnline: %b", AppUtils.isOnline(this));

        // Clears the in-memory Facebook token, so the first continue_with_facebook after start
        // runs a Facebook login instead of reusing a token.
        AccessToken.setCurrentAccessToken(null);
        AppUtils.setupApp(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        webView = findViewById(R.id.webview);
        progressView = findViewById(R.id.loginProgress);

        // The callback must be registered before any Facebook login starts, because results arrive
        // through onActivityResult into this manager.
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onCancel() {
                onFbCancel();
            }

            @Override
            public void onError(FacebookException exception) {
                onFbError(exception);
            }

            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                onFbSuccess(loginResult);
            }
        });

        // baseUrl and session are assigned before the login steps below, since the threads they
        // start read both.
        baseUrl = AppUtils.getBaseUrl(context);

        session = DataHolder.getInstance();

        // Old username/password take priority; without them the stored tokens decide between
        // verification and the login page.
        if (!tryLoginWithSavedCredentials()) {
            session.accessToken = prefs.getString("accessToken", "");
            session.refreshToken = prefs.getString("refreshToken", "");
            // Both tokens must be empty to go straight to the login page; a non-empty refresh
            // token alone is enough to try verify_token, where the refresh may recover the
            // session.
            if ("".equals(session.accessToken) && "".equals(session.refreshToken)) {
                showLoginPage();
            } else {
                verifyAccessToken();
            }
        }
    }
}
