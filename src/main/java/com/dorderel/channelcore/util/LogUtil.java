/*
 * Writes info and error lines to the Android log under the "Unity" tag.
 */
package com.dorderel.channelcore.util;

import android.util.Log;

public class LogUtil {

    public static void out(String message) {
        Log.i("Unity", message);
    }

    public static void err(String message) {
        Log.e("Unity", message);
    }
}
