/*
 * Declares the chat calls that VP53Manager passes on: setup, login, talk info, logout, push
 * registration and opening the chat screen with the host's prophet messages.
 */
package app.chat.session;

import android.content.Context;

import com.example.weblibrary.Bean.WebProphetMessage;

import java.util.List;

/**
 * The chat business calls that VP53Manager hands on.
 */
public interface ChatSession {

    void initialize(String appId, String loginArg, boolean logEnabled, Context context);

    void requestLogin(String visitorId);

    void sendTalkInfo(String talkInfo);

    void logout();

    void registerPush(String pushType, String token);

    void startChatActivity(String arg, String type, String title, Context context, List<WebProphetMessage> webProphetMessages);
}
