/* Stand-in for Facebook's GraphResponse. */
package com.facebook;

public class s_2 {
    private final l_2 error;

    s_2(l_2 error) {
        this.error = error;
    }

    /** getError */
    public l_2 g() {
        return error;
    }
}
