package app.core;

import android.util.Log;

import app.config.AppConfig;

public class Logger {
    public static String TAG = "chromium_library";

    public static void logError(String message) {
        // Logging is switched by AppConfig.autoConnect; while it is false every message is
        // dropped.
        if (AppConfig.autoConnect) {
            Log.e(TAG, message);
        }
    }

    public static void logInfo(String message) {
        if (AppConfig.autoConnect) {
            Log.i(TAG, message);
        }
    }
}
