/*
 * Reflection helpers: opening a Method up for invoke, and building an object from a class name.
 * Construction failures are logged and give null.
 */
package com.lanrato.riversdk.common.utils;

import com.lanrato.riversdk.common.log.LogHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtils {

    private static final String TAG = "ReflectionUtils";

    public static void makeAccessible(Method method) {
        // Access is forced only when the method or its declaring class is not public and access is
        // not already granted.
        if ((!Modifier.isPublic(method.getModifiers()) || !Modifier.isPublic(method.getDeclaringClass().getModifiers()))
                && !method.isAccessible()) {
            method.setAccessible(true);
        }
    }

    /**
     * Builds className through its constructor taking exactly argsType; null when that fails.
     */
    public static Object newInstance(String className, Class<?>[] argsType, Object[] args) {
        try {
            // getConstructor finds public constructors only, whose parameter types match argsType
            // exactly.
            return Class.forName(className).getConstructor(argsType).newInstance(args);
        } catch (Exception e) {
            LogHelper.exception(TAG, e);
            return null;
        }
    }
}
