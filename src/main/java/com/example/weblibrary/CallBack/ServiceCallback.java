/*
 * Reports only whether quitting succeeded or failed, with no further detail.
 */
package com.example.weblibrary.CallBack;

public interface ServiceCallback {

    void onQuitSuccess();

    void onQuitFailed();
}
