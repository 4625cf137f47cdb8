/*
 * Static helpers that resolve and store the SDK's language, read the brand name and the
 * second-level domain from config, build the FAQ asset path, and register three error messages.
 * Language comes from one of three sources: a stored language code, the game config's LANGUAGE
 * value, or the device locale. applyStoredLanguage picks the source and passes the result to
 * configAppLanguage, which matches it through SDKLanguage and writes it to the UserSession
 * singleton. getFaqAssetPath and getCommonParams read that stored language, so they reflect the
 * last configAppLanguage call.
 */
package com.lanrato.riversdk.global.business;

import android.content.Context;
import android.text.TextUtils;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.AssetUtils;
import com.lanrato.riversdk.common.utils.LocaleInfo;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.constant.ErrorMessages;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.util.LocaleConfigUtil;
import com.lanrato.riversdk.global.config.GlobalErrorKeys;
import com.lanrato.riversdk.global.model.SDKLanguage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GlobalSdkUtils {
    public static final String LOG_TAG = "GlobalSDKUtils";

    /**
     * Fallback whenever SDKLanguage cannot match a language, and the FAQ directory used when the
     * session language has no asset.
     */
    public static String getDefaultLanguage(){
        return "en-US";
    }

    static {
        // Runs once, when the class is first initialized, so these error texts are in
        // ErrorMessages.MESSAGES only after some member of this class has been touched.
        initErrorMessages();
    }

    public static void configAppLanguage(String language, String countryCode) {
        LogHelper.i(LOG_TAG, "configAppLanguage language:" + language);
        // fromLanguage returns null for a pair it cannot match, and that case stores the default
        // rather than the raw input, so the session is never given an unmatched language from
        // here.
        SDKLanguage sdkLanguage = SDKLanguage.fromLanguage(language, countryCode);
        if (sdkLanguage != null) {
            UserSession.getInstance().setLanguage(sdkLanguage.getLanguage());
        } else {
            UserSession.getInstance().setLanguage(GlobalSdkUtils.getDefaultLanguage());
        }
    }

    public static String getCurrentLanguage(){
        // Uses the same matching as configAppLanguage but takes the device locale, and writes
        // nothing to the session.
        SDKLanguage sdkLanguage = SDKLanguage.fromLanguage(LocaleInfo.getLanguage(), LocaleInfo.getCountry());
        String language;
        if(sdkLanguage == null){
            language = GlobalSdkUtils.getDefaultLanguage();
        }else{
            language = sdkLanguage.getLanguage();
        }
        return language;
    }

    ///返回语言-国籍
    public static String getLanguageCountryKey(){
        // Joins the raw locale parts without any matching, e.g. language "en" and country "US"
        // give "en-US"; an empty country still keeps the dash.
        return LocaleInfo.getLanguage() + "-" + LocaleInfo.getCountry();
    }


    /**
     * Uses put, so each call replaces whatever text these keys held before.
     */
    private static void initErrorMessages() {
        ErrorMessages.MESSAGES.put(GlobalErrorKeys.PACKAGE_NAME_ERROR, "1、请确认使用我方提供的包名\n2、请联系运营检查app包名是否与后台匹配");
        ErrorMessages.MESSAGES.put(GlobalErrorKeys.SIGNATURE_ERROR, "签名验证错误，请确保公钥正确，具体联系Example服务端技术同事");
        ErrorMessages.MESSAGES.put(GlobalErrorKeys.GOOGLE_SERVICE_ERROR, "请检查手机是否装有谷歌框架");
    }

    public static boolean isVgmSld() {
        GameConfigManager gameConfigManager = GameConfigManager.getInstance();
        // A missing key yields the default, which is not "vgm", so this is false unless the SDK
        // config sets exactly that value; the comparison is case-sensitive.
        String sldInfo = gameConfigManager.getSdkConfig().getStringData("RiverSDK.SLD", "37games");
        if ("vgm".equals(sldInfo)) {
            return true;
        }
        return false;
    }

    public static String getFaqAssetPath(Context context) {
        GameConfigManager gameConfigManager = GameConfigManager.getInstance();
        String gameCode = gameConfigManager.getGameConfig().getStringData("GAMECODE");
        String userLanguage = UserSession.getInstance().getLanguage();
        // With game code G and session language L the first try is faq/G/L/index.html. If that
        // asset is absent, the path becomes faq/G/<default language>/index.html, which is returned
        // without checking that it exists.
        StringBuilder localPath = new StringBuilder("faq").append("/")
                .append(gameCode).append("/").append(userLanguage).append("/index.html");
        if (!AssetUtils.isAssetExists(context, localPath.toString())) {
            //根据语言区分存储目录，从asset文件夹中获取
            localPath = new StringBuilder("faq").append("/").append(gameCode).append("/")
                    .append(GlobalSdkUtils.getDefaultLanguage()).append("/index.html");
        }
        LogHelper.i(LOG_TAG, "assetPath=" + localPath.toString());
        return localPath.toString();
    }

    /**
     * Parameters added to the game config on resume: the SDK language of the session.
     */
    public static Map<String, String> getCommonParams() {
        // A fresh map is built on each call, so callers may change it; the value is whatever
        // configAppLanguage last stored.
        Map<String, String> params = new HashMap<>();
        params.put("SDK_LANGUAGE", UserSession.getInstance().getLanguage());
        return params;
    }

    public static String getSld() {
        GameConfigManager gameConfigManager = GameConfigManager.getInstance();
        String sldInfo = gameConfigManager.getSdkConfig().getStringData("RiverSDK.SLD", "37games");
        return sldInfo;
    }

    /**
     * 返回brand，brand全部小写
     */
    public static String getBrandName(Context context) {
        // A missing or empty brand resource falls back to a fixed name. Lowercasing keeps
        // ProviderResolver's route paths independent of how the resource is cased.
        String brandName = ResourceUtils.getString(context, "g1_sdk_brand");
        if (TextUtils.isEmpty(brandName)) {
            brandName = "37games";
        }
        brandName = brandName.toLowerCase();
        return brandName;
    }

    public static void applyStoredLanguage(Context context){
        // Zero means no language code has been stored yet, and selects the config or device-locale
        // path below.
        int sdkUserLanguage =  UserSession.getInstance().getLanguageCode();

        if (sdkUserLanguage != 0) {
            Locale locale =  LocaleConfigUtil.getLocale(sdkUserLanguage);
            // The locale is applied to the application context rather than the passed one;
            // configAppLanguage then stores the matched language string.
            LocaleConfigUtil.applyLocale(context.getApplicationContext(),locale);
            GlobalSdkUtils.configAppLanguage(locale.getLanguage(), locale.getCountry());
        }else{
            // Reached only with no stored code. If LANGUAGE is also empty, the device locale is
            // matched and stored as the language, but no locale is applied and no code is stored.
            String userLanguage = GameConfigManager.getInstance().getGameConfig().getStringData("LANGUAGE");
            if (StringUtils.isNotEmpty(userLanguage)) {
                // LANGUAGE must be integer text, because Integer.valueOf throws
                // NumberFormatException for any other non-empty value. The brand's LanguageAdapter
                // may remap the code before it is stored, so later calls take the first branch.
                int sdkLanguage =  Integer.valueOf(userLanguage);
                sdkLanguage = ProviderResolver.getLanguageAdapter(context).adaptLanguage(sdkLanguage);
                Locale locale =  LocaleConfigUtil.getLocale(sdkLanguage);
                UserSession.getInstance().setLanguageCode(sdkLanguage);
                LocaleConfigUtil.applyLocale(context.getApplicationContext(),locale);
                GlobalSdkUtils.configAppLanguage(locale.getLanguage(), locale.getCountry());
            } else {
                // 没有设置，跟随手机初始
                GlobalSdkUtils.configAppLanguage(LocaleInfo.getLanguage(), LocaleInfo.getCountry());
            }
        }
    }
}
