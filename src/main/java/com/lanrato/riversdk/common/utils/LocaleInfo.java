package com.lanrato.riversdk.common.utils;

import java.util.Locale;

/**
 * The device's default locale, e.g. language "zh" and country "TW".
 */
public class LocaleInfo {

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getCountryCode() {
        return getCountry();
    }
}
