/*
 * Stand-in for Facebook's GraphRequest: the "me" request answers the signed-in user's profile
 * (the requested fields), a delete request answers without error; answers come on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final Callback callback;
    private final GraphJSONObjectCallback meCallback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, Callback callback, GraphJSONObjectCallback meCallback) {
        this.token = token;
        this.callback = callback;
        this.meCallback = meCallback;
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken token, String graphPath, Callback callback) {
        // graphPath is ignored and nothing is deleted; the answer depends only on whether a token
        // was given.
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(new GraphResponse(token == null ? new FacebookRequestError("not signed in") : null));
                } else if (token == null) {
                    meCallback.onCompleted(null, new GraphResponse(new FacebookRequestError("not signed in")));
                } else {
                    meCallback.onCompleted(profileFields(), new GraphResponse(null));
                }
            }
        });
    }

    private JSONObject profileFields() {
        JSONObject fields = new JSONObject();
        try {
            // With no fields parameter only id comes back, unlike the Graph API, which also
            // returns name by default.
            for (String name : parameters.getString("fields", "id").split(",")) {
                if (token.profile.has(name)) {
                    fields.put(name, token.profile.get(name));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return fields;
    }
}
