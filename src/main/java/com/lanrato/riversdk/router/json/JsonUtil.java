/*
 * Serializes any object to JSON with the shared Gson instance, and turns null into an empty
 * string.
 */
package com.lanrato.riversdk.router.json;

import com.lanrato.riversdk.common.utils.JsonUtils;

public class JsonUtil {
    public static final String toJson(Object object) {
        if (object == null) {
            return "";
        }

        return JsonUtils.getGson().toJson(object);
    }
}
