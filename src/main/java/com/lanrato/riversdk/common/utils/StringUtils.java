/*
 * Null-tolerant string tests, plus a way to turn any object into text for logs. Each of the seven
 * alias methods, such as toJson or stringify, returns exactly what objectToString gives, so none
 * of them adds JSON formatting of its own.
 */
package com.lanrato.riversdk.common.utils;

import android.os.Bundle;

import java.util.Arrays;

/**
 * String checks and null-safe object-to-text conversion for log output.
 */
public class StringUtils {

    /**
     * Marks a class as the SDK's own. Such a class is printed as JSON only when it still inherits
     * Object's toString.
     */
    private static final String SDK_PACKAGE = "com.lanrato.riversdk.";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Unlike isEmpty, whitespace-only text counts here: "  " is blank but not empty.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Never throws: null gives "null", a Bundle lists its entries, arrays are expanded, an SDK
     * model without its own toString is printed as JSON by Gson, anything else through toString.
     */
    public static String objectToString(Object o) {
        if (o == null) {
            return "null";
        }
        try {
            // Entries come in keySet order and each value is converted recursively. Every entry
            // ends with ", ", so a bundle holding a=1 prints as Bundle{a=1, }.
            if (o instanceof Bundle) {
                Bundle bundle = (Bundle) o;
                StringBuilder builder = new StringBuilder("Bundle{");
                for (String key : bundle.keySet()) {
                    builder.append(key).append('=').append(objectToString(bundle.get(key))).append(", ");
                }
                return builder.append('}').toString();
            }
            // Only reference arrays match this test; a primitive array such as int[] falls through
            // to its own toString.
            if (o instanceof Object[]) {
                return Arrays.deepToString((Object[]) o);
            }
            // getMethod returns the most specific public toString. A declaring class of Object
            // therefore means nothing in the hierarchy overrides it.
            if (o.getClass().getName().startsWith(SDK_PACKAGE)
                    && o.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
                return JsonUtils.getGson().toJson(o);
            }
            return o.toString();
        } catch (Throwable e) {
            return o.getClass().getName();
        }
    }

    public static String stringify(Object o) {
        return objectToString(o);
    }

    public static String valueOf(Object o) {
        return objectToString(o);
    }

    public static String toJson(Object o) {
        return objectToString(o);
    }

    public static String toLogString(Object o) {
        return objectToString(o);
    }

    public static String toJsonString(Object o) {
        return objectToString(o);
    }

    public static String toStr(Object o) {
        return objectToString(o);
    }

    public static String toDisplayString(Object o) {
        return objectToString(o);
    }
}
