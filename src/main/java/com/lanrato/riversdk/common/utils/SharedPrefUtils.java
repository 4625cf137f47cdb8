/*
 * Thin wrappers over private-mode SharedPreferences; each call looks the named file up again.
 * Writes use apply, so the in-memory value changes at once while the disk write happens in the
 * background.
 */
package com.lanrato.riversdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes values in the named SharedPreferences file. The generic get() picks the typed
 * getter from the default value's type; a null default reads a String.
 */
public class SharedPrefUtils {

    private static SharedPreferences getSp(Context context, String spName) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String spName, String key, T defaultValue) {
        SharedPreferences sp = getSp(context, spName);
        Object value;
        // The runtime type of the default chooses the getter: get(ctx, sp, k, 0L) reads a long,
        // and get(ctx, sp, k, "") reads a string.
        if (defaultValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            value = sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = sp.getFloat(key, (Float) defaultValue);
        } else {
            // Any other default, null included, is cast to String; a stored value whose type
            // differs from the default's makes the typed getter throw ClassCastException.
            value = sp.getString(key, (String) defaultValue);
        }
        return (T) value;
    }

    public static void put(Context context, String spName, String key, Object value) {
        SharedPreferences.Editor editor = getSp(context, spName).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Other types are stored as their toString text; null is passed through, which
            // SharedPreferences treats as removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    /**
     * The typed shortcuts skip the type dispatch of get and put.
     */
    public static int getInt(Context context, String spName, String key, int defaultValue) {
        return getSp(context, spName).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String spName, String key, int value) {
        getSp(context, spName).edit().putInt(key, value).apply();
    }

    /**
     * Same as putInt.
     */
    public static void saveInt(Context context, String spName, String key, int value) {
        putInt(context, spName, key, value);
    }

    public static long getLong(Context context, String spName, String key, long defaultValue) {
        return getSp(context, spName).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String spName, String key, long value) {
        getSp(context, spName).edit().putLong(key, value).apply();
    }
}
