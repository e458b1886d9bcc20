/*
 * Collects chat-page styling through chainable setters and pushes it to the page. Color and radius
 * setters convert their arguments into the strings that ChatConfig stores. The title setters write
 * AppConfig fields, which KFWebViewActivity reads when it builds its toolbar. Changes reach the
 * page only when apply() is called, which serializes the whole ChatConfig again.
 */
package com.example.weblibrary.Manager;

import app.config.AppConfig;
import app.message.ScriptDispatcher;

import com.example.weblibrary.Bean.ChatConfig;
import com.example.weblibrary.Bean.TitleTheme;
import com.google.gson.Gson;

public class ChatConfigManager {

    public static volatile ChatConfigManager instance;
    public ChatConfig chatConfig;

    public ChatConfigManager() {
        chatConfig = new ChatConfig();
    }

    /**
     * Created lazily once through double-checked locking on the volatile field. The lock object is
     * the VP53Manager class.
     */
    public static ChatConfigManager getInstance() {
        if (instance == null) {
            synchronized (VP53Manager.class) {
                if (instance == null) {
                    instance = new ChatConfigManager();
                }
            }
        }
        return instance;
    }

    public void apply() {
        // Gson leaves null fields out by default, so settings that were never set are absent from
        // the JSON rather than sent as null.
        String config = new Gson().toJson(chatConfig);
        ScriptDispatcher.getInstance().sendChatConfig(config);
    }

    //--------------------

    public ChatConfigManager setLeftChatBubbleBackgroundColor(int color) {

        // Formats the ARGB int as eight hex digits and drops the first two (alpha): 0xFF3366CC
        // gives "ff3366cc", then "#3366CC". A 32-bit int always yields eight digits, negatives
        // included, so the substring always has room.
        String hexStr = String.format("%08x", color);
        String six = "#" + hexStr.toUpperCase().substring(2);

        chatConfig.setLeftChatBubbleBackgroundColor(six);

        return this;
    }

    public ChatConfigManager setLeftChatBubbleRadius(double radius) {

        // The double is appended as Java prints it, so 1.5 becomes "1.5rem" and 2 becomes
        // "2.0rem".
        chatConfig.setLeftChatBubbleRadius(radius + "rem");

        return this;
    }

    public ChatConfigManager setLeftChatTextColor(int color) {

        String hexStr = String.format("%08x", color);
        String six = "#" + hexStr.toUpperCase().substring(2);

        chatConfig.setLeftChatTextColor(six);

        return this;
    }

    //--------------------

    public ChatConfigManager setRightChatBubbleBackgroundColor(int color) {

        String hexStr = String.format("%08x", color);
        String six = "#" + hexStr.toUpperCase().substring(2);

        chatConfig.setRightChatBubbleBackgroundColor(six);

        return this;
    }

    public ChatConfigManager setRightChatBubbleRadius(double radius) {

        chatConfig.setRightChatBubbleRadius(radius + "rem");

        return this;
    }

    public ChatConfigManager setRightChatTextColor(int color) {
        String hexStr = String.format("%08x", color);
        String six = "#" + hexStr.toUpperCase().substring(2);

        chatConfig.setRightChatTextColor(six);

        return this;
    }

    //--------------------

    public ChatConfigManager setSystemTipsBackgroundColor(int color) {
        String hexStr = String.format("%08x", color);
        String six = "#" + hexStr.toUpperCase().substring(2);

        chatConfig.setSystemTipsBackgroundColor(six);

        return this;
    }

    public ChatConfigManager setSystemTipsTextColor(int color) {
        String hexStr = String.format("%08x", color);
        String six = "#" + hexStr.toUpperCase().substring(2);

        chatConfig.setSystemTipsTextColor(six);

        return this;
    }

    public ChatConfigManager setTitleBackgroundColor(int backgroundColor) {
        // Not part of ChatConfig, so apply() does not send it. KFWebViewActivity reads it for the
        // toolbar color.
        AppConfig.backgroundColor = backgroundColor;
        return this;
    }

    public ChatConfigManager setTitleTheme(TitleTheme titleTheme) {
        // A null theme leaves the current AppConfig.titleTheme in place.
        if (titleTheme != null) {
            AppConfig.titleTheme = titleTheme;
        }
        return this;
    }

}
