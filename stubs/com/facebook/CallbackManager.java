/* Stand-in for Facebook's CallbackManager: hands activity results on to the login manager. */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The data intent is ignored, unlike the SDK, which reads the result from it.
        return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
