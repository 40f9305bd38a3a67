/* Stand-in for Facebook's FacebookCallback. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onCancel();

    void onError(FacebookException error);

    void onSuccess(RESULT result);
}
