/*
 * Stand-in for Facebook's LoginManager. The login starts a sign-in activity for a result (there
 * is none here); the result, through the callback manager, is a success with the signed-in user's
 * token, else a cancel. Nobody is signed in unless a test sets signedInUser (a profile).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static JSONObject signedInUser;
    private static final LoginManager instance = new LoginManager();

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent signIn = new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        try {
            activity.startActivityForResult(signIn, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            callback.onCancel();
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public boolean onActivityResult(CallbackManager manager, int requestCode, int resultCode) {
        if (manager != callbackManager || requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (signedInUser == null) {
            callback.onError(new FacebookException("no user signed in"));
        } else {
            AccessToken token = new AccessToken(signedInUser);
            // Held only in a static field and lost with the process, unlike the SDK, which stores
            // the token.
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
