/* Stand-in for Facebook's CallbackManager: hands activity results on to the login manager. */
package com.facebook;

import android.content.Intent;

public class e_2 {
    /** onActivityResult */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return o2.n_2.e().a(this, requestCode, resultCode);
    }

    /** Factory */
    public static class a_2 {
        /** create */
        public static e_2 a() {
            return new e_2();
        }
    }
}
