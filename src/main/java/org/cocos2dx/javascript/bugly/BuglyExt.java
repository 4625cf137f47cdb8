/*
 * Forwards errors and user data from the game side to Bugly. Entry points that take a JSON string
 * parse it and pull named fields with optString, so a missing field becomes an empty string. They
 * then call overloads that report through CrashReport with a fixed exception type of 5. An
 * optional extension JSON string is flattened into a string map by jsonToMap. When parsing fails,
 * postSingleException and putUserData report that failure through postException(Exception), while
 * postException(String) only prints it.
 */
package org.cocos2dx.javascript.bugly;

import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuglyExt {

    /**
     * Turns an array into index keys, so ["x","y"] gives 0->x and 1->y, and an object into its
     * top-level keys with each value's text trimmed, so {"a":{"b":1}} gives a->{"b":1}. Text
     * starting with neither bracket gives an empty map, and a parse error gives null. Input must
     * not be null, because trim runs before any check.
     */
    static Map<String, String> jsonToMap(String json) {
        // 去空格
        json = json.trim();
        Map<String, String> map = new HashMap<String, String>();
        try {
            if (json.length() > 0 && json.charAt(0) == '[') {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Array elements are not trimmed, unlike object values.
                    map.put("" + i, jsonArray.getString(i));
                }
            } else if (json.length() > 0 && json.charAt(0) == '{') {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = jsonObject.get(key).toString().trim();
                    map.put(key, value);
                }
            } else {
                Log.e("异常", ("json2Map: 字符串格式错误"));
            }
        } catch (JSONException t) {
            Log.e("异常", ("json2Map: "), t);
            map = null;
        }
        return map;
    }

    public static void postException(Exception exception) {
        CrashReport.postCatchedException(exception);
    }

    /**
     * Expects an object with location, message and track fields.
     */
    public static void postException(String json) {
        Log.d("[U8SDK]", " Native Upload json:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String location = jsonObject.optString("location");
            String message = jsonObject.optString("message");
            String track = jsonObject.optString("track");
            postException(location, message, track);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void postException(
            String location, String message, String track) {
        // 自定义错误上报(非Crash上报)
        int exceptionType = 5;
        CrashReport.postException(
                exceptionType,    // 错误类型
                location,         // 错误所在位置
                message,    		    // 错误message
                track,     			// 错误的具体堆栈
                null);
    }


    /**
     * The mapJson field may be a nested object or a string holding JSON, since optString returns
     * its text either way. When the field is missing, optString returns "" instead of null, so the
     * null check downstream passes and jsonToMap logs a format error and returns an empty map.
     */
    public static void postSingleException(String json) {
        Log.d("[U8SDK]", " Native Upload json:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String title = jsonObject.optString("title");
            String mapJson = jsonObject.optString("mapJson");
            postException(title, mapJson);
        } catch (JSONException e) {
            postException(e);
            e.printStackTrace();
        }
    }

    /**
     * Uses the one title as location, message and stack. extMap stays null when mapJson is null
     * and becomes null when mapJson fails to parse.
     */
    public static void postException(
         String title,String mapJson) {
        // 自定义错误上报(非Crash上报)
        Map<String, String> extMap = null;
        if (mapJson != null)
        {
            extMap = jsonToMap(mapJson);
        }
        int exceptionType = 5;
        CrashReport.postException(
                exceptionType,    // 错误类型
                title,         // 错误所在位置
                title,    		    // 错误message
                title,     			// 错误的具体堆栈
                extMap);
    }

    /**
     * Same as the three-field overload, but also attaches extJson as extra key/value data when it
     * is given.
     */
    public static void postException(
            String location, String message, String track, String extJson) {
        // 自定义错误上报(非Crash上报)
        Map<String, String> extMap = null;
        if (extJson != null)
        {
            extMap = jsonToMap(extJson);
        }
        int exceptionType = 5;
        CrashReport.postException(
                exceptionType,    // 错误类型
                location,         // 错误所在位置
                message,    		    // 错误message
                track,     			// 错误的具体堆栈
                extMap);
    }

    public static void putUserData(String json) {
        Log.d("[U8SDK]", " Native Upload json:" + json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String key = jsonObject.optString("key");
            String value = jsonObject.optString("value");
            putUserData(key, value);
        } catch (JSONException e) {
            postException(e);
            e.printStackTrace();
        }
    }


    /**
     * Uses the activity from AppActivity.getInstance as the context for attaching the key and
     * value to reports.
     */
    public static void putUserData(String key, String value) {
        CrashReport.putUserData(AppActivity.getInstance(),key,value);
    }

}
