package app.core;

import android.util.Log;

import app.config.AppConfig;

public class Logger {
    public static String TAG = "chromium_library";

    public static void logError(String message) {
        // While AppConfig.logEnabled is false every message is dropped.
        if (AppConfig.logEnabled) {
            Log.e(TAG, message);
        }
    }

    public static void logInfo(String message) {
        if (AppConfig.logEnabled) {
            Log.i(TAG, message);
        }
    }
}
