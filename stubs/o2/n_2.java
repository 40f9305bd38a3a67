/*
 * Stand-in for Facebook's LoginManager. The login starts a sign-in activity for a result (there
 * is none here); the result, through the callback manager, is a success with the signed-in user's
 * token, else a cancel. Nobody is signed in unless a test sets signedInUser (a profile).
 */
package o2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.facebook.a_2;
import com.facebook.e_2;
import com.facebook.g_2;
import com.facebook.i_2;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class n_2 {
    public static final int REQUEST_CODE = 64206;
    public static JSONObject signedInUser;
    private static final n_2 instance = new n_2();

    private e_2 callbackManager;
    private g_2 callback;

    /** getInstance */
    public static n_2 e() {
        return instance;
    }

    /** logIn */
    public void j(Activity activity, Collection<String> permissions) {
        Intent signIn = new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        try {
            activity.startActivityForResult(signIn, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            callback.a();
        }
    }

    /** registerCallback */
    public void n(e_2 callbackManager, g_2 callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public boolean a(e_2 manager, int requestCode, int resultCode) {
        if (manager != callbackManager || requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.a();
        } else if (signedInUser == null) {
            callback.c(new i_2("no user signed in"));
        } else {
            a_2 token = new a_2(signedInUser);
            a_2.x(token);
            callback.b(new p_2(token));
        }
        return true;
    }
}
