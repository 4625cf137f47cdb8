package com.lanrato.riversdk.global.config;

import android.text.TextUtils;

import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.model.GameConfigManager;

public class GlobalConfig extends ApiConstants {

    /**
     * Every URL getter below joins these pieces, so changing one of them changes all seven base
     * URLs at once.
     */
    public static final String HTTPS_PREFIX = "https://";
    public static final String DOT = ".";
    public static final String SLASH = "/";

    /**
     * Used when config lacks RiverSDK.TLD or RiverSDK.SLD, here and in ActivityInitTask.
     */
    public static final String DEFAULT_TLD = "example";
    public static final String DEFAULT_SLD = "examplestudio";

    // 三级域名
    public static final String VGM_PREFIX = "vgm";

    // 以下配置需要根据资源包来确定
    // 顶级、二级域名
    public static volatile String TLD;

    /**
     * Volatile, so a value written by the init task on one thread is seen by URL getters on other
     * threads. Both fields are null until the first load, and loadDomainConfig treats null the
     * same as empty.
     */
    public static volatile String SLD;

    // 三级域名
    public static final String HOST_GPASSPORT = "gpassport";
    public static final String HOST_GSUPPORT = "gsupport";
    public static final String HOST_GABRES = "gabres";
    public static final String HOST_GFBAPPS = "gfbapps";
    public static final String HOST_GSTORE = "gstore";
    public static final String HOST_GEVENTSAPI = "geventsapi";
    public static final String HOST_GCOLLECTDATA = "gcollectdata";


    /**
     * None of these relative endpoint paths begins with a slash, because each base URL already
     * ends with one.
     */
    public static final String PATH_INSTALL_INFO = "install_info";
    public static final String PATH_ADD_SERVER = "add_server";
    public static final String PATH_DIRECT_LOGIN = "direct_login";
    public static final String PATH_REGISTER = "register/sdk_register";
    public static final String PATH_LOGIN = "login/sdk_login";
    public static final String PATH_FACEBOOK_LOGIN = "facebook/sdk_login";
    public static final String PATH_GOOGLE_LOGIN = "google/sdk_login";
    public static final String PATH_MIGRATE_CODE = "migrate_code";
    public static final String PATH_TWITTER_LOGIN = "twitter/sdk_login";
    public static final String PATH_NAVER_LOGIN = "naver/sdk_login";
    public static final String PATH_LINE_LOGIN = "line/sdk_login";
    public static final String PATH_GOOGLE_BIND = "google/sdk_bind";
    public static final String PATH_FACEBOOK_BIND = "facebook/sdk_bind";
    public static final String PATH_TWITTER_BIND = "twitter/sdk_bind";
    public static final String PATH_LINE_BIND = "line/sdk_bind";
    public static final String PATH_NAVER_BIND = "naver/sdk_bind";
    public static final String PATH_GOOGLE_UNBIND = "google/sdk_unbind";
    public static final String PATH_FACEBOOK_UNBIND = "facebook/sdk_unbind";
    public static final String PATH_TWITTER_UNBIND = "twitter/sdk_unbind";
    public static final String PATH_LINE_UNBIND = "line/sdk_unbind";
    public static final String PATH_NAVER_UNBIND = "naver/sdk_unbind";
    public static final String PATH_IS_MOBILE_OPEN = "isMobileOpen2";
    public static final String PATH_GOOGLE_PLAY_SUBMIT = "google_play/submit";
    public static final String PATH_GOOGLE_PLAY_SUBMIT_ASYNC = "google_play/submitAsync";
    public static final String PATH_GOOGLE_PLAY_CALLBACK = "google_play/callback";
    public static final String PATH_GOOGLE_PLAY_CALLBACK_ASYNC = "google_play/callbackAsync";
    public static final String PATH_ONE_STORE_SUBMIT = "one_store/submit";
    public static final String PATH_ONE_STORE_CALLBACK = "one_store/callback_v5";
    public static final String PATH_DIR_LOGIN = "login/dirLogin";
    /**
     * Everything after # is a URL fragment, which is not sent in the HTTP request, so the server
     * is asked only for platform/support.html.
     */
    public static final String PATH_SUPPORT_MYLIST = "platform/support.html#/mylist";

    /**
     * 开机启动界面
     */
    public static final String PATH_STARTUP_LOGIN_CV = "startup_login_cv";

    public static final String PATH_GAME_VERIFY = "game_verify";


    //服务条款
    public static final String PATH_SERVICE_PRIVACY = "center/servicePrivicy/service";

    //隐私政策
    public static final String PATH_PRIVACY_POLICY = "center/servicePrivicy/privicy";


    public static final String PATH_PASSPORT_HOME = "platform/passport.html#/home";                  //登录HOME页

    public static final String PATH_FIND_PWD = "platform/passport.html#/findPwd";                  //找回密码URL

    public static final String PATH_STORE_SELECT = "platform/store.html#/select";                  //选择充值渠道
    public static final String PATH_STORE_PAY = "platform/store.html#/pay";                          //充值页面
    public static final String PATH_INSTALL_SERVICE = "platform/passport.html#/installService";      //服务条款


    //登录流程可能会使用到的htmlpath
    public static final String PATH_VN_HTML = "vn.html";

    //隐私政策
    public static final String PATH_PRIVACY = "privicy";

    //服务条款
    public static final String PATH_SERVICE = "service";


    /**
     * Unlike its neighbours, this path is not final, so other code may reassign it at runtime.
     */
    public static String WRITE_USER_INFO_PATH = "platform/passport.html#/registProfile";


    public static final String PATH_RIVER_SDK_EXECUTE = "river_sdk/execute";
    public static final String PATH_PS_GIF = "ps.gif";


    public static final String PATH_COLLECT_TOKEN = "game_message/collect_token";
    public static final String PATH_OPEN_TIMES = "game_message/open_times";

    public static final String PATH_WEBVIEW_OP_PULL = "webview_op/pull";


    public static String getPassportUrl() {
        loadDomainConfig();
        return HTTPS_PREFIX
                +
                HOST_GPASSPORT
                + DOT
                +
                SLD
                +
                DOT
                +
                TLD
                +
                SLASH;
    }

    /**
     * Same pattern with the gsupport host; ActivityInitTask stores this result in
     * ApiConstants.SDK_BASE_URL.
     */
    public static String getSdkBaseUrl() {
        loadDomainConfig();
        return HTTPS_PREFIX
                +
                HOST_GSUPPORT
                + DOT
                +
                SLD
                +
                DOT
                +
                TLD
                +
                SLASH;
    }

    /**
     * Same pattern with the gabres host.
     */
    public static String getApiUrl() {
        loadDomainConfig();
        return HTTPS_PREFIX
                +
                HOST_GABRES
                + DOT
                +
                SLD
                +
                DOT
                +
                TLD
                +
                SLASH;
    }

    /**
     * Same pattern with the gfbapps host; getAwardHost returns this value too.
     */
    public static String getSocialAppHost() {
        loadDomainConfig();
        return HTTPS_PREFIX
                +
                HOST_GFBAPPS
                + DOT
                +
                SLD
                +
                DOT
                +
                TLD
                +
                SLASH;
    }

    /**
     * Same pattern with the gstore host.
     */
    public static String getPayBaseUrl() {
        loadDomainConfig();
        return HTTPS_PREFIX
                +
                HOST_GSTORE
                + DOT
                +
                SLD
                +
                DOT
                +
                TLD
                +
                SLASH;
    }


    /**
     * Same pattern with the geventsapi host; ActivityInitTask stores this result in
     * ApiConstants.EVENTS_API.
     */
    public static String getEventsApiUrl() {
        loadDomainConfig();
        return HTTPS_PREFIX
                +
                HOST_GEVENTSAPI
                + DOT
                +
                SLD
                +
                DOT
                +
                TLD
                +
                SLASH;
    }

    /**
     * Same pattern with the gcollectdata host.
     */
    public static String getStatBaseUrl() {
        loadDomainConfig();
        return HTTPS_PREFIX
                +
                HOST_GCOLLECTDATA
                + DOT
                +
                SLD
                +
                DOT
                +
                TLD
                +
                SLASH;
    }

    /**
     * This getter and the next three are aliases: the base, user, game and platform URLs all
     * resolve to the passport host, so changing getPassportUrl moves all four.
     */
    public static String getBaseUrl() {
        return getPassportUrl();
    }

    public static String getUserBaseUrl() {
        return getPassportUrl();
    }

    public static String getGameBaseUrl() {
        return getPassportUrl();
    }

    public static String getPlatformBaseUrl() {
        return getPassportUrl();
    }

    public static String getAwardHost() {
        return getSocialAppHost();
    }

    /**
     * Lazy fallback for getters called before ActivityInitTask has set the domain. If either value
     * is null or empty, both are reloaded together from whatever config GameConfigManager holds at
     * that moment, and DEFAULT_TLD or DEFAULT_SLD is used for a missing key. There is no lock, so
     * two threads can both perform the load.
     */
    private static void loadDomainConfig() {
        if (TextUtils.isEmpty(TLD) || TextUtils.isEmpty(SLD)) {
            TLD = GameConfigManager.getInstance().getConfig().getStringData("RiverSDK.TLD", DEFAULT_TLD);
            SLD = GameConfigManager.getInstance().getConfig().getStringData("RiverSDK.SLD", DEFAULT_SLD);

        }
    }

}
