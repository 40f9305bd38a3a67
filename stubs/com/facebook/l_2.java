/* Stand-in for Facebook's FacebookRequestError. */
package com.facebook;

public class l_2 {
    private final String message;

    l_2(String message) {
        this.message = message;
    }

    /** getErrorMessage */
    public String g() {
        return message;
    }
}
