/*
 * Logs a user in against the global server and turns its replies into results for a
 * ResultCallback. login checks the network and dispatches by UserType. Each server path builds a
 * Bundle signed over a fixed concatenation ending in SECRETKEY, posts it, and routes the reply
 * toward handleCallback or the error to handleCallbackNetError. A reply with result 1 is stored
 * through GlobalLoginDao, optionally cached and flattened into a string map; other replies clear
 * that type's cache and pass through handleLoginFailed, which may retry or fall back to anonymous
 * login. Network errors can replay a valid cached reply, and logout clears local state before the
 * platform sign-out.
 */
package com.lanrato.riversdk.global.login.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.DeviceIdHelper;
import com.lanrato.riversdk.common.utils.NetworkUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.customdialog.CustomDialogManager;
import com.lanrato.riversdk.core.login.LoginRequest;
import com.lanrato.riversdk.core.login.base.BaseLoginManager;
import com.lanrato.riversdk.core.login.cache.LoginCache;
import com.lanrato.riversdk.core.login.cache.LoginCacheManager;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.core.view.AlertDialogBuilder;
import com.lanrato.riversdk.core.webveiew.utils.WebViewUtil;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;
import com.lanrato.riversdk.global.model.GlobalUserInfo;
import com.lanrato.riversdk.global.view.TransparentDialog;
import com.lanrato.riversdk.global.webview.model.GlobalJSMethod;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no instance fields: login state is read from and written to UserSession,
 * GameConfigManager, GlobalLoginDao and LoginCacheManager, so each request reads its game code,
 * product id and secret key at call time.
 */
public class GlobalBaseLoginManager extends BaseLoginManager {
    
    public static final String LOG_TAG = "GlobalBaseLoginManager";
    
    public static final String KEY_USER_TYPE = "USERTYPE";
    
    public static final String KEY_FB_LOGIN_BEHAVIOR = "FB_LOGINBEHAVIOR";
    
    public static final String KEY_LOGIN_USERNAME = "LOGIN_USERNAME";
    
    public static final String KEY_LOGIN_PWD = "LOGIN_PWD";
    
    /**
     * Keys that migrateCodeLogin reads from the caller's DataBundle to get the migrate code and
     * its password.
     */
    public static final String KEY_MIGRATE_CODE = "MIGRATE_CODE";
    
    public static final String KEY_MIGRATE_CODE_PWD = "MIGRATE_CODE_PWD";
    
    /** Twitter 请求失败时需登出后重新登录的错误码 */
    public static final String ERROR_CODE_TWITTER_RETRY = "89";
    
    /** FB 请求失败时需登出后重新登录的错误码 */
    public static final String ERROR_CODE_FACEBOOK_RETRY = "190";
    
    public static final int REQUEST_CODE_LOGIN = 0x3737;
    /**
     * onActivityResult handles this code and REQUEST_CODE_WRITE_USER_INFO. openWriteUserInfoPage
     * passes REQUEST_CODE_WRITE_USER_INFO when it opens the web page, and the codes differ so the
     * results can be told apart.
     */
    public static final int REQUEST_CODE_CUSTOM_DIALOG = 0x3738;
    public static final int REQUEST_CODE_WRITE_USER_INFO = 0x3739;
    /**
     * Result codes that, under REQUEST_CODE_CUSTOM_DIALOG, make onActivityResult either show the
     * user-info tip dialog again or refetch the custom dialog config.
     */
    public static final int RESULT_CODE_USERINFO_TIP = 0x12D;
    public static final int RESULT_CODE_CUSTOM_DIALOG = 0x12E;
    /**
     * Event names passed to RiverDataMonitor.trackEvent when the info page reports completion,
     * when the tip dialog is shown and when the transparent overlay is shown.
     */
    public static final String EVENT_COMPLETE_USER_INFO = "custom_complete_user_info";
    public static final String EVENT_SHOW_USERINFO_TIP_DIALOG = "custom_show_userinfo_tip_dialog";
    public static final String EVENT_SHOW_TRANSPARENT_VIEW = "custom_show_transparent_view";
    
    ////////////////////////// for 登录失败 ///////////////////////////////////////////////////////////
    public static final int ERROR_CODE_NORMAL_LOGIN_FAILED = -900209;
    
    /**
     * Empty here, like the three methods after it, so the callback passed in is never invoked
     * unless a subclass overrides it.
     */
    public void autoLogin(Activity activity, ResultCallback<Map<String, String>> loginCallback) {
        // 不实现自动登入
    }
    
    public void presentLoginView(Activity activity) {
    }
    
    public void switchPlatAccount(Activity activity, DataBundle dataBundle, ResultCallback<Map<String, String>> loginCallback) {
    }
    
    public void handleAccountBundle(Activity activity, DataBundle dataBundle, ResultCallback<Map<String, String>> loginCallback) {
    }
    
    /**
     * Entry point: records an execute_login event, then either stops early when there is no
     * network or dispatches by type. loginType must be non-null, because its toString is read
     * before any check.
     */
    @ApiMarker
    public void login(Activity activity, final UserType loginType, DataBundle dataBundle,
                      final ResultCallback<Map<String, String>> loginCallback) {
        LogHelper.d(LOG_TAG, "doLoginAction activity=" + activity + " loginType=" + loginType + " dataBundle=" + dataBundle
                + " callback=" + loginCallback);
        Map<String, Object> customEventData = new HashMap<>();
        customEventData.put("userType", loginType.toString());
        RiverDataMonitor.getInstance().trackEvent("custom_sdk_func", "execute_login", customEventData);
        // With no network no request is sent. The error goes through handleCallbackNetError with
        // an empty unique id and code 10001, so the cache lookup still runs and may answer in
        // place of an error.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            String networkMsg = ResourceUtils.getString(activity, "g1_network_error_notice");
            handleCallbackNetError(activity, loginType, "", 10001, networkMsg, loginCallback);
            return;
        }
        
        switch (loginType) {
        // normalLogin is empty in this class, so a normal login does nothing unless a
        // subclass overrides it.
        case NORMAL_TYPE:
            normalLogin(activity, dataBundle, loginCallback);
            break;
        // Anonymous login takes no caller data; the stored or generated device id is the identity.
        case ANYNOMOUS_TYPE:
            directLogin(activity, loginCallback);
            break;
        case FACEBOOK_TYPE:
            // An empty Bundle stands in for a null dataBundle, so Facebook still goes through
            // platformLoginWithParams.
            Bundle fbServerBundle = dataBundle == null ? new Bundle() : dataBundle.getData();
            platformLoginWithParams(activity, loginType, fbServerBundle, loginCallback);
            break;
        // Google, Twitter, LINE and Naver all take no caller data here.
        case GOOGLE_TYPE:
            platformLogin(activity, loginType, loginCallback);
            break;
        case TWITTER_TYPE:
            platformLogin(activity, loginType, loginCallback);
            break;
        // dataBundle must be non-null here, since migrateCodeLogin reads the code and password
        // from it without a check.
        case MIGRATE_CODE:
            migrateCodeLogin(activity, dataBundle, loginCallback);
            break;
        case LINE_TYPE:
            platformLogin(activity, loginType, loginCallback);
            break;
        case NAVER_TYPE:
            platformLogin(activity, loginType, loginCallback);
            break;
        // Any other type, such as NULL_TYPE, sends no request and never calls the callback.
        default:
            break;
        }
    }
    
    /**
     * Anonymous login keyed on a per-install id. It records the login method as mac, uses the
     * stored gpid if there is one, and otherwise generates a device id and saves it.
     */
    @ApiMarker
    protected void directLogin(Activity activity, final ResultCallback<Map<String, String>> loginCallback) {
        LogHelper.d(LOG_TAG, "directLogin activity=" + activity + " loginCallback=" + loginCallback);
        UserSession.getInstance().setLoginMethod("mac");
        String timeStampNow = ActivityUtils.getTimeStamp();
        String gameCode = GameConfigManager.getInstance().getInitParams().getStringData("GAMECODE");
        String gamePid = GameConfigManager.getInstance().getInitParams().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getInitParams().getStringData("SECRETKEY");
        String finalGpid = GameConfigManager.getInstance().getGpid();
        // An empty gpid triggers generation. The new id is saved before the request is signed, so
        // the next attempt sends the same id even if this request fails.
        if (StringUtils.isEmpty(finalGpid)) {
            DeviceIdHelper deviceId = new DeviceIdHelper(activity);
            finalGpid = deviceId.getDeviceId().toString();
            GameConfigManager.getInstance().saveGpid(activity, finalGpid);
        }
        // A final copy is needed because finalGpid is reassigned above and the anonymous callback
        // below captures the id.
        final String gpid = finalGpid;
        // The signature input is the plain concatenation of gpid, gameCode, timestamp and secret
        // key with no separators, so the order must match what the server rebuilds; for example
        // gpid A, gameCode B, timestamp T and key K give ABTK.
        String rawSign = gpid + gameCode + timeStampNow + secretKey;
        String sign = SignUtils.sign(rawSign);
        Bundle bundle = new Bundle();
        // The same id is sent both as loginId and as gpid.
        bundle.putString("loginId", gpid);
        bundle.putString("timeStamp", timeStampNow);
        bundle.putString("gpid", gpid);
        bundle.putString("gameCode", gameCode);
        bundle.putString("gameId", gamePid);
        bundle.putString("sign", sign);
        
        RequestEntity requestEntity = RequestEntity.obtain(bundle);
        String url = GlobalConfig.getBaseUrl() + "direct_login";
        JsonCallback netCallback = new JsonCallback<JSONObject>() {
            
            @Override
            public void callbackSuccess(JSONObject response) {
                // Success and error both use gpid as the unique id, so a reply cached under it can
                // be replayed when a later anonymous request fails.
                handleCallback(activity, UserType.ANYNOMOUS_TYPE, gpid, response, loginCallback);
            }
            
            @Override
            public void callbackError(String errorMessage) {
                LogHelper.w(LOG_TAG, "callbackError error=" + errorMessage);
                handleCallbackNetError(activity, UserType.ANYNOMOUS_TYPE, gpid, 10001, errorMessage,
                                       loginCallback);
            }
        };
        // 通过网络请求登录结果回调回来
        LoginRequest loginRequest = new LoginRequest(UserType.ANYNOMOUS_TYPE, netCallback);
        NetManager.getInstance().sendRequest(activity, url, requestEntity, true, loginRequest);
    }
    
    @Override
    @ApiMarker
    protected void requestServerForFacebook(Activity activity, String userId, String accessToken, final String businessToken,
            boolean isAutoLogin, final ResultCallback<Map<String, String>> loginCallback) {
        // Sends the Facebook tokens to the server. userId is never put in the request; it serves
        // only as the cache key handed to the reply handlers.
        LogHelper.d(LOG_TAG, "requestServerForFacebook activity=" + activity + " userId=" + userId + " accessToken=***"
                + " businessToken=***" + " isAutoLogin=" + (isAutoLogin ? 1 : 0) + " callback="
                + loginCallback);
        UserSession.getInstance().setLoginMethod("fb");
        String timeStampNow = ActivityUtils.getTimeStamp();
        String appId = GameConfigManager.getInstance().getInitParams().getStringData("FACEBOOK_APP_ID");
        String gameCode = GameConfigManager.getInstance().getInitParams().getStringData("GAMECODE");
        String gamePid = GameConfigManager.getInstance().getInitParams().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getInitParams().getStringData("SECRETKEY");
        // Concatenated without separators in this fixed order. appId comes from the
        // FACEBOOK_APP_ID init parameter and is also sent in the body.
        String rawSign = appId + businessToken + accessToken + gameCode + timeStampNow + secretKey;
        String sign = SignUtils.sign(rawSign);
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", accessToken);
        bundle.putString("appId", appId);
        bundle.putString("businessToken", businessToken);
        bundle.putString("timeStamp", timeStampNow);
        bundle.putString("gameCode", gameCode);
        bundle.putString("gameId", gamePid);
        bundle.putString("sign", sign);
        
        RequestEntity requestEntity = RequestEntity.obtain(bundle);
        String url = GlobalConfig.getBaseUrl() + "facebook/sdk_login";
        // use fackbook account to login to GlobalServer
        JsonCallback netCallback = new JsonCallback<JSONObject>() {
            
            @Override
            public void callbackSuccess(JSONObject response) {
                handleCallback(activity, UserType.FACEBOOK_TYPE, userId, response, loginCallback);
            }
            
            @Override
            public void callbackError(String errorMessage) {
                handleCallbackNetError(activity, UserType.FACEBOOK_TYPE, userId, 10001,
                                       errorMessage, loginCallback);
            }
        };
        // 通过网络请求登录结果回调回来
        LoginRequest loginRequest = new LoginRequest(UserType.FACEBOOK_TYPE, netCallback);
        NetManager.getInstance().sendRequest(activity, url, requestEntity, true, loginRequest);
        
    }
    
    @ApiMarker
    @Override
    public void requestServerForGoogle(Activity activity, String userId, String authCode, String idToken,
            boolean isAutoLogin, final ResultCallback<Map<String, String>> loginCallback) {
        // Google server login: the auth code is sent under the key code next to idToken, and
        // userId again only keys the cache.
        LogHelper.d(LOG_TAG, "requestServerForGoogle activity=" + activity + " userId=" + userId + " authCode=***"
                + " idToken=***" + " isAutoLogin=" + (isAutoLogin ? 1 : 0) + " callback=" + loginCallback);
        UserSession.getInstance().setLoginMethod("google");
        String timeStampNow = ActivityUtils.getTimeStamp();
        String gameCode = GameConfigManager.getInstance().getInitParams().getStringData("GAMECODE");
        String gamePid = GameConfigManager.getInstance().getInitParams().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getInitParams().getStringData("SECRETKEY");
        // Signed over authCode, idToken, gameCode, timestamp and secret key in that order.
        String rawSign = authCode + idToken + gameCode + timeStampNow + secretKey;
        String sign = SignUtils.sign(rawSign);
        Bundle bundle = new Bundle();
        bundle.putString("code", authCode);
        bundle.putString("idToken", idToken);
        bundle.putString("timeStamp", timeStampNow);
        bundle.putString("gameCode", gameCode);
        bundle.putString("gameId", gamePid);
        bundle.putString("sign", sign);
        RequestEntity requestEntity = RequestEntity.obtain(bundle);
        String url = GlobalConfig.getBaseUrl() + "google/sdk_login";
        JsonCallback<JSONObject> netCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                handleCallback(activity, UserType.GOOGLE_TYPE, userId, response, loginCallback);
            }
            
            @Override
            public void callbackError(String errorMessage) {
                handleCallbackNetError(activity, UserType.GOOGLE_TYPE, userId, 10001,
                                       errorMessage, loginCallback);
            }
        };
        // 通过网络请求登录结果回调回来
        LoginRequest loginRequest = new LoginRequest(UserType.GOOGLE_TYPE, netCallback);
        NetManager.getInstance().sendRequest(activity, url, requestEntity, true, loginRequest);
    }
    
    @ApiMarker
    @Override
    public void requestServerForTwitter(Activity activity, String userId, String userName, final String token,
            String secret, boolean isAutoLogin, final ResultCallback<Map<String, String>> loginCallback) {
        // Twitter server login. userName appears only in the log line and userId only as the cache
        // key.
        LogHelper.d(LOG_TAG, "requestServerForTwitter activity=" + activity + " userId=" + userId + " userName="
                + userName + " token=***" + " secret=***" + " isAutoLogin=" + (isAutoLogin ? 1 : 0) + " callback="
                + loginCallback);
        UserSession.getInstance().setLoginMethod("tw");
        String timeStampNow = ActivityUtils.getTimeStamp();
        String gameCode = GameConfigManager.getInstance().getInitParams().getStringData("GAMECODE");
        String gamePid = GameConfigManager.getInstance().getInitParams().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getInitParams().getStringData("SECRETKEY");
        // Both the token and the secret are signed, then sent as authToken and authSecret.
        String rawSign = token + secret + gameCode + timeStampNow + secretKey;
        String sign = SignUtils.sign(rawSign);
        
        Bundle bundle = new Bundle();
        bundle.putString("timeStamp", timeStampNow);
        bundle.putString("authToken", token);
        bundle.putString("authSecret", secret);
        bundle.putString("gameCode", gameCode);
        bundle.putString("gameId", gamePid);
        bundle.putString("sign", sign);
        RequestEntity requestEntity = RequestEntity.obtain(bundle);
        String url = GlobalConfig.getBaseUrl() + "twitter/sdk_login";
        
        JsonCallback<JSONObject> netCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                handleCallback(activity, UserType.TWITTER_TYPE, userId, response, loginCallback);
            }
            
            @Override
            public void callbackError(String errorMessage) {
                handleCallbackNetError(activity, UserType.TWITTER_TYPE, userId, 10001,
                                       errorMessage, loginCallback);
            }
        };
        // 通过网络请求登录结果回调回来
        LoginRequest loginRequest = new LoginRequest(UserType.TWITTER_TYPE, netCallback);
        NetManager.getInstance().sendRequest(activity, url, requestEntity, true, loginRequest);
    }
    
    @Override
    @ApiMarker
    protected void requestServerForLine(Activity activity, String userId, String accessToken, boolean isAutoLogin,
            final ResultCallback<Map<String, String>> loginCallback) {
        // LINE server login, signed over accessToken, gameCode, timestamp and secret key, with
        // userId as the cache key.
        LogHelper.d(LOG_TAG, "requestServerForLine activity=" + activity + " userId=" + userId + " accessToken=***"
                + " isAutoLogin=" + (isAutoLogin ? 1 : 0) + " callback=" + loginCallback);
        UserSession.getInstance().setLoginMethod("line");
        String timeStampNow = ActivityUtils.getTimeStamp();
        String gameCode = GameConfigManager.getInstance().getInitParams().getStringData("GAMECODE");
        String gamePid = GameConfigManager.getInstance().getInitParams().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getInitParams().getStringData("SECRETKEY");
        String rawSign = accessToken + gameCode + timeStampNow + secretKey;
        String sign = SignUtils.sign(rawSign);
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", accessToken);
        bundle.putString("timeStamp", timeStampNow);
        bundle.putString("gameCode", gameCode);
        bundle.putString("gameId", gamePid);
        bundle.putString("sign", sign);
        RequestEntity requestEntity = RequestEntity.obtain(bundle);
        String url = GlobalConfig.getBaseUrl() + "line/sdk_login";
        JsonCallback netCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                handleCallback(activity, UserType.LINE_TYPE, userId, response, loginCallback);
            }
            
            @Override
            public void callbackError(String errorMessage) {
                handleCallbackNetError(activity, UserType.LINE_TYPE, userId, 10001,
                                       errorMessage, loginCallback);
            }
        };
        // 通过网络请求登录结果回调回来
        LoginRequest loginRequest = new LoginRequest(UserType.LINE_TYPE, netCallback);
        NetManager.getInstance().sendRequest(activity, url, requestEntity, true, loginRequest);
    }
    
    @ApiMarker
    @Override
    protected void requestServerForNaver(Activity activity, String accessToken, boolean isAutoLogin, final ResultCallback<Map<String, String>> loginCallback) {
        // Naver server login takes no user id, so the success and error handlers below both get an
        // empty unique id.
        LogHelper.d(LOG_TAG, "requestServerForNaver activity=" + activity + " accessToken=***"
                + " isAutoLogin=" + (isAutoLogin ? 1 : 0) + " callback=" + loginCallback);
        UserSession.getInstance().setLoginMethod("naver");
        String timeStampNow = ActivityUtils.getTimeStamp();
        String gameCode = GameConfigManager.getInstance().getInitParams().getStringData("GAMECODE");
        String gamePid = GameConfigManager.getInstance().getInitParams().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getInitParams().getStringData("SECRETKEY");
        // Same signature layout as LINE: accessToken, gameCode, timestamp, secret key.
        String rawSign = accessToken + gameCode + timeStampNow + secretKey;
        String sign = SignUtils.sign(rawSign);
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", accessToken);
        bundle.putString("timeStamp", timeStampNow);
        bundle.putString("gameCode", gameCode);
        bundle.putString("gameId", gamePid);
        bundle.putString("sign", sign);
        RequestEntity requestEntity = RequestEntity.obtain(bundle);
        String url = GlobalConfig.getBaseUrl() + "naver/sdk_login";
        JsonCallback netCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                handleCallback(activity, UserType.NAVER_TYPE, "", response, loginCallback);
            }
            
            @Override
            public void callbackError(String errorMessage) {
                handleCallbackNetError(activity, UserType.NAVER_TYPE, "", 10001,
                                       errorMessage, loginCallback);
            }
        };
        // 通过网络请求登录结果回调回来
        LoginRequest loginRequest = new LoginRequest(UserType.NAVER_TYPE, netCallback);
        NetManager.getInstance().sendRequest(activity, url, requestEntity, true, loginRequest);
    }
    
    @ApiMarker
    protected void migrateCodeLogin(Activity activity, DataBundle dataBundle, final ResultCallback<Map<String, String>> loginCallback) {
        // Logs in with a migrate code and password from dataBundle. Unlike directLogin it never
        // generates an id: it sends the stored gpid or, when that is empty, the device login id
        // kept by GlobalLoginDao.
        LogHelper.d(LOG_TAG, "migrateCodeLogin activity=" + activity + " bundle=" + dataBundle + " callback=" + loginCallback);
        String code = dataBundle.getStringData(KEY_MIGRATE_CODE);
        String password = dataBundle.getStringData(KEY_MIGRATE_CODE_PWD);
        UserSession.getInstance().setLoginMethod("migrate_code");
        String timeStampNow = ActivityUtils.getTimeStamp();
        String gameCode = GameConfigManager.getInstance().getInitParams().getStringData("GAMECODE");
        String gamePid = GameConfigManager.getInstance().getInitParams().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getInitParams().getStringData("SECRETKEY");
        String gpid = GameConfigManager.getInstance().getGpid();
        if (StringUtils.isEmpty(gpid)) {
            gpid = GlobalLoginDao.getInstance().getDeviceLoginId(activity);
        }
        
        // The password is sent as pw but is not part of the signature, which covers only code, id,
        // gameCode, timestamp and secret key.
        String rawSign = code + gpid + gameCode + timeStampNow + secretKey;
        String sign = SignUtils.sign(rawSign);
        Bundle bundle = new Bundle();
        bundle.putString("timeStamp", timeStampNow);
        bundle.putString("code", code);
        bundle.putString("pw", password);
        bundle.putString("loginId", gpid);
        bundle.putString("gameCode", gameCode);
        bundle.putString("gameId", gamePid);
        bundle.putString("sign", sign);
        RequestEntity requestEntity = RequestEntity.obtain(bundle);
        String url = GlobalConfig.getBaseUrl() + "migrate_code";

        // Success goes through handleMigrateCodeLoginSuccess so the migrate-code flag is set
        // first. Errors pass an empty id, and handleCallbackNetError answers migrate codes with a
        // plain error, never from the cache.
        JsonCallback netCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                handleMigrateCodeLoginSuccess(activity, response, loginCallback);
            }

            @Override
            public void callbackError(String errorMessage) {
                handleCallbackNetError(activity, UserType.MIGRATE_CODE, "", 10001, errorMessage,
                                       loginCallback);
            }
        };
        // 通过网络请求登录结果回调回来
        LoginRequest loginRequest = new LoginRequest(UserType.MIGRATE_CODE, netCallback);
        NetManager.getInstance().sendRequest(activity, url, requestEntity, true, loginRequest);
    }

    /** 处理分享码登录结果 */
    protected void handleMigrateCodeLoginSuccess(Activity activity, JSONObject result, final ResultCallback<Map<String, String>> loginCallback) {
        LogHelper.i(LOG_TAG, " handleMgCodeLoginCallbackSucc  result = " + maskTokens(result));
        if (result != null) {
            // optInt yields 0 when result is absent or not a number, so such a reply leaves the
            // migrate-code flag unchanged.
            int code = result.optInt("result");
            if (code == 1) { // 登录成功
                GlobalLoginDao.getInstance().setMigrateCodeFlag(activity, true);
            }
        }
        // Runs whether or not the login succeeded, so a rejected migrate code still reaches
        // handleLoginFailed.
        handleCallback(activity, UserType.MIGRATE_CODE, "", result, loginCallback);
    }
    
    /**
     * Entry for fresh server replies: isFromCache is false, so a successful reply is written to
     * the login cache.
     */
    protected void handleCallback(Activity activity, UserType loginType, String userId, JSONObject response, ResultCallback<Map<String, String>> loginCallback) {
        handleCallbackSuccess(activity, loginType, userId, response, false, loginCallback);
    }
    
    /** 处理登录成功 */
    private void handleCallbackSuccess(Activity activity, UserType loginType, String userId, JSONObject loginResult, boolean isFromCache, ResultCallback<Map<String, String>> loginCallback) {
        LogHelper.i(LOG_TAG, " handleCallbackSuccess userType = " + loginType + " result = " + maskTokens(loginResult));
        // The application context is used for all storage calls; the Activity itself goes only to
        // the callbacks and retries.
        Context context = activity.getApplicationContext();
        if (null != loginResult) {
            // A result of 1 means success. optInt gives 0 for a missing or non-numeric field,
            // which lands in the failure branch.
            int loginResultCode = loginResult.optInt("result");
            String resultMsg = loginResult.optString("msg");
            // data holds the account fields. The success branch reads it without a null check, so
            // a result-1 reply is expected to carry it.
            JSONObject result = loginResult.optJSONObject("data");
            if (loginResultCode == 1) {
                // 登入成功
                GlobalLoginDao.getInstance().saveLoginInfo(context, loginType, result);
                
                // Credentials for this type are stored with a blank username and password.
                GlobalLoginDao.getInstance().saveCredentials(context, "", "", loginType);
                GlobalLoginDao.getInstance().saveBindAccounts(context, loginType, result);
                
                // track register
                String isFirstPlay = result.optString("FIRST_PLAY");
                // FIRST_PLAY equal to 1 marks a new account and records a registration for this
                // login type.
                if ("1".equals(isFirstPlay)) {
                    RiverDataMonitor.getInstance().trackSDKRegister(loginType);
                }
                
                // save cache
                if (!isFromCache) {
                    // A reply replayed from the cache is not written back, so a replay by
                    // handleCallbackNetError leaves the stored entry as it was.
                    saveLoginCache(context, loginType, userId, loginResult);
                }
                
                // 返回服务器数据，登入成功
                notifyLoginSuccess(activity, loginType, resultMsg, result, loginCallback);
            }
            else {
                // 登入失败
                clearLoginCache(context, loginType);
                // Always false here, so a rejected server reply is tracked as a login failure, not
                // a registration failure.
                boolean isRegisterFailed = false;
                handleLoginFailed(activity, loginType, isRegisterFailed, loginResultCode, resultMsg, result, loginCallback);
            }
        }
    }
    
    /** A login result for the log, its game and login tokens masked as the requests' logs mask theirs. */
    public static String maskTokens(Object loginResult) {
        // The pattern keeps the key and its separator and replaces the value up to the next quote,
        // comma or closing brace. For example {"GAME_TOKEN":"abc","UID":"7"} becomes
        // {"GAME_TOKEN":"***","UID":"7"}, and GAME_TOKEN=abc, becomes GAME_TOKEN=***,.
        return StringUtils.toJsonString(loginResult).replaceAll("(GAME_TOKEN|LOGIN_TOKEN)(\"?[:=]\"?)[^\",}]*", "$1$2***");
    }
    
    protected void saveLoginCache(Context context, UserType loginType, String userId, JSONObject loginResult) {
        // Caching is on unless the RiverSDK.OpenLoginCache SDK config flag is false. The entry
        // holds the whole reply, not just data, so a replay can run through handleCallbackSuccess
        // unchanged.
        boolean isCache = GameConfigManager.getInstance().getSdkConfig().getBoolData("RiverSDK.OpenLoginCache", true);
        if (!isCache) {
            LogHelper.d(LOG_TAG, "saveLoginCache use cache not open!!");
            return;
        }
        // Migrate-code logins are cached under the anonymous type, not under MIGRATE_CODE.
        UserType realUsedType = loginType == UserType.MIGRATE_CODE ? UserType.ANYNOMOUS_TYPE : loginType;
        LoginCache loginCache = new LoginCache.Builder()
                .setLoginType(realUsedType)
                .setLoginUniqueId(userId)
                .setLoginResult(loginResult).build();
        LoginCacheManager.saveCache(context, loginCache);
    }
    
    protected void clearLoginCache(Context context, UserType loginType) {
        // Called for every rejected reply, so a rejected login drops the cached reply for that
        // type and a later network error cannot replay it.
        LoginCacheManager.clearCache(context, loginType);
    }
    
    protected void notifyLoginSuccess(Activity activity,
            UserType loginType,
            String resultMsg,
            JSONObject result,
            ResultCallback<Map<String, String>> loginCallback) {
        // Flattens data into strings. optString turns a missing key into an empty string, so each
        // listed key is always present in the map. result must be non-null, and the reported code
        // is always 1.
        Map<String, String> loginData = new HashMap<String, String>();
        String uid = result.optString("UID");
        String timeStampNow = result.optString("TIMESTAMP");
        String loginAccount = result.optString("LOGIN_ACCOUNT");
        String gameToken = result.optString("GAME_TOKEN");
        String loginToken = result.optString("LOGIN_TOKEN");
        String sid = result.optString("SID");
        String pid = result.optString("PID");
        String needComplete = result.optString("NEED_COMPLETE");
        String remark = result.optString("REMARK");
        // USER_TYPE comes from the loginType argument, which on a cache replay is the type stored
        // in the cache entry.
        loginData.put("USER_TYPE", loginType.toString());
        loginData.put("UID", uid);
        loginData.put("msg", resultMsg);
        loginData.put("TIMESTAMP", timeStampNow);
        loginData.put("LOGIN_ACCOUNT", loginAccount);
        loginData.put("GAME_TOKEN", gameToken);
        loginData.put("LOGIN_TOKEN", loginToken);
        loginData.put("SID", sid);
        loginData.put("PID", pid);
        loginData.put("NEED_COMPLETE", needComplete);
        loginData.put("REMARK", remark);
        
        loginCallback.onSuccess(1, loginData);
    }

    @ApiMarker
    protected void handleCallbackNetError(Activity activity,
            UserType loginType,
            String userId,
            int code,
            String message,
            ResultCallback<Map<String, String>> loginCallback) {
        // Chooses between an error and a cached replay, in this order: cache disabled gives
        // onError, a migrate code gives onError, a valid entry for the type and unique id is
        // replayed, and anything else gives onError. code and message are passed on unchanged.
        LogHelper.d(LOG_TAG, "handleCallbackNetError activity=" + activity + " type=" + loginType +
                " uniqueId=" + userId +
                " errorCode=" + code + " errorMsg=" + message + " callback=" + loginCallback);
        boolean isCache = GameConfigManager.getInstance().getSdkConfig().getBoolData("RiverSDK.OpenLoginCache", true);
        if (!isCache) {
            LogHelper.d(LOG_TAG, "handleCallbackNetError use cache not open!!");
            loginCallback.onError(code, message);
            return;
        }
        
        if (loginType == UserType.MIGRATE_CODE) {
            // 分享码不使用缓存
            loginCallback.onError(code, message);
            return;
        }

        Context context = activity.getApplicationContext();
        // getValidCache decides what counts as usable; null means there is no entry to replay.
        LoginCache loginCache = LoginCacheManager.getValidCache(context, loginType, userId);
        if (loginCache != null) {
            LogHelper.d(LOG_TAG, "use cache:" + maskTokens(loginCache));
            // Replays through the normal success path with isFromCache true, so the user is logged
            // in from stored data and the entry is not rewritten. A cached reply whose result is
            // not 1 takes the failure branch instead. The cache use is tracked afterwards with the
            // original error message.
            handleCallbackSuccess(activity, loginCache.getLoginType(), userId, loginCache.getLoginResult(), true, loginCallback);
            LoginCacheManager.trackCacheUse(loginType, message, loginCache);
        }
        else {
            // 回调登录失败
            loginCallback.onError(code, message);
        }
        
    }
    
    /**
     * Shows a tip asking for user info. Write opens the web page; Close dismisses the tip and
     * shows the transparent overlay, whose touch reopens this dialog, so the tip keeps coming
     * back. The show event is tracked after show().
     */
    public static void showUserInfoTipDialog(final Activity activity) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        String title = ResourceUtils.getString(activity, "sdk_tip");
        builder.setTitle(title);
        String describe = ResourceUtils.getString(activity, "sdk_require_write_info_text");
        builder.setMessage(describe);
        String writeInfo = ResourceUtils.getString(activity, "sdk_write");
        builder.setPositiveButton(writeInfo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RiverDataMonitor.getInstance().trackViewClick(this, v);
                // The page's outcome comes back through onActivityResult under
                // REQUEST_CODE_WRITE_USER_INFO.
                openWriteUserInfoPage(activity);
                builder.dismiss();
            }
        });
        String close = ResourceUtils.getString(activity, "sdk_close");
        builder.setNegativeButton(close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RiverDataMonitor.getInstance().trackViewClick(this, v);
                builder.dismiss();
                showTransparentView(activity);
            }
        });
        builder.show();
        Map<String, Object> data = new HashMap<String, Object>();
        RiverDataMonitor.getInstance().trackEvent(EVENT_SHOW_USERINFO_TIP_DIALOG, data);
    }
    
    private static void openWriteUserInfoPage(Activity activity) {

        // A null activity is only logged, because the web view has to be started for a result from
        // an Activity.
        if (activity == null) {
            LogHelper.i(LOG_TAG, "openWriteUserInfoPage activity is null!");
            return;
        }

        WebViewLauncher.openWebViewForResult(activity, WebViewUtil.WebType.WRITE_USER_INFO, null, REQUEST_CODE_WRITE_USER_INFO);
    }
    
    private static void showTransparentView(final Activity activity) {
        // The overlay appears when the tip is closed or the info page returns unfinished. Touching
        // it shows the tip dialog again and then dismisses the overlay.
        TransparentDialog dialog = new TransparentDialog(activity, new TransparentDialog.OnTouchCallback() {
            @Override
            public void onTouch(Dialog dialog) {
                showUserInfoTipDialog(activity);
                dialog.dismiss();
            }
        });
        dialog.show();
        Map<String, Object> data = new HashMap<String, Object>();
        RiverDataMonitor.getInstance().trackEvent(EVENT_SHOW_TRANSPARENT_VIEW, data);
    }
    
    @ApiMarker
    protected void handleLoginFailed(Activity activity, UserType loginType, boolean isRegister,
            int code, String msg, JSONObject data, ResultCallback<Map<String, String>> loginCallback) {
        // Tracks the failure with code 10002 and wraps the callback, then picks a recovery.
        // ERROR_CODE 1 on a type accepted by canFallbackToDirectLogin switches to anonymous login,
        // Twitter and Facebook go to their retry handlers, and anything else fails.
        LogHelper.d(LOG_TAG, "loginFailedCallback activity=" + activity + " type=" + loginType + " isRegister="
                + (isRegister ? 1 : 0) + " code=" + code + " msg=" + msg + " data=" + data + " callback=" + loginCallback);
        if (isRegister) {
            RiverDataMonitor.getInstance().trackRegisterFailed(10002, msg);
        } else {
            RiverDataMonitor.getInstance().trackLoginFailed(loginType, 10002, msg);
        }
        // The 0 passed to callback.onFailure below never reaches the caller, because the wrapper
        // reports its captured code and message in its place.
        ResultCallback<Map<String, String>> callback = wrapFailureCallback(code, msg, data, loginCallback);
        if (data != null) {
            // optString gives an empty string when ERROR_CODE is absent, so only an explicit 1
            // takes the fallback.
            String errorCodeValue = data.optString("ERROR_CODE");
            if ("1".equals(errorCodeValue) && canFallbackToDirectLogin(loginType)) {
                handleLoginErrorCode1(activity, loginType, callback);
                return;
            }
            if (loginType == UserType.TWITTER_TYPE) {
                handleTwitterRequestFailed(activity, errorCodeValue, msg, callback);
            } else if (loginType == UserType.FACEBOOK_TYPE) {
                handleFacebookRequestFailed(activity, errorCodeValue, msg, callback);
            } else {
                // Only this code on a NORMAL_TYPE login runs GlobalLoginManager's
                // too-many-failures check before the failure is reported.
                if (code == ERROR_CODE_NORMAL_LOGIN_FAILED && loginType == UserType.NORMAL_TYPE) {
                    GlobalLoginManager.getInstance().checkLoginFailTooMany(activity);
                }
                callback.onFailure(0, msg);
            }
        } else {
            // With no data object the wrapper reports the plain message with no popup fields.
            callback.onFailure(0, msg);
        }
    }
    
    /** 失败时带上弹框信息回调，使用原始的错误码和错误信息 */
    protected ResultCallback wrapFailureCallback(final int errorCode, final String message, final JSONObject data, final ResultCallback<Map<String, String>> loginCallback) {
        // Successes and errors pass straight through. Only onFailure is rewritten, and it ignores
        // its own arguments.
        return new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(int code, Map<String, String> result) {
                loginCallback.onSuccess(code, result);
            }
            
            @Override
            public void onFailure(int code, String errorMsg) {
                // Builds a JSON string from NEED_POPUP, POPUP_BTN_URL and POPUP_BTN_TEXT (each
                // empty when absent) plus msg. For example code -900209, message x and NEED_POPUP
                // 1 give onFailure(-900209, a JSON string with NEED_POPUP 1, empty button fields
                // and msg x).
                if (data != null) {
                    String needPopup = data.optString("NEED_POPUP");
                    String popupBtnUrl = data.optString("POPUP_BTN_URL");
                    String popupBtnText = data.optString("POPUP_BTN_TEXT");
                    JSONObject failureData = new JSONObject();
                    try {
                        failureData.put("NEED_POPUP", needPopup);
                        failureData.put("POPUP_BTN_URL", popupBtnUrl);
                        failureData.put("POPUP_BTN_TEXT", popupBtnText);
                        failureData.put("msg", message);
                        loginCallback.onFailure(errorCode, failureData.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loginCallback.onFailure(errorCode, message);
                    }
                } else {
                    loginCallback.onFailure(errorCode, message);
                }
            }
            
            @Override
            public void onError(int code, String msg) {
                loginCallback.onError(code, msg);
            }
        };
    }
    
    @ApiMarker
    protected void handleLoginErrorCode1(final Activity activity, final UserType loginType, final ResultCallback<Map<String, String>> loginCallback) {
        // Starts an anonymous login with the caller's callback, then signs out of the failed
        // platform with a callback that ignores every outcome. Only the anonymous login's result
        // reaches the caller, and platformLogout is called right after that request is sent.
        LogHelper.d(LOG_TAG, "handleLoginErrorCode1 activity=" + activity + " userType=" + loginType + " callback=" + loginCallback);
        directLogin(activity, loginCallback);
        platformLogout(activity, loginType, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(int code, Map<String, String> data) {
            }
            
            @Override
            public void onFailure(int errorCode, String errorMsg) {
            }
            
            @Override
            public void onError(int code, String msg) {
            }
        });
    }
    
    /** 对Facebook 退出后再次请求拿token失败进行外部处理 */
    @ApiMarker
    protected void handleFacebookRequestFailed(final Activity activity, String errorCode, String msg, final ResultCallback<Map<String, String>> loginCallback) {
        LogHelper.d(LOG_TAG, "handleFacebookRequestFailed activity=" + activity + " errorCode=" + errorCode
                + " msg=" + msg + " callback=" + loginCallback);
        // Only ERROR_CODE 190 retries. It signs out of Facebook and starts a fresh Facebook login
        // with the same wrapped callback once logout reports success; logout failures and errors
        // are forwarded instead.
        if (ERROR_CODE_FACEBOOK_RETRY.equals(errorCode)) {
            platformLogout(activity, UserType.FACEBOOK_TYPE, new ResultCallback<Map<String, String>>() {
                @Override
                public void onSuccess(int code, Map<String, String> data) {
                    platformLogin(activity, UserType.FACEBOOK_TYPE, loginCallback);
                }
                
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    loginCallback.onFailure(errorCode, errorMsg);
                }
                
                @Override
                public void onError(int code, String msg) {
                    loginCallback.onError(code, msg);
                }
            });
        }
        else {
            // Other codes fail, and the wrapper replaces this 0 with the server's code.
            loginCallback.onFailure(0, msg);
        }
    }
    
    /** 对Twitter 退出后再次请求拿token失败进行外部处理 */
    @ApiMarker
    protected void handleTwitterRequestFailed(Activity activity, String errorCode, String msg, ResultCallback<Map<String, String>> loginCallback) {
        LogHelper.d(LOG_TAG, "handleTwitterRequestFailed activity=" + activity + " errorCode=" + errorCode
                + " msg=" + msg + " callback=" + loginCallback);
        // Code 89 triggers a Twitter sign-out with no callback, then starts a new Twitter login at
        // once without waiting for the sign-out to report.
        if (ERROR_CODE_TWITTER_RETRY.equals(errorCode)) {
            thirdPartyLogout(activity, UserType.TWITTER_TYPE, null);
            platformLogin(activity, UserType.TWITTER_TYPE, loginCallback);
        }
        else {
            loginCallback.onFailure(0, msg);
        }
    }
    
    public boolean hasSavedAccount(Context context) {
        return GlobalLoginDao.getInstance().hasSavedAccount(context);
    }
    
    @ApiMarker
    public void logout(Context context, UserType userType, ResultCallback<Map<String, String>> callback) {
        // Clears the session, the user-info cache and stored login data before the platform
        // sign-out starts; the callback's outcome comes from platformLogout.
        LogHelper.d(LOG_TAG, "logout context=" + context + " userType=" + userType + " callback=" + callback);
        clearLoginInfo(context);
        platformLogout(context, userType, callback);
    }
    
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first; the branches below only handle this class's
        // request codes.
        super.onActivityResult(activity, requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_WRITE_USER_INFO) {
            // Finishing the page records the completion event; any other result code shows the
            // overlay so the tip can come back.
            if (resultCode == GlobalJSMethod.RESULT_FINISH_USER_INFO) {
                Map<String, Object> eventData = new HashMap<String, Object>();
                RiverDataMonitor.getInstance().trackEvent(EVENT_COMPLETE_USER_INFO, eventData);
            } else {
                showTransparentView(activity);
            }
        } else if (requestCode == REQUEST_CODE_CUSTOM_DIALOG) {
            // Result codes other than these two are ignored under REQUEST_CODE_CUSTOM_DIALOG.
            if (resultCode == RESULT_CODE_USERINFO_TIP) {
                showUserInfoTipDialog(activity);
            } else if (resultCode == RESULT_CODE_CUSTOM_DIALOG) {
                CustomDialogManager.getInstance().fetchDialogConfig(activity);
            }
        }
    }
    
    /**
     * Resets the in-memory session and user info, then the stored login data, and marks the stored
     * state as logged out with user type NULL_TYPE.
     */
    protected void clearLoginInfo(Context context) {
        // 清除掉session 信息
        UserSession.getInstance().clearSession();
        GlobalUserInfo.getInstance().clearCache();
        // 清除掉cache 数据
        GlobalLoginDao.getInstance().clearLoginData(context);
        GlobalLoginDao.getInstance().setLoginStatus(context, false);
        GlobalLoginDao.getInstance().setUserType(context, UserType.NULL_TYPE);
    }
    
    /**
     * 退出對應授權平臺
     *
     * @param context
     * @param userType
     * @param callback
     */
    @ApiMarker
    public void platformLogout(Context context, UserType userType, ResultCallback<Map<String, String>> callback) {
        LogHelper.d(LOG_TAG, "platformLogout context=" + context + " userType=" + userType + " callback=" + callback);
        Map<String, String> data = new HashMap<String, String>();
        // context must be an Activity, since it is cast without a check before the switch.
        Activity activity = (Activity) context;
        switch (userType) {
        // Facebook falls through to Twitter: both call thirdPartyLogout with the callback and then
        // report success here as well.
        case FACEBOOK_TYPE:
            // facebook 退出
        case TWITTER_TYPE:
            // twitter退出
            thirdPartyLogout(activity, userType, callback);
            if (callback != null) {
                callback.onSuccess(1, data);
            }
            break;
        // Google and LINE pass the callback only to thirdPartyLogout and report nothing here
        // themselves.
        case GOOGLE_TYPE:
            // google退出
            thirdPartyLogout(activity, userType, callback);
            break;
        case LINE_TYPE:
            thirdPartyLogout(activity, userType, callback);
            break;
        // Naver signs out and then reports success here, like Facebook and Twitter.
        case NAVER_TYPE:
            thirdPartyLogout(activity, userType, callback);
            if (callback != null) {
                callback.onSuccess(1, data);
            }
            break;
        // Types with no platform session, such as anonymous, normal and migrate-code logins,
        // succeed at once with an empty map. A null callback is skipped in the branches that call
        // it here.
        default:
            if (callback != null) {
                callback.onSuccess(1, data);
            }
            break;
        }
    }
    
    /**
     * Empty, so the request is dropped and the SDKCallback is never called.
     */
    public void handleRequest(Activity activity, int code, String data, SDKCallback callback) {
    }
}
