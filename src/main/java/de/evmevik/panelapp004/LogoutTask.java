/*
 * Must run off the UI thread, because the request's getter blocks. The local tokens and the
 * session are removed whatever the server answers, even after a failed connection, so the logout
 * always completes locally and the response code is only logged.
 */
package de.evmevik.panelapp004;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.mobrog.surveys.app01.R;

/**
 * Runs on its own thread: the server revokes the token, the saved tokens and the session are
 * removed, then the listener hears of it on the UI thread.
 */
class LogoutTask implements Runnable {
    private final Activity activity;
    private final SessionListener listener;

    LogoutTask(Activity activity, SessionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        HttpRequest request = new HttpRequest(AppUtils.getBaseUrl(activity));
        request.addIntParam("m", 6051);
        request.addParam("action", "revoke_token");
        request.addParam("access_token", prefs.getString("accessToken", ""));
        request.addParam("client_id", activity.getString(R.string.oauth_client_id));
        // This getter call is what actually sends the request.
        AppUtils.logDebug("logout: " + request.getResponseCode());
        prefs.edit().remove("accessToken").remove("refreshToken").commit();
        DataHolder.getInstance().clear();
        // The listener is called on the UI thread, so it may touch views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onSettingsDone();
            }
        });
    }
}
