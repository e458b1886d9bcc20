/*
 * Reports a login's outcome: a visitor id, or an error message.
 */
package com.example.weblibrary.CallBack;

public interface LoginCallback {

    void onLoginSuccess(String visitorId);

    void onLoginError(String message);
}
