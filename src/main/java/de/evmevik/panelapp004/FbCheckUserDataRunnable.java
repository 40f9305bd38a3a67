/*
 * Carries the server's JSON answer for a Facebook user check back to the UI thread, where it goes
 * to the login activity together with the user that was checked.
 */
package de.evmevik.panelapp004;

import org.json.JSONObject;

class FbCheckUserDataRunnable implements Runnable {

    final FbUserCheckTask task;
    final JSONObject response;

    FbCheckUserDataRunnable(FbUserCheckTask task, JSONObject response) {
        this.task = task;
        this.response = response;
    }

    @Override
    public void run() {
        task.activity.onFbUserDataChecked(response, task.facebookUser);
    }
}
