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

public class p_2 {
    public interface f_2 {
        /** onCompleted */
        void a(s_2 response);
    }

    public interface g_2 {
        /** onCompleted */
        void a(JSONObject object, s_2 response);
    }

    private final a_2 token;
    private final f_2 callback;
    private final g_2 meCallback;
    private Bundle parameters = new Bundle();

    private p_2(a_2 token, f_2 callback, g_2 meCallback) {
        this.token = token;
        this.callback = callback;
        this.meCallback = meCallback;
    }

    /** newDeleteObjectRequest */
    public static p_2 J(a_2 token, String graphPath, f_2 callback) {
        return new p_2(token, callback, null);
    }

    /** newMeRequest */
    public static p_2 L(a_2 token, g_2 callback) {
        return new p_2(token, null, callback);
    }

    /** setParameters */
    public void b0(Bundle parameters) {
        this.parameters = parameters;
    }

    /** executeAsync */
    public void i() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.a(new s_2(token == null ? new l_2("not signed in") : null));
                } else if (token == null) {
                    meCallback.a(null, new s_2(new l_2("not signed in")));
                } else {
                    meCallback.a(profileFields(), new s_2(null));
                }
            }
        });
    }

    private JSONObject profileFields() {
        JSONObject fields = new JSONObject();
        try {
            for (String name : parameters.getString("fields", "id").split(",")) {
                if (token.profile.has(name)) {
                    fields.put(name, token.profile.get(name));
                }
            }
        } catch (JSONException e) {
            throw new i_2(e.getMessage());
        }
        return fields;
    }
}
