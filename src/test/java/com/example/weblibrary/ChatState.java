package com.example.weblibrary;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.FileProvider;

import app.config.AppConfig;
import app.core.ActivityStack;
import app.core.DownloadManager;
import app.message.ScriptDispatcher;
import app.service.SocketClient;

import com.example.weblibrary.Bean.TitleTheme;
import com.example.weblibrary.CallBack.InitCallback;
import com.example.weblibrary.Manager.ChatConfigManager;
import com.example.weblibrary.Manager.VP53Manager;

import example.PageShadow;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Puts the library's process-wide state back as a new process has it, between tests.
 */
public class ChatState {

    public static void reset() {
        if (SocketClient.instance != null) {
            SocketClient.instance.close();
        }
        SocketClient.instance = null;
        VP53Manager.instance = null;
        ChatConfigManager.instance = null;
        DownloadManager.instance = null;
        ScriptDispatcher.listener = null;
        ActivityStack.activities.clear();
        AppConfig.webView = null;
        AppConfig.mContext = null;
        AppConfig.visitorId = "";
        AppConfig.pushType = "";
        AppConfig.token = "";
        AppConfig.isLogin = false;
        AppConfig.connected = false;
        AppConfig.titleTheme = TitleTheme.black;
        AppConfig.backgroundColor = Color.WHITE;
        PageShadow.scripts.clear();
        // FileProvider keeps its roots for the process; each test has new folders.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** initSDK as a host calls it, for tests of the screens behind it. */
    public static void initSdk(Context context) {
        VP53Manager.getInstance().initSDK("app-1", "shop1", true, context, new InitCallback() {
            public void onInitSuccess() { }
            public void onInitError(String message) { }
        });
    }

    /** The scripts that reached the page and start with the given text. */
    public static boolean pageGot(String start) {
        return PageShadow.scripts.stream().anyMatch(s -> s.startsWith(start));
    }

    public static String lastScript(String start) {
        String found = null;
        for (String script : PageShadow.scripts) {
            if (script.startsWith(start)) {
                found = script;
            }
        }
        return found;
    }
}
