/*
 * Binds and unbinds Facebook, Google, Twitter, LINE and Naver accounts for the current SDK user
 * through server requests, from one lazily created singleton. bindAccount and unbindAccount first
 * log out of the platform through GlobalLoginManager and continue only on success, to the
 * inherited bind or to unbind. unbind picks a per-platform endpoint. Each request signs a
 * separator-free concatenation of tokens, session values, game code, timestamp and secret key, and
 * sends its fields in a Bundle through NetManager. Parsed responses go to handleBindResult or
 * handleUnbindResult, which store the returned data through GlobalLoginDao and report bind states
 * read from GlobalUserInfo.
 */
package com.lanrato.riversdk.global.login.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.login.base.BaseBindManager;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;
import com.lanrato.riversdk.global.model.GlobalUserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 帐号绑定与解绑
 */
public class GlobalBindManagerImpl extends BaseBindManager {

    public static final String LOG_TAG = "GlobalBindManagerImpl";

    /**
     * volatile makes the instance written inside the synchronized block visible to threads that
     * read it in the unlocked first check.
     */
    private volatile static GlobalBindManagerImpl instance = null;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private GlobalBindManagerImpl() {

    }

    public static GlobalBindManagerImpl getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from creating two instances.
        if (null == instance) {
            synchronized (GlobalBindManagerImpl.class) {
                if (null == instance) {
                    instance = new GlobalBindManagerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * The type chooses both the platform that is logged out first and, through unbind, the server
     * endpoint that is called afterwards.
     */
    public void unbindAccount(final Activity activity, final UserType type, final ResultCallback<Map<String, String>> callback) {
        /**
         * 先注销第三方平台登录，成功后再继续处理
         * */
        GlobalLoginManager.getInstance().platformLogout(activity, type, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(int code, Map<String, String> msg) {
                performUnbind(activity, type, callback);
            }

            @Override
            public void onFailure(int code, String msg) {
                // Logout failure and error are passed to the caller with the logout's own code and
                // message, and no server unbind is sent.
                callback.onFailure(code, msg);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    private void performUnbind(Activity activity, UserType type, ResultCallback<Map<String, String>> callback) {
        unbind(activity, type, callback);
    }

    /**
     * 先注销第三方平台登录，成功后按平台请求服务器
     *
     * @param type 帐号类型
     */
    public void bindAccount(final Activity activity, final UserType type, final ResultCallback<Map<String, String>> callback) {
        // Same order as unbindAccount. bind runs only after the platform logout reports
        // success.
        GlobalLoginManager.getInstance().platformLogout(activity, type, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(int code, Map<String, String> msg) {
                // The caller's callback is handed to the inherited bind unchanged, so the final
                // result comes from the bind flow and not from the logout.
                bind(activity, type, callback);
            }

            @Override
            public void onFailure(int code, String msg) {
                // As with unbinding, a logout failure or error ends the flow with the logout's own
                // code and message.
                callback.onFailure(code, msg);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    @Override
    public void unbind(Activity activity, UserType type, final ResultCallback<Map<String, String>> callback) {
        // Each supported type maps to one unbind path under GlobalConfig.getBaseUrl(). Any other
        // type, such as anonymous, falls through: no request is sent and the callback is not
        // called.
        switch (type) {
            case FACEBOOK_TYPE:
                unbindFacebook(activity, callback);
                break;
            case GOOGLE_TYPE:
                unbindGoogle(activity, callback);
                break;
            case TWITTER_TYPE:
                unbindTwitter(activity, callback);
                break;
            case LINE_TYPE:
                unbindLine(activity, callback);
                break;
            case NAVER_TYPE:
                unbindNaver(activity, callback);
                break;
            default:
                break;
        }
    }

    /**
     * 删除绑定
     */
    private void unbindFacebook(Activity activity, ResultCallback<Map<String, String>> callback) {
        String subUrl = "facebook/sdk_unbind";
        // The URL is the base URL with a platform path appended, for example base +
        // facebook/sdk_unbind. The five unbind helpers differ only in this path and the type they
        // pass on.
        String serverUrl = GlobalConfig.getBaseUrl() + subUrl;
        requestServerUnbind(activity, serverUrl, UserType.FACEBOOK_TYPE, callback);
    }

    /**
     * 删除绑定
     */
    private void unbindGoogle(Activity activity, ResultCallback<Map<String, String>> callback) {
        String subUrl = "google/sdk_unbind";
        String serverUrl = GlobalConfig.getBaseUrl() + subUrl;
        requestServerUnbind(activity, serverUrl, UserType.GOOGLE_TYPE, callback);
    }

    /**
     * 删除绑定
     */
    private void unbindTwitter(Activity activity, ResultCallback<Map<String, String>> callback) {
        String subUrl = "twitter/sdk_unbind";
        String serverUrl = GlobalConfig.getBaseUrl() + subUrl;
        requestServerUnbind(activity, serverUrl, UserType.TWITTER_TYPE, callback);
    }

    /**
     * LINE and Naver follow the same pattern as the others: a fixed path appended to the base URL,
     * then the shared requestServerUnbind.
     */
    private void unbindLine(Activity activity, ResultCallback<Map<String, String>> callback) {
        String subUrl = "line/sdk_unbind";
        String serverUrl = GlobalConfig.getBaseUrl() + subUrl;
        requestServerUnbind(activity, serverUrl, UserType.LINE_TYPE, callback);
    }

    private void unbindNaver(Activity activity, ResultCallback<Map<String, String>> callback) {
        String subUrl = "naver/sdk_unbind";
        String serverUrl = GlobalConfig.getBaseUrl() + subUrl;
        requestServerUnbind(activity, serverUrl, UserType.NAVER_TYPE, callback);
    }

    /**
     * 请求服务器facebook帐号绑定
     */
    @Override
    protected void requestServerFacebookBind(final Activity activity, String serverUrl, String accessToken, String businessToken, boolean isChangeBinding, final ResultCallback<Map<String, String>> callback) {
        LogHelper.i(LOG_TAG, "requestServerFacebookBind");
        // The bind platform label is stored in the session before the request goes out, so it
        // stays set even if the request later fails.
        UserSession.getInstance().setBindPlatform("fb");
        // Game id, game code, app id and secret key come from the game config, while uid, login
        // token and server id are read from the current session at call time.
        String gameId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        String gameServerId = UserSession.getInstance().getServerId();

        // One timestamp value feeds both the sign input and the timeStamp parameter, so the two
        // always agree within a request.
        String timeStamp = ActivityUtils.getTimestamp();
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        String fbAppId = GameConfigManager.getInstance().getGameConfig().getStringData("FACEBOOK_APP_ID");
        //1.facebook appId 2.businessToken 3.accessToken 4.uid 5.loginToken 6.gameCode 7.timeStamp 8.secretKey
        String uid = UserSession.getInstance().getUid();
        String loginToken = UserSession.getInstance().getLoginToken();
        StringBuilder sb = new StringBuilder();
        // The sign input follows the numbered order above with no separators. Reordering, adding
        // or dropping a value changes the sign, and a null value is appended as the text null.
        sb.append(fbAppId).append(businessToken).append(accessToken).append(uid).append(loginToken).append(gameCode).append(timeStamp).append(secretKey);
        String sign = SignUtils.generateSign(sb.toString());
        Bundle requestParams = new Bundle();
        requestParams.putString("timeStamp", timeStamp);
        requestParams.putString("accessToken", accessToken);
        requestParams.putString("businessToken", businessToken);
        requestParams.putString("appId", fbAppId);
        requestParams.putString("loginToken", loginToken);
        requestParams.putString("uid", uid);
        requestParams.putString("sign", sign);
        requestParams.putString("type", "1");
        requestParams.putString("gameServerId", gameServerId);
        requestParams.putString("gameId", gameId);
        requestParams.putString("gameCode", gameCode);
        RequestEntity requestEntity = RequestEntity.obtain(requestParams);

        String url = GlobalConfig.getBaseUrl() + "facebook/sdk_bind";
        // A parsed response goes to handleBindResult, which checks the result code itself and tags
        // the outcome with the Facebook type.
        NetManager.getInstance().request(activity, url, requestEntity, true, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                handleBindResult(activity, response, UserType.FACEBOOK_TYPE, callback);
            }

            @Override
            public void callbackError(String msg) {
                // Request errors reach the caller through onError with the fixed code 10001.
                // Server-side rejections instead come through onFailure with code 0.
                callback.onError(10001, msg);
            }
        });
    }

    /**
     * 请求服务器google帐号绑定
     */
    @Override
    protected void requestServerGoogleBind(final Activity activity, String serverUrl, String authCode, String idToken, boolean isChangeBinding, final ResultCallback<Map<String, String>> callback) {
        LogHelper.d(LOG_TAG, "requestServerGoogleBind");
        UserSession.getInstance().setBindPlatform("google");
        String gameId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String gameServerId = UserSession.getInstance().getServerId();
        String timeStamp = ActivityUtils.getTimestamp();
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        String uid = UserSession.getInstance().getUid();
        String loginToken = UserSession.getInstance().getLoginToken();

        StringBuilder sb = new StringBuilder();
        // The Google sign input is authCode and idToken followed by the shared tail of uid,
        // loginToken, gameCode, timeStamp and secretKey. The secret key enters only the sign and
        // is not sent as a parameter.
        sb.append(authCode).append(idToken).append(uid).append(loginToken).append(gameCode).append(timeStamp).append(secretKey);
        String sign = SignUtils.generateSign(sb.toString());

        Bundle requestParams = new Bundle();
        requestParams.putString("timeStamp", timeStamp);
        requestParams.putString("idToken", idToken);
        requestParams.putString("code", authCode);
        requestParams.putString("uid", uid);
        requestParams.putString("loginToken", loginToken);
        requestParams.putString("sign", sign);
        requestParams.putString("type", "1");
        requestParams.putString("gameServerId", gameServerId);
        requestParams.putString("gameId", gameId);
        requestParams.putString("gameCode", gameCode);
        RequestEntity requestEntity = RequestEntity.obtain(requestParams);

        String url = GlobalConfig.getBaseUrl() + "google/sdk_bind";
        NetManager.getInstance().request(activity, url, requestEntity, true, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                handleBindResult(activity, response, UserType.GOOGLE_TYPE, callback);
            }

            @Override
            public void callbackError(String msg) {
                callback.onError(10001, msg);
            }
        });
    }

    /**
     * 请求服务器twitter帐号绑定
     */
    @Override
    protected void requestServerTwitterBind(final Activity activity, String serverUrl, String userId, String authToken,
                                            String authSecret, boolean isChangeBinding, final ResultCallback<Map<String, String>> callback) {
        LogHelper.i(LOG_TAG, "requestServerTwitterBind");
        UserSession.getInstance().setBindPlatform("tw");
        String gameId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        String gameServerId = UserSession.getInstance().getServerId();

        String timeStamp = ActivityUtils.getTimestamp();
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        String uid = UserSession.getInstance().getUid();
        String loginToken = UserSession.getInstance().getLoginToken();

        StringBuilder sb = new StringBuilder();
        // Twitter signs authToken and then authSecret ahead of the same shared tail used by the
        // other binds.
        sb.append(authToken).append(authSecret).append(uid).append(loginToken).append(gameCode).append(timeStamp).append(secretKey);
        String sign = SignUtils.generateSign(sb.toString());

        Bundle requestParams = new Bundle();
        requestParams.putString("timeStamp", timeStamp);
        requestParams.putString("uid", uid);
        requestParams.putString("loginToken", loginToken);
        requestParams.putString("authToken", authToken);
        requestParams.putString("authSecret", authSecret);
        requestParams.putString("sign", sign);
        requestParams.putString("type", "1");
        requestParams.putString("gameServerId", gameServerId);
        requestParams.putString("gameId", gameId);
        requestParams.putString("gameCode", gameCode);
        RequestEntity requestEntity = RequestEntity.obtain(requestParams);

        String url = GlobalConfig.getBaseUrl() + "twitter/sdk_bind";
        NetManager.getInstance().request(activity, url, requestEntity, true, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                handleBindResult(activity, response, UserType.TWITTER_TYPE, callback);
            }

            @Override
            public void callbackError(String msg) {
                callback.onError(10001, msg);
            }
        });
    }

    /**
     * 请求服务器LINE帐号绑定
     */
    @Override
    protected void requestServerForLine(final Activity activity, String serverUrl, String accessToken, boolean isChangeBinding, final ResultCallback<Map<String, String>> callback) {
        LogHelper.i(LOG_TAG, "requestServerForLine");
        UserSession.getInstance().setBindPlatform("line");
        String gameId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        String gameServerId = UserSession.getInstance().getServerId();

        String timeStamp = ActivityUtils.getTimestamp();
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        String uid = UserSession.getInstance().getUid();
        String loginToken = UserSession.getInstance().getLoginToken();

        StringBuilder sb = new StringBuilder();
        // LINE signs only its accessToken ahead of the shared tail of uid, loginToken, gameCode,
        // timeStamp and secretKey.
        sb.append(accessToken).append(uid).append(loginToken).append(gameCode).append(timeStamp).append(secretKey);
        String sign = SignUtils.generateSign(sb.toString());

        Bundle requestParams = new Bundle();
        requestParams.putString("timeStamp", timeStamp);
        requestParams.putString("uid", uid);
        requestParams.putString("loginToken", loginToken);
        requestParams.putString("accessToken", accessToken);
        requestParams.putString("sign", sign);
        requestParams.putString("type", "1");
        requestParams.putString("gameServerId", gameServerId);
        requestParams.putString("gameId", gameId);
        requestParams.putString("gameCode", gameCode);
        RequestEntity requestEntity = RequestEntity.obtain(requestParams);

        String url = GlobalConfig.getBaseUrl() + "line/sdk_bind";
        NetManager.getInstance().request(activity, url, requestEntity, true, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                handleBindResult(activity, response, UserType.LINE_TYPE, callback);
            }

            @Override
            public void callbackError(String msg) {
                callback.onError(10001, msg);
            }
        });
    }

    @Override
    protected void requestServerForNaver(final Activity activity, String accessToken, boolean isChangeBinding, final ResultCallback<Map<String, String>> callback) {
        LogHelper.i(LOG_TAG, "requestServerForNaver");
        UserSession.getInstance().setBindPlatform("naver");
        String gameId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        String gameServerId = UserSession.getInstance().getServerId();

        String timeStamp = ActivityUtils.getTimestamp();
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        String uid = UserSession.getInstance().getUid();
        String loginToken = UserSession.getInstance().getLoginToken();

        StringBuilder sb = new StringBuilder();
        // The sign layout is identical to LINE's; only the platform label, the endpoint and the
        // result type differ.
        sb.append(accessToken).append(uid).append(loginToken).append(gameCode).append(timeStamp).append(secretKey);
        String sign = SignUtils.generateSign(sb.toString());

        Bundle requestParams = new Bundle();
        requestParams.putString("timeStamp", timeStamp);
        requestParams.putString("uid", uid);
        requestParams.putString("loginToken", loginToken);
        requestParams.putString("accessToken", accessToken);
        requestParams.putString("sign", sign);
        requestParams.putString("type", "1");
        requestParams.putString("gameServerId", gameServerId);
        requestParams.putString("gameId", gameId);
        requestParams.putString("gameCode", gameCode);
        RequestEntity requestEntity = RequestEntity.obtain(requestParams);

        String url = GlobalConfig.getBaseUrl() + "naver/sdk_bind";
        NetManager.getInstance().request(activity, url, requestEntity, true, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                handleBindResult(activity, response, UserType.NAVER_TYPE, callback);
            }

            @Override
            public void callbackError(String msg) {
                callback.onError(10001, msg);
            }
        });
    }

    /**
     * 请求服务器解绑
     *
     * @param url  解绑地址
     * @param type 解绑的类型
     */
    private void requestServerUnbind(final Activity activity, String url, final UserType type, final ResultCallback<Map<String, String>> callback) {
        LogHelper.i(LOG_TAG, "requestServerUnbind");
        String gameId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        // Unbind reads the same config and session values as binding, but sends no platform token
        // and no type field.
        String gameServerId = UserSession.getInstance().getServerId();

        final String timeStamp = ActivityUtils.getTimestamp();    //当前时间戳
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");   //游戏秘钥
        String uid = UserSession.getInstance().getUid();
        String loginToken = UserSession.getInstance().getLoginToken();

        //生成sign：uid + loginToken + gameCode + timeStamp + secretKey
        StringBuilder sb = new StringBuilder();
        // Without a platform token, the unbind sign is the same for every platform given the same
        // session, game code and timestamp.
        sb.append(uid).append(loginToken).append(gameCode).append(timeStamp).append(secretKey);
        String sign = SignUtils.generateSign(sb.toString());
        Bundle requestParams = new Bundle();
        requestParams.putString("timeStamp", timeStamp);
        requestParams.putString("uid", uid);
        requestParams.putString("sign", sign);
        requestParams.putString("loginToken", loginToken);
        requestParams.putString("gameServerId", gameServerId);
        requestParams.putString("gameId", gameId);
        requestParams.putString("gameCode", gameCode);
        RequestEntity requestEntity = RequestEntity.obtain(requestParams);

        NetManager.getInstance().request(activity, url, requestEntity, true, new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject response) {
                // The response is handled with the application context rather than the Activity,
                // since only storage needs a context here.
                handleUnbindResult(activity.getApplicationContext(), response, type, callback);
            }

            @Override
            public void callbackError(String msg) {
                // Network errors use onError with 10001, the same as the bind requests.
                callback.onError(10001, msg);
            }
        });
    }

    /**
     * 处理绑定结果，成功时本地保存绑定信息
     */
    private void handleBindResult(Activity activity, JSONObject response, UserType userType, ResultCallback<Map<String, String>> callback) {
        // optInt returns 0 for a missing or non-numeric result, so only an explicit 1 counts as
        // success. The data object may be null and is passed on as is.
        int resultCode = response.optInt("result");
        String content = response.optString("msg");
        JSONObject dataJson = response.optJSONObject("data");
        if (resultCode == 1) {
            // The returned data is saved before onSuccess is called.
            GlobalLoginDao.getInstance().saveBindAccounts(activity.getApplicationContext(), userType, dataJson);
            Map<String, String> resultMap = buildResultMap(userType, content, dataJson);
            // Success always reports code 1 with the map from buildResultMap, which is empty when
            // the response had no data object.
            callback.onSuccess(1, resultMap);
        } else {
            // Failure keeps the server's msg and the data object so the Twitter path can inspect
            // ERROR_CODE.
            handleBindFailure(activity, userType, content, dataJson, callback);
        }
    }

    /**
     * 处理绑定失败
     * @param activity
     * @param userType
     * @param content
     * @param dataJson
     * @param callback
     */
    private void handleBindFailure(Activity activity, UserType userType, String content, JSONObject dataJson, ResultCallback<Map<String, String>> callback) {
        // Only Twitter gets a special path; every other platform reports onFailure with code 0 and
        // the server's msg.
        if (userType == UserType.TWITTER_TYPE) {
            handleTwitterBindError(activity, dataJson, content, callback);
        } else {
            callback.onFailure(0, content);
        }
    }

    private void handleTwitterBindError(Activity activity, JSONObject dataJson, String content, ResultCallback<Map<String, String>> callback) {
        if (dataJson != null) {
            // ERROR_CODE is compared as a string with
            // GlobalBaseLoginManager.ERROR_CODE_TWITTER_RETRY. Any other value ends in onFailure
            // with code 0 and the server's msg.
            String errorCode = dataJson.optString("ERROR_CODE");
            /**
             * ERROR_CODE 为 89 时清除 twitter 绑定后重试
             */
            if (GlobalBaseLoginManager.ERROR_CODE_TWITTER_RETRY.equals(errorCode)) {
                // clearBinding gets no callback, so the bind starts again as soon as the call
                // returns, without any result from it.
                clearBinding(activity, UserType.TWITTER_TYPE, null);
                // The retry passes the original callback, so the caller receives the outcome of
                // the second bind instead of the first failure.
                bind(activity, UserType.TWITTER_TYPE, callback);
            } else {
                callback.onFailure(0, content);
            }
        } else {
            // A failure response without a data object cannot carry ERROR_CODE, so it ends here
            // with code 0.
            callback.onFailure(0, content);
        }
    }

    /**
     * 处理解绑结果：解绑的是当前登录平台时先设为匿名账号
     * @param response
     */
    private void handleUnbindResult(Context context, JSONObject response, UserType type, ResultCallback<Map<String, String>> callback) {
        int resultCode = response.optInt("result");
        String content = response.optString("msg");
        JSONObject dataJson = response.optJSONObject("data");
        if (resultCode == 1) {
            // Unbind stores the returned data through the same saveBindAccounts call that binding
            // uses, keyed by the unbound type.
            GlobalLoginDao.getInstance().saveBindAccounts(context, type, dataJson);
            Map<String, String> resultMap = buildResultMap(type, content, dataJson);
            // Example: a user logged in with Google who unbinds Google gets ISLOGOUT 1 and the
            // session type becomes anonymous. Unbinding Facebook in that state gives ISLOGOUT 0
            // and leaves the session type as Google.
            if (type == UserSession.getInstance().getUserType()) { //只有解绑的平台为用户当前登录平台才进行注销登录
                // ISLOGOUT is added even when buildResultMap returned an empty map, so a response
                // without data yields a map holding only ISLOGOUT.
                resultMap.put("ISLOGOUT", "1");
                // Only the in-memory session type changes here; this method does not touch the
                // type saved in GlobalLoginDao.
                UserSession.getInstance().setUserType(UserType.ANYNOMOUS_TYPE);
            } else {
                resultMap.put("ISLOGOUT", "0");
            }
            callback.onSuccess(1, resultMap);
        } else {
            // A failed unbind stores nothing, leaves the session type alone and reports code 0
            // with the server's msg.
            callback.onFailure(0, content);
        }

    }

    private Map<String, String> buildResultMap(UserType userType, String content, JSONObject dataJson) {
        Map<String, String> resultMap = new HashMap<String, String>();
        // The map is filled from GlobalUserInfo, not from dataJson. dataJson only decides whether
        // anything is filled, and a null one gives an empty map without msg.
        if (dataJson == null) {
            return resultMap;
        }
        // msg is added only when data is present, so a response without data carries no message in
        // the success map.
        resultMap.put("msg", content);
        String isBindGP = GlobalUserInfo.getInstance().getGpBindState();
        String gpName = GlobalUserInfo.getInstance().getGpName();
        // Each platform adds a bind-state entry and a name entry, so a response with data gives
        // eleven entries, msg included.
        resultMap.put("IS_BIND_GP", isBindGP);
        resultMap.put("GP_NAME", gpName);
        String isBindFB = GlobalUserInfo.getInstance().getFbBindState();
        String fbName = GlobalUserInfo.getInstance().getFbName();
        resultMap.put("IS_BIND_FB", isBindFB);
        resultMap.put("FB_NAME", fbName);
        String isBindTW = GlobalUserInfo.getInstance().getTwBindState();
        String twName = GlobalUserInfo.getInstance().getTwName();
        resultMap.put("IS_BIND_TW", isBindTW);
        resultMap.put("TW_NAME", twName);

        String isBindLINE = GlobalUserInfo.getInstance().getLineBindState();
        String lineName = GlobalUserInfo.getInstance().getLineName();
        resultMap.put("IS_BIND_LINE", isBindLINE);
        resultMap.put("LINE_NAME", lineName);

        String isBindNAVER = GlobalUserInfo.getInstance().getNaverBindState();
        String naverName = GlobalUserInfo.getInstance().getNaverName();
        resultMap.put("IS_BIND_NAVER", isBindNAVER);
        resultMap.put("NAVER_NAME", naverName);

        return resultMap;
    }

}
