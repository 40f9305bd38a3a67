/*
 * Stand-in for Facebook login's AccessToken (sign-in service not available here): the current
 * token of the signed-in user, holding that user's profile.
 */
package com.facebook;

import org.json.JSONObject;

public class a_2 {
    private static a_2 current;
    final JSONObject profile;

    public a_2(JSONObject profile) {
        this.profile = profile;
    }

    /** getCurrentAccessToken */
    public static a_2 j() {
        return current;
    }

    /** setCurrentAccessToken */
    public static void x(a_2 token) {
        current = token;
    }

    /** isExpired */
    public boolean w() {
        return false;
    }
}
