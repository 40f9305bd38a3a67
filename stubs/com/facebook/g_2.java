/* Stand-in for Facebook's FacebookCallback. */
package com.facebook;

public interface g_2 {
    /** onCancel */
    void a();

    /** onError */
    void c(i_2 error);

    /** onSuccess */
    void b(Object result);
}
