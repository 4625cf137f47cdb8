/*
 * Lists the SDK's supported languages, each pairing a language tag with a country or region code.
 * Several regions share one tag, and lookup goes by the country code alone.
 */
package com.lanrato.riversdk.global.model;

public enum SDKLanguage {
    /**
     * 简体中文
     */
    SIMPLIFIED_CHINESE("zh-CN", "CN"),

    /**
     * 英文：英语（美国）
     */
    ENGLISH("en-US", "US"),

    /**
     * 繁体中文
     */
    TRADITIONAL_CHINESE("zh-TW", "TW"),

    /**
     * 中文（中国香港）
     */
    HK("zh-TW", "HK"),

    /**
     * 中文（中国澳门）
     */
    MO("zh-TW", "MO"),

    /**
     * 越南语：越南语（越南）
     */
    VIETNAMESE("vi-VN", "VN"),

    /**
     * 泰语：泰文
     */
    THAI("th-TH", "TH"),

    /**
     * 韩语：韩文
     */
    KOREAN("ko-KR", "KR"),

    /**
     * 日语：日本文
     */
    JAPANESE("ja-JP", "JP"),

    /**
     * 法语：法语（法国）
     */
    FRENCH("fr-FR", "FR"),

    /**
     * 德语：德语（德国）
     */
    GERMAN("de-DE", "DE"),

    /**
     * 葡萄牙语：葡萄牙语 （葡萄牙）
     */
    PORTUGUESE("pt-PT", "PT"),

    /**
     * 西班牙语：西班牙语（西班牙）
     */
    SPANISH("es-ES", "ES"),

    /**
     * 俄语：俄语（俄罗斯）
     */
    RUSSIAN("ru-RU", "RU"),

    /**
     * 土耳其语：土耳其语（土耳其）
     */
    TURKISH("tr-TR", "TR"),
    /**
     * 意大利语
     */
    ITALY("it-IT", "IT");

    /**
     * A language tag such as "zh-TW", which the HK and MO constants reuse.
     */
    private String language;
    /**
     * A region code. Every listed constant sets it, so getCountry is non-null for each of them.
     */
    private String country;

    SDKLanguage(String language) {
        this.language = language;
    }

    SDKLanguage(String language, String country) {
        this.language = language;
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Only countryCode decides the match, compared case-insensitively; the language argument is
     * not read. For example ("en-US", "hk") returns HK, a code not in the list returns null, and a
     * null code also returns null because equalsIgnoreCase(null) is false.
     */
    public static SDKLanguage fromLanguage(String language, String countryCode) {
        for (SDKLanguage sdkLanguage : values()) {
            if (sdkLanguage.getCountry().equalsIgnoreCase(countryCode)) {
                return sdkLanguage;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        // Joins the tag and the code, so HK gives "zh-TW-HK" and ENGLISH gives "en-US-US".
        return language + "-" + country;
    }
}
