/*
 * Parses JSON into a new instance of the given class with Gson.
 */
package com.dorderel.channelcore.util;

import com.google.gson.Gson;

public class JsonUtil {

    public static <T> T jsonToSignBean(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }
}
