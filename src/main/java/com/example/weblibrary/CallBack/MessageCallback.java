/*
 * Receives incoming message data, and an id when unread messages are cleared.
 */
package com.example.weblibrary.CallBack;

public interface MessageCallback {

    void onNewMessage(String data);

    void onUnreadMessageClear(String id);
}
