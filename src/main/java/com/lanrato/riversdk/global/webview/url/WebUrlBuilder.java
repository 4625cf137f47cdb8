/*
 * Assembles the parameter maps and URLs that the SDK's web pages are opened with. Most builders
 * start from buildCommonBundle, which takes the game config and the current UserSession (role,
 * server, login uid and token). They then add a target "url" and page-specific keys, and turn the
 * Bundle into a map with RequestEntity.obtain. Several builders serialize that map into a full URL
 * with buildUrl and pass it as the forward target of buildDirLoginParams, so the page is reached
 * through a signed direct-login request. All values are read from the singletons at call time.
 */
package com.lanrato.riversdk.global.webview.url;

import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.ad.AdManager;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.webveiew.utils.WebViewUtil;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.model.GlobalUserInfo;

import java.util.Map;

public class WebUrlBuilder {

    public static final String TAG = "GlobalWebParamsWrapper";

    /**
     * Numeric login-type codes that getUserTypeCode returns and buildLoginParams sends as
     * originUserType; the sequence has no code 3.
     */
    public static final int USER_TYPE_NORMAL = 0;

    public static final int USER_TYPE_FACEBOOK = 1;

    public static final int USER_TYPE_GOOGLE = 2;

    public static final int USER_TYPE_ANONYMOUS = 4;

    public static final int USER_TYPE_TWITTER = 5;

    public static final int USER_TYPE_LINE = 6;

    public static final int USER_TYPE_NAVER = 7;

    /**
     * Builds the my-list page URL from the common bundle, serializes it, and wraps it as the
     * forward target of a direct-login request. buildMyListUrl below returns that inner URL
     * without the login wrap.
     */
    public static Map<String, String> buildMyListParams() {
        Bundle bundle = WebUrlBuilder.buildCommonBundle();
        bundle.putString("url", GlobalConfig.getPlatformBaseUrl() + "platform/support.html#/mylist");
        return buildDirLoginParams(WebViewUtil.buildUrl(RequestEntity.obtain(bundle)));
    }
    public static String buildMyListUrl() {
        Bundle bundle = WebUrlBuilder.buildCommonBundle();
        bundle.putString("url", GlobalConfig.getPlatformBaseUrl() + "platform/support.html#/mylist");
        return WebViewUtil.buildUrl(RequestEntity.obtain(bundle));
    }

    /**
     * bundle must hold a PurchaseInfo under "purchase_info"; a missing entry gives null, which
     * buildPurchaseBundle dereferences. Unlike the my-list builders, the result is not wrapped in
     * a direct-login request.
     */
    public static Map<String, String> buildRechargeParams(Context mContext, Bundle bundle) {
        PurchaseInfo mPurchaseInfo = (PurchaseInfo) bundle.getSerializable("purchase_info");

        return RequestEntity.obtain(buildPurchaseBundle(GlobalConfig.getPlatformBaseUrl() + "platform/store.html#/pay", mPurchaseInfo));
    }

    /**
     * Same as buildRechargeParams but targets the store's select page; this is the page that
     * openRechargeView opens.
     */
    public static Map<String, String> buildSelectRechargeParams(Context context, Bundle bundle) {
        PurchaseInfo mPurchaseInfo = (PurchaseInfo) bundle.getSerializable("purchase_info");

        return RequestEntity.obtain(buildPurchaseBundle(GlobalConfig.getPlatformBaseUrl() + "platform/store.html#/select", mPurchaseInfo));
    }

    public static String buildPrivacyUrl() {
        String url = GlobalConfig.getUserBaseUrl();
        Bundle bundle = WebUrlBuilder.buildCommonBundle();
        bundle.putString("url", url + "center/servicePrivicy/privicy");
        // buildCommonBundle already set skinBrand; this rewrites the same key with a freshly read
        // value.
        bundle.putString("skinBrand", GlobalUserInfo.getInstance().getSkinBrand());
        return WebViewLauncher.buildUrl(RequestEntity.obtain(bundle));
    }

    public static String buildServiceUrl() {
        String url = GlobalConfig.getUserBaseUrl();
        Bundle bundle = WebUrlBuilder.buildCommonBundle();
        bundle.putString("url", url + "center/servicePrivicy/service");
        bundle.putString("skinBrand", GlobalUserInfo.getInstance().getSkinBrand());
        return WebViewLauncher.buildUrl(RequestEntity.obtain(bundle));
    }

    /**
     * support隐私政策链接
     */
    public static String getPrivacyUrlVn() {
        // Returns a bare URL with no session parameters, unlike buildPrivacyUrl.
        return GlobalConfig.getPlatformBaseUrl() + "privicy/vn.html";
    }

    /**
     * support服务条款链接
     */
    public static String getServiceUrlVn() {
        return GlobalConfig.getPlatformBaseUrl() + "service/vn.html";
    }

    public static String buildInstallServiceUrl() {
        // Unlike the privacy and service pages, this path is resolved against the platform base
        // URL rather than the user base URL.
        String url = GlobalConfig.getPlatformBaseUrl();
        Bundle bundle = WebUrlBuilder.buildCommonBundle();
        bundle.putString("url", url + "platform/passport.html#/installService");

        return WebViewLauncher.buildUrl(RequestEntity.obtain(bundle));
    }

    public static String buildFindPwdUrl() {
        // Goes through buildLoginParams, so opening this page also records a user-center "open"
        // event.
        return WebViewLauncher.buildUrl(buildLoginParams(GlobalConfig.getPlatformBaseUrl() + "platform/passport.html#/findPwd"));
    }

    public static Map<String, String> buildLoginParams(String loginUrl) {
        // Each call reports one user-center "open" event before anything is built, so every call
        // counts as an open.
        RiverDataMonitor.getInstance().trackUserCenter("open");
        Bundle bundleParams = buildCommonBundle();
        String timeStamp = ActivityUtils.getTimeStamp();

        // Replaces the timestamp that buildCommonBundle already put with a fresh one.
        bundleParams.putString("timeStamp", timeStamp);
        bundleParams.putString("url", loginUrl);
        // The login type is sent as its numeric code; for example, a Google user gives "2".
        bundleParams.putString("originUserType", String.valueOf(getUserTypeCode()));

        return RequestEntity.obtain(bundleParams);
    }

    /**
     * Builds a signed request to the user site's login/dirLogin endpoint from game config and the
     * session, without the common bundle fields. A non-empty url is carried under "forward".
     * buildDefaultWebUrl passes "", so in that case no forward key is set.
     */
    public static Map<String, String> buildDirLoginParams(String url) {
        String gameId = GameConfigManager.getInstance().getConfig().getStringData("PRODUCTID");
        String gameCode = GameConfigManager.getInstance().getConfig().getStringData("GAMECODE");
        String gameSecert = GameConfigManager.getInstance().getConfig()
                .getStringData("SECRETKEY");
        String zone = UserSession.getInstance().getZone();
        String serverId = UserSession.getInstance().getServerId();
        String timeStamp = ActivityUtils.getTimeStamp();
        String loginName = UserSession.getInstance().getLoginName();
        String mLoginToken = UserSession.getInstance().getLoginToken();
        String mLoginUid = UserSession.getInstance().getLoginUid();
        Bundle bundle = new Bundle();
        // 用uid+token+gamecode+timestamp+gameSecret 形成sign值
        String sign = SignUtils.sign(mLoginUid + mLoginToken + gameCode + timeStamp + gameSecert);
        bundle.putString("url", GlobalConfig.getUserBaseUrl() + "login/dirLogin");
        bundle.putString("loginName", loginName);
        bundle.putString("loginToken", mLoginToken);
        bundle.putString("uid", mLoginUid);
        bundle.putString("sign", sign);
        bundle.putString("timeStamp", timeStamp);
        bundle.putString("zone", zone);
        bundle.putString("serverId", serverId);
        bundle.putString("gameId", gameId);
        bundle.putString("gameCode", gameCode);
        if(StringUtils.isNotEmpty(url)){
            bundle.putString("forward", url);
        }

        return RequestEntity.obtain(bundle);
    }

    /**
     * Starts from the common bundle and then overwrites its serverId, roleId, roleName, roleLevel
     * and timeStamp with the purchase's values, since a later putString replaces the same key.
     * info must be non-null.
     */
    private static Bundle buildPurchaseBundle(String url, PurchaseInfo info) {
        Bundle bundle = WebUrlBuilder.buildCommonBundle();
        bundle.putString("url", url);
        bundle.putString("productId", info.getProductId());
        bundle.putString("serverId", info.getServerId());
        bundle.putString("roleId", info.getRoleId());
        bundle.putString("roleName", info.getRoleName());
        bundle.putString("roleLevel", info.getRoleLevel());

        bundle.putString("cpOrderId", info.getCpOrderId()); // CP流水号
        bundle.putString("cpProductId", info.getCpProductId()); // CP商品ID

        bundle.putString("remark", info.getRemark());
        bundle.putString("tagCurrency", info.getTagCurrency());
        bundle.putString("tagMoney", info.getTagMoney());
        bundle.putString("productDesc", info.getProductDesc());
        bundle.putString("timeStamp", ActivityUtils.getTimeStamp());
        return bundle;
    }

    /**
     * Shared by most builders; each call reads the config and session singletons anew and stamps a
     * fresh timestamp.
     */
    private static Bundle buildCommonBundle() {
        String g_Id = GameConfigManager.getInstance().getConfig().getStringData("PRODUCTID");
        String zone = UserSession.getInstance().getZone();
        String country = GameConfigManager.getInstance().getCountry();
        String serverId = UserSession.getInstance().getServerId();
        String roleId = UserSession.getInstance().getRoleId();
        String roleName = UserSession.getInstance().getRoleName();
        String roleLevel = UserSession.getInstance().getRoleLevel();
        String plat = GameConfigManager.getInstance().getDevicePlate();
        String loginName = UserSession.getInstance().getLoginName();

        String timeStamp = ActivityUtils.getTimeStamp();

        Bundle bundle = new Bundle();
        bundle.putString("devicePlate", plat);
        bundle.putString("gameId", g_Id);
        bundle.putString("serverId", serverId);
        bundle.putString("roleId", roleId);
        bundle.putString("roleName", roleName);
        bundle.putString("roleLevel", roleLevel);
        bundle.putString("zone", zone);
        bundle.putString("country", country);
        // loginName must be non-null here because replace is called on it. For example, "MVFN:abc"
        // becomes userName "abc", while loginAccount keeps the full name.
        bundle.putString("userName", loginName.replace("MVFN:", ""));
        bundle.putString("apps", AdManager.getInstance().getApps());
        bundle.putString("gpid", GameConfigManager.getInstance().getGpid());

        bundle.putString("loginUID", UserSession.getInstance().getLoginUid());
        // loginSign carries the session login token, and userId repeats the value of loginUID.
        bundle.putString("loginSign", UserSession.getInstance().getLoginToken());
        bundle.putString("loginTimestamp", UserSession.getInstance().getLoginTimestamp());
        bundle.putString("loginAccount", loginName);
        bundle.putString("userId", UserSession.getInstance().getLoginUid());
        bundle.putString("sdkToken", GameConfigManager.getInstance().getSdkConfig().getStringData("RiverSDK.DeepLink"));

        bundle.putString("timeStamp", timeStamp);
        bundle.putString("skinBrand", GlobalUserInfo.getInstance().getSkinBrand());
        return bundle;
    }

    /**
     * bundleExtras must be non-null; its "url" is the target page, and a missing key puts null
     * there. The page URL gets the common fields plus fixed "sdk" markers and is then forwarded
     * through a direct-login request. language and appLanguage both take the session zone.
     */
    public static Map<String, String> buildNotificationParams(Context mContext, Bundle bundleExtras) {
        Bundle bundle = WebUrlBuilder.buildCommonBundle();
        String gameCode = GameConfigManager.getInstance().getConfig().getStringData("GAMECODE");
        String language = UserSession.getInstance().getZone();
        String appLanguage = UserSession.getInstance().getZone();
        String devicePlate = GameConfigManager.getInstance().getDevicePlate();

        bundle.putString("origin", "sdk");
        // buildCommonBundle already set sdkToken from the same config key; it is written again
        // here.
        bundle.putString("sdkToken", GameConfigManager.getInstance().getSdkConfig().getStringData("RiverSDK.DeepLink"));
        bundle.putString("gameCode", gameCode);
        bundle.putString("plat", devicePlate);
        bundle.putString("language", language);
        bundle.putString("appLanguage", appLanguage);
        bundle.putString("cid", "sdk");
        bundle.putString("scid", "sdk");

        bundle.putString("url", bundleExtras.getString("url"));
        return buildDirLoginParams(WebViewUtil.buildUrl(RequestEntity.obtain(bundle)));
    }

    /**
     * Puts exactly the same keys as buildNotificationParams; only the caller's "url" extra
     * differs.
     */
    public static Map<String, String> buildFloatMenuParams(Context mContext, Bundle bundleExtras) {
        Bundle bundle = WebUrlBuilder.buildCommonBundle();
        String gameCode = GameConfigManager.getInstance().getConfig().getStringData("GAMECODE");
        String language = UserSession.getInstance().getZone();
        String appLanguage = UserSession.getInstance().getZone();
        String devicePlate = GameConfigManager.getInstance().getDevicePlate();

        bundle.putString("origin", "sdk");
        bundle.putString("sdkToken", GameConfigManager.getInstance().getSdkConfig().getStringData("RiverSDK.DeepLink"));
        bundle.putString("gameCode", gameCode);
        bundle.putString("plat", devicePlate);
        bundle.putString("language", language);
        bundle.putString("appLanguage", appLanguage);
        bundle.putString("cid", "sdk");
        bundle.putString("scid", "sdk");

        bundle.putString("url", bundleExtras.getString("url"));
        return buildDirLoginParams(WebViewUtil.buildUrl(RequestEntity.obtain(bundle)));
    }

    public static Map<String, String> buildWriteUserInfoParams(Context mContext) {
        Bundle bundle = WebUrlBuilder.buildCommonBundle();

        String timeStamp = ActivityUtils.getTimeStamp();
        String loginName = UserSession.getInstance().getLoginName();
        String passportKey = GameConfigManager.getInstance().getConfig().getStringData("PASSPORTKEY");
        // The token signs loginName + timeStamp + passport key. It uses the same fresh timeStamp
        // that replaces the common one, so the signed value and the sent value match.
        String token = SignUtils.sign(loginName + timeStamp + passportKey);
        bundle.putString("loginName", loginName);
        bundle.putString("token", token);
        bundle.putString("timeStamp", timeStamp);
        // The target URL is given with a trailing "?".
        bundle.putString("url", GlobalConfig.getPlatformBaseUrl() + GlobalConfig.WRITE_USER_INFO_PATH + "?");
        return buildDirLoginParams(WebViewUtil.buildUrl(RequestEntity.obtain(bundle)));
    }

    public static String buildDefaultWebUrl() {
        // Opens the direct-login endpoint itself, with no forward page.
        return WebViewLauncher.buildUrl(buildDirLoginParams(""));
    }

    public static String buildLoginUrl(String loginUrl) {
        // Here loginUrl becomes the forward target, not the endpoint.
        return WebViewLauncher.buildUrl(buildDirLoginParams(loginUrl));
    }

    public static String buildPlainUrl(String url) {
        Bundle bundle = WebUrlBuilder.buildCommonBundle();
        // Any page can be given; only the common session fields are added.
        bundle.putString("url", url);
        return WebViewLauncher.buildUrl(RequestEntity.obtain(bundle));
    }

    /**
     * Trims the link and gives one without a scheme "https://"; an empty link stays empty.
     */
    public static String normalizeUrl(String url) {
        // A null or empty input is returned unchanged, without trimming.
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        url = url.trim();
        // A string containing "://" keeps its scheme; otherwise HTTPS_PREFIX is prepended. For
        // example, " example.com " becomes HTTPS_PREFIX + "example.com".
        return url.contains("://") ? url : GlobalConfig.HTTPS_PREFIX + url;
    }

    public static String buildUrlWithExtras(String url, Bundle extra) {
        Bundle bundle = WebUrlBuilder.buildCommonBundle();
        bundle.putString("url", url);
        // putAll runs after the url is set, so any key in extra, including "url" or a common
        // field, overrides the built value.
        bundle.putAll(extra);
        return WebViewLauncher.buildUrl(RequestEntity.obtain(bundle));
    }

    /**
     * Maps the session's UserType to the codes above; any type not listed falls back to the
     * anonymous code 4.
     */
    public static int getUserTypeCode() {
        UserType currentUserType = UserSession.getInstance().getUserType();
        switch (currentUserType) {
            case NORMAL_TYPE:
                return USER_TYPE_NORMAL;
            case FACEBOOK_TYPE:
                return USER_TYPE_FACEBOOK;
            case GOOGLE_TYPE:
                return USER_TYPE_GOOGLE;
            case ANYNOMOUS_TYPE:
                return USER_TYPE_ANONYMOUS;
            case TWITTER_TYPE:
                return USER_TYPE_TWITTER;
            case LINE_TYPE:
                return USER_TYPE_LINE;
            case NAVER_TYPE:
                return USER_TYPE_NAVER;
            default:
                return USER_TYPE_ANONYMOUS;
        }
    }
}
