/* Stand-in for Facebook's LoginResult. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    /**
     * Facebook's class offers getAccessToken() instead of this field.
     */
    public final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
