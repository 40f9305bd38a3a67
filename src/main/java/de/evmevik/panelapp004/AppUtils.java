/*
 * Static helpers shared by the screens, services and tasks: logging under one tag, the package
 * version, the server address, device and network state, permission and location checks, and small
 * web view setup. Several methods are plain aliases that forward to one base method, so a change
 * to the base method reaches every alias. Nothing here keeps state, and each call reads the system
 * or the resources afresh.
 */
package de.evmevik.panelapp004;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.mobrog.surveys.app01.R;

/**
 * Logging, app and device facts, and the server's address (R.string.server_url).
 */
class AppUtils {
    /**
     * Every log line of the app goes out under this tag, so one logcat filter shows them all.
     */
    private static final String TAG = "panelapp";

    static void log(String message) {
        Log.i(TAG, message);
    }

    static void logDebug(String message) {
        Log.d(TAG, message);
    }

    static void logMessage(String message) {
        log(message);
    }

    /**
     * String.format throws when the format does not match its arguments, so callers must pass
     * matching placeholders and values.
     */
    static void logFormat(String format, Object... args) {
        log(String.format(format, args));
    }

    static void logFormatted(String format, Object... args) {
        logFormat(format, args);
    }

    static void logError(String message) {
        Log.e(TAG, message);
    }

    static void logError(String format, Object... args) {
        logError(String.format(format, args));
    }

    /**
     * Logs the exception's text as the message, together with its stack trace.
     */
    static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    static void logHashKey(String hashKey) {
        log("hash key: " + hashKey);
    }

    /**
     * Returns 0 when the package cannot be found, so callers may see 0 as the version.
     */
    static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logException(e);
            return 0;
        }
    }

    static int getAppVersion(Context context) {
        return getVersionCode(context);
    }

    /**
     * All three URL getters return the same string resource. Callers add any query themselves;
     * MainActivity, for example, appends the page parameters.
     */
    static String getBaseUrl(Context context) {
        return context.getString(R.string.server_url);
    }

    static String getServerUrl(Context context) {
        return getBaseUrl(context);
    }

    static String getPanelUrl(Context context) {
        return getBaseUrl(context);
    }

    static String getDeviceInfo(Context context) {
        // The result is manufacturer and model, then the release name and the API level in
        // parentheses.
        return String.format("%s %s, Android %s (%d)", Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    /**
     * The push token that MyFcmListenerService keeps.
     */
    static String getGoogleDeviceId(Context context) {
        // Returns the empty string, not null, when no token has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("registration_id", "");
    }

    static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, getActiveNetworkInfo is null, and that counts as offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static boolean isEmpty(String s) {
        // Treats null and the empty string alike.
        return s == null || s.isEmpty();
    }

    /**
     * The login page keeps its session in cookies.
     */
    static void setupApp(Context context) {
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Marks the loaded page as shown in the app, so its style sheet can hide what the app shows
     * itself. The bridge calls this off the UI thread.
     */
    static void applyLoginStyling(Activity activity, final WebView webView) {
        // evaluateJavascript must run on the UI thread, so the call is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The class sits on the current document only, and a new page load drops it, so
                // this must run again after each load.
                webView.evaluateJavascript("document.documentElement.classList.add('panelapp');", null);
            }
        });
    }

    static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough. Only with both off is location reported as disabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
