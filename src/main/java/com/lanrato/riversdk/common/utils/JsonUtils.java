/*
 * One Gson instance with default settings, shared through getGson.
 */
package com.lanrato.riversdk.common.utils;

import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
