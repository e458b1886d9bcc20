/*
 * Reports whether SDK initialization succeeded, with an error text on failure.
 */
package com.example.weblibrary.CallBack;

public interface InitCallback {

    void onInitSuccess();

    void onInitError(String message);
}
