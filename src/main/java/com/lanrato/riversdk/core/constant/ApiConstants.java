package com.lanrato.riversdk.core.constant;

/**
 * Base URLs of the SDK's servers, each ending with '/'; the edition sets them once its domain
 * settings are loaded.
 */
public class ApiConstants {
    public static String BASE_URL;
    public static String SDK_BASE_URL;
    public static String EVENTS_API;
}
