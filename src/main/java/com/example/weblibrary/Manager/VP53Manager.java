/*
 * Entry point of the chat SDK, kept as a lazily created singleton. initSDK creates or reuses a
 * ChatSessionManager in businessTask. Every other business method forwards to it and throws
 * IllegalArgumentException if initSDK has not run first. Callbacks passed to initSDK,
 * loginService, quitService and registerMessageCallback are kept in fields, each replacing the
 * previous one, and exposed through the getters.
 */
package com.example.weblibrary.Manager;

import app.config.AppConfig;
import app.chat.session.ChatSessionManager;

import android.content.Context;

import com.example.weblibrary.Bean.WebProphetMessage;
import com.example.weblibrary.CallBack.InitCallback;
import com.example.weblibrary.CallBack.LoginCallback;
import com.example.weblibrary.CallBack.MessageCallback;
import com.example.weblibrary.CallBack.ServiceCallback;

import java.util.List;

public class VP53Manager {

    public static volatile VP53Manager instance;

    public ChatSessionManager businessTask;
    public InitCallback initCallback;
    public LoginCallback loginCallback;
    public ServiceCallback serviceCallback;
    public MessageCallback messageCallback;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to threads
     * that skip the lock.
     */
    public static VP53Manager getInstance() {
        if (instance == null) {
            synchronized (VP53Manager.class) {
                if (instance == null) {
                    instance = new VP53Manager();
                }
            }
        }
        return instance;
    }

    //----------- show ------------

    public ChatConfigManager getChatConfigManager() {
        return ChatConfigManager.getInstance();
    }

    //----------- callback ------------

    public InitCallback getInitCallback() {
        return initCallback;
    }

    public LoginCallback getLoginCallback() {
        return loginCallback;
    }

    public ServiceCallback getServiceCallback() {
        return serviceCallback;
    }

    public MessageCallback getMessageCallback() {
        return messageCallback;
    }

    //------------ business task ------------

    public void initSDK(String appId, String loginArg, boolean logEnabled, Context context, InitCallback initCallback) {
        // Only context is checked, so a null appId or loginArg goes straight to initialize.
        if (context == null) {
            throw new IllegalArgumentException("context is null !");
        }

        this.initCallback = initCallback;

        // A repeated call keeps the same session manager and runs initialize on it again with the
        // new arguments.
        if (businessTask == null) {
            businessTask = new ChatSessionManager();
        }
        businessTask.initialize(appId, loginArg, logEnabled, context);
    }

    public void loginService(String visitorId, LoginCallback loginCallback) {
        if (businessTask == null) {
            throw new IllegalArgumentException("businessTask is null !");
        }
        this.loginCallback = loginCallback;
        // The login flag is set before the request is made, so it is already true while login is
        // still in progress.
        AppConfig.isLogin = true;

        businessTask.requestLogin(visitorId);
    }

    public void quitService(ServiceCallback serviceCallback) {
        if (businessTask == null) {
            throw new IllegalArgumentException("businessTask is null !");
        }
        this.serviceCallback = serviceCallback;

        businessTask.logout();
    }

    public void startChatActivity(String arg, String type, String title, Context context, List<WebProphetMessage> list) {
        if (businessTask == null) {
            throw new IllegalArgumentException("businessTask is null !");
        }
        businessTask.startChatActivity(arg, type, title, context, list);
    }

    public void registerPush(String pushType, String token) {
        if (businessTask == null) {
            throw new IllegalArgumentException("businessTask is null !");
        }
        businessTask.registerPush(pushType, token);
    }

    /**
     * interval is passed unchanged to sendTalkInfo. The callback is stored before that call, so it
     * is in place before the call runs.
     */
    public void registerMessageCallback(String interval, MessageCallback messageCallback) {
        if (businessTask == null) {
            throw new IllegalArgumentException("businessTask is null !");
        }
        this.messageCallback = messageCallback;

        businessTask.sendTalkInfo(interval);
    }

}
