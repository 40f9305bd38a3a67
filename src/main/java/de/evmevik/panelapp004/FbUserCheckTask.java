/*
 * Runs on a worker thread and asks the panel server whether a Facebook user is already tied to an
 * account. It posts the user id, the Facebook app id, the OAuth client id and, when known, the
 * email. A 200 reply that parses as JSON is handed to the activity on the UI thread through
 * FbCheckUserDataRunnable. Any other status, or a body that is not valid JSON, only makes the web
 * login view visible again.
 */
package de.evmevik.panelapp004;

import com.mobrog.surveys.app01.R;

import org.json.JSONException;
import org.json.JSONObject;

class FbUserCheckTask implements Runnable {

    final Login01Activity activity;
    final FacebookUser facebookUser;

    FbUserCheckTask(Login01Activity activity, FacebookUser fbUser) {
        this.activity = activity;
        this.facebookUser = fbUser;
    }

    @Override
    public void run() {
        HttpRequest request;
        String responseBody;
        int responseCode;
        request = new HttpRequest(AppUtils.getBaseUrl(activity.context));
        request.addIntParam("m", 6051);
        request.addParam("action", "fb_check_user_is_assigned");
        request.addParam("user_id", facebookUser.getId());
        request.addParam("fb_app_id", activity.getString(R.string.facebook_app_id));
        request.addParam("client_id", activity.getString(R.string.oauth_client_id));
        if (facebookUser.getEmail() != null) {
            request.addParam("email", facebookUser.getEmail());
        }
        responseCode = request.getResponseCode();
        responseBody = request.getResponseBody();
        // the response may carry tokens or a password, so only the status is logged
        AppUtils.logDebug("fbCheckUserData: " + responseCode);
        if (responseCode == 200) {
            try {
                final JSONObject response = new JSONObject(responseBody);
                activity.runOnUiThread(new FbCheckUserDataRunnable(this, response));
                return;
            } catch (JSONException e) {
                AppUtils.logException(e);
            }
        }
        // Reached on a non-200 status or an unparsable body; the early return above keeps a parsed
        // answer from also triggering this.
        activity.showWebView();
    }

}
