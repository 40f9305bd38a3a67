/* Stand-in for Facebook's LoginResult. */
package o2;

import com.facebook.a_2;

public class p_2 {
    public final a_2 accessToken;

    p_2(a_2 accessToken) {
        this.accessToken = accessToken;
    }
}
