package com.lanrato.riversdk.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The SDK's language codes: 1 zh-CN, 2 en-US, 3 zh-TW, 4 vi-VN, 5 th-TH, 6 ko-KR, 7 ja-JP,
 * 8 fr-FR, 9 de-DE, 10 pt-PT, 11 es-ES, 12 ru-RU, 13 tr-TR, 14 it-IT; any other code means the
 * device language.
 */
public class LocaleConfigUtil {
    private static final Locale[] LOCALES = {
            Locale.SIMPLIFIED_CHINESE, Locale.US, Locale.TRADITIONAL_CHINESE, new Locale("vi", "VN"),
            new Locale("th", "TH"), Locale.KOREA, Locale.JAPAN, Locale.FRANCE, Locale.GERMANY,
            new Locale("pt", "PT"), new Locale("es", "ES"), new Locale("ru", "RU"), new Locale("tr", "TR"),
            Locale.ITALY
    };

    public static Locale getLocale(int languageCode) {
        if (languageCode >= 1 && languageCode <= LOCALES.length) {
            return LOCALES[languageCode - 1];
        }
        return Locale.getDefault();
    }

    public static Configuration getLocaleConfiguration(Context context, int iso) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.locale = getLocale(iso);
        return configuration;
    }

    /**
     * Makes the app's resources speak the given locale.
     */
    public static void applyLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
