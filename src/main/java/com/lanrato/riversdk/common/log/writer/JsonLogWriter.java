package com.lanrato.riversdk.common.log.writer;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prints a JSON message indented by 4 spaces after the head prefix; text that is not JSON prints
 * as is.
 */
public class JsonLogWriter {

    private static final int JSON_INDENT = 4;

    public static void print(String tag, String message, String headPrefix) {
        String json = message == null ? "" : message.trim();
        try {
            if (json.startsWith("{")) {
                json = new JSONObject(json).toString(JSON_INDENT);
            } else if (json.startsWith("[")) {
                json = new JSONArray(json).toString(JSON_INDENT);
            }
        } catch (JSONException e) {
            json = message;
        }
        Log.d(tag, headPrefix + "\n" + json);
    }
}
