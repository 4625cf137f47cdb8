package com.lanrato.riversdk.core.config;

/**
 * The game's SDK settings, read by GameConfigManager.loadConfig: each public String field is one
 * key, and a field named RiverSDK_X holds the key "RiverSDK.X". Fill in the values issued for the game.
 */
public class SDKConfig {
    public String PRODUCTID = "YOUR_PRODUCT_ID";
    public String GAMECODE = "YOUR_GAME_CODE";
    public String SECRETKEY = "YOUR_SECRET_KEY";
    public String PASSPORTKEY = "YOUR_PASSPORT_KEY";
    public String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    public String GOOGLE_PRE_REGISTER_ID = "YOUR_GOOGLE_PRE_REGISTER_ID";
    public String ONESTORE_APPID = "YOUR_ONESTORE_APPID";
    public String ONESTORE_API_KEY = "YOUR_ONESTORE_API_KEY";
    /** An ISO language code the SDK starts in; empty follows the device. */
    public String LANGUAGE = "";
    /** "1" normal account login, else guest/platform login; empty keeps the stored mode. */
    public String USER_MODE = "";
    /** "2" Google Play purchases, else the SDK's own purchase flow. */
    public String PURCHASE_MODE = "1";
    public String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    public String RiverSDK_TLD = "example";
    public String RiverSDK_SLD = "examplestudio";
    public String RiverSDK_PublishPlatform = "googlePlay";
    public String RiverSDK_Store = "googlePlay";
    public String RiverSDK_DeepLink = "";
    public String RiverSDK_CloseUpdate = "false";
    public String RiverSDK_HideErrorDialog = "false";
    public String RiverSDK_ShowFloatView = "true";
    public String RiverSDK_HideSDKLogo = "false";
    public String RiverSDK_OpenLoginCache = "true";
    public String RiverSDK_WelcomeDialogAlpha = "";
}
