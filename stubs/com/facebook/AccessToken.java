/*
 * Stand-in for Facebook login's AccessToken (sign-in service not available here): the current
 * token of the signed-in user, holding that user's profile.
 */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken current;
    final JSONObject profile;

    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        // Always false, unlike the SDK, which compares the expiry time.
        return false;
    }
}
