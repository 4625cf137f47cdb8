/*
 * Wraps the game-server and SDK-server calls made during start-up and play: entering a server with
 * a role, game verification, uploading the push token, counting notification clicks and fetching
 * the SDK init config. Each method builds a Bundle from the game config, the user session and its
 * arguments, wraps it in a RequestEntity, and posts it through NetManager. An anonymous
 * JsonCallback then maps the JSON "result" field onto the caller's ResultCallback. The two
 * game-server calls also attach a timestamp and a sign computed from config values including
 * SECRETKEY. A "result" of 1 means success. Transport errors always arrive through onError with
 * 10001, while server rejections go to onFailure(0) in some methods and onError(0) in others.
 */
package com.lanrato.riversdk.global.business;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.model.ServerRoleInfo;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.global.config.GlobalConfig;

import org.json.JSONObject;

public class BusinessCallUtil {
    public static final String TAG = "BusinessCallUtil";

    /**
     * 进入游戏区服角色信息上报
     * 游戏数据统计上报
     * @param activity 当前activity引用
     * @param serverCode 区服Id
     * @param roleId 角色Id
     * @param roleName 角色名称
     * @param callback 结果回调
     */
    public static void reportServerCode(final Activity activity, final String serverCode, final String roleId,
                                        final String roleName, final ResultCallback<JSONObject> callback){
        LogHelper.i(TAG, "reportServerCode serverCode=" + serverCode + " roleId=" + roleId + " roleName=" + roleName);

        // The three loose values are wrapped into a ServerRoleInfo so both entry points share one
        // request path. Level, VIP, diamonds and castle fields come from whatever that constructor
        // leaves in them.
        ServerRoleInfo roleInfo =  new ServerRoleInfo(serverCode, roleId, roleName);
        reportServerCodeAndRoleInfo(activity, roleInfo, callback);
    }

    /**
     * 进入游戏区服角色信息上报
     * 游戏数据统计上报
     * @param activity 当前activity引用
     * @param roleData 服务器区服和角色信息
     * @param callback 结果回调
     */
    @ApiMarker
    public static void reportServerCodeAndRoleInfo(final Activity activity, final ServerRoleInfo roleData,
                                                   final ResultCallback<JSONObject> callback) {
        LogHelper.i(TAG, "reportServerCodeAndRoleInfo roleData=" + (roleData == null ? "NULL" : roleData.toString()));

        // Login account and user id come from the current session, so this call expects a
        // logged-in user.
        String loginName = UserSession.getInstance().getLoginAccount();
        String uid = UserSession.getInstance().getUserId();
        String timestamp = ActivityUtils.getTimestamp();
        String gameCode = GameConfigManager.getInstance().getSdkConfig().getStringData("GAMECODE");
        String gameId = GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getSdkConfig().getStringData("SECRETKEY");
        // The sign covers loginName, uid, gameCode, timestamp and secretKey, joined in this order.
        // The same timestamp string is sent as "timeStamp", so both values must come from this one
        // call; changing the order or the fields changes the signature.
        String sign = SignUtils.sign(loginName + uid + gameCode + timestamp + secretKey);

        Bundle requstParams = new Bundle();
        requstParams.putString("gameId", gameId);
        requstParams.putString("gameCode", gameCode);
        requstParams.putString("timeStamp", timestamp);
        requstParams.putString("sign", sign);
        // The server id and every role field below are read from roleData without a check.
        requstParams.putString("gameServerId", roleData.getServerId());
        requstParams.putString("loginName", loginName);
        requstParams.putString("uid", uid);

        requstParams.putString("roleId", roleData.getRoleId());
        requstParams.putString("roleName", roleData.getRoleName());
        requstParams.putString("roleLevel", roleData.getRoleLevel());
        requstParams.putString("vipLevel", roleData.getVipLevel());

        requstParams.putString("diamonds", roleData.getDiamonds());
        requstParams.putString("castleLevel", roleData.getCastleLevel());

        final RequestEntity entity = RequestEntity.obtain(requstParams);

        // Role reports go to the game host's add_server path, not the SDK base URL.
        final String url = GlobalConfig.getGameBaseUrl() + "add_server";
        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.w(TAG, "reportServerCodeAndRoleInfo callbackSuccess result:" + StringUtils.valueOf(result));

                if(result != null) {
                    int errorCode = result.optInt("result");
                    String msg = result.optString("msg");

                    if (errorCode == 1) {
                        LogHelper.i(TAG, "reportServerCodeAndRoleInfo Enter Server Success!");
                        callback.onSuccess(1, result.optJSONObject("data"));
                    }else{
                        LogHelper.i(TAG, "reportServerCodeAndRoleInfo fail msg = " + msg);
                        // A server rejection always reports status 0, whatever the response
                        // carries, with the server's msg.
                        callback.onFailure(0, msg);
                    }
                }
            }

            @Override
            public void callbackError(String ex) {
                LogHelper.e(TAG, "reportServerCodeAndRoleInfo error :" + ex);
                // 10001 marks a transport error from NetManager, as in the other methods of this
                // class.
                callback.onError(10001, ex);
            }
        };

        // This call uses the four-argument doPost, while the other posts in this class pass an
        // explicit boolean flag.
        NetManager.getInstance().doPost(activity, url , entity, jsonCallback);
    }

    /**
     * 请求游戏配置信息
     * @param activity 当前activity引用
     * @param callback 结果回调
     */
    public static void requestServerGameVerify(final Activity activity, final ResultCallback<JSONObject> callback) {
        LogHelper.i(TAG, "requestServerGameVerify");

        String timestamp= ActivityUtils.getTimestamp();
        String gameCode = GameConfigManager.getInstance().getSdkConfig().getStringData("GAMECODE");
        String gameId = GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getSdkConfig().getStringData("SECRETKEY");

        // This sign covers only gameId, timestamp and secretKey; it has no user fields, so it can
        // be computed before login.
        String sign = SignUtils.sign(gameId + timestamp + secretKey);


        Bundle requstParams = new Bundle();

        requstParams.putString("gameId", gameId);
        requstParams.putString("gameCode", gameCode);
        requstParams.putString("timeStamp", timestamp);
        requstParams.putString("sign", sign);

        RequestEntity entity = RequestEntity.obtain(requstParams);

        final String url = GlobalConfig.getGameBaseUrl() + "game_verify";
        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.w(TAG, "requestServerGameVerify callbackSuccess result:" + StringUtils.valueOf(result));

                if(result != null) {
                    int errorCode = result.optInt("result");
                    String msg = result.optString("msg");
                    JSONObject data = result.optJSONObject("data");

                    // Success here also requires a "data" object. A result of 1 without data is
                    // reported as onFailure(0, msg), so onSuccess never receives null in this
                    // method.
                    if (errorCode == 1 && data != null) {
                        callback.onSuccess(1, data);
                    }else{
                        callback.onFailure(0, msg);
                    }
                }
            }

            @Override
            public void callbackError(String ex) {
                LogHelper.e(TAG, "requestServerGameVerify error :" + ex);
                callback.onError(10001, ex);
            }
        };
        // The extra true argument differs from the false passed by the SDK-host calls below; the
        // callback logic is the same either way.
        NetManager.getInstance().doPost(activity, url, entity, true, jsonCallback);
    }

    /**
     * 上报FirebaseToken
     * @param context
     * @param token
     */
    public static void uploadTokenToServer(Context context, String token, final ResultCallback<String> callback){

        LogHelper.i(TAG, "uploadTokenToServer firebaseToken=" + token);

        final String gameId = GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID");
        String loginName = UserSession.getInstance().getLoginAccount();
        String userId = UserSession.getInstance().getUserId();
        // The sender id is read from the string resource gcm_defaultSenderId and sent as
        // "firebaseProjectId".
        String firebaseSenderId = ResourceUtils.getString(context, "gcm_defaultSenderId");

        Bundle params = new Bundle();
        params.putString("gameId", gameId);
        params.putString("loginAccount", loginName);
        params.putString("devicePlate", "android");
        params.putString("firebaseToken", token);
        params.putString("userId", userId);
        // No timestamp or sign is added, so this request carries only plain session and token
        // fields.
        params.putString("firebaseProjectId", firebaseSenderId);

        RequestEntity entity = RequestEntity.obtain(params);

        String url = GlobalConfig.getSdkBaseUrl() + "game_message/collect_token";

        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.w(TAG, "uploadFirebaseTokenToServer callbackSuccess result:" + StringUtils.valueOf(result));
                if(result != null) {
                    int errorCode = result.optInt("result");
                    String msg = result.optString("msg");

                    if (errorCode == 1) {
                        callback.onSuccess(1, msg);
                    }else{
                        // Rejections go to onError with 0 rather than onFailure. Callers tell them
                        // apart from transport errors (10001) only by that code.
                        callback.onError(0, msg);
                    }
                }
            }

            @Override
            public void callbackError(String ex) {
                LogHelper.e(TAG, "uploadFirebaseTokenToServer error :" + ex);
                callback.onError(10001, ex);
            }
        };
        NetManager.getInstance().doPost(context, url, entity, false, jsonCallback);
    }

    /**
     * 获取sendId上报游戏推送点击数
     * @param sendId
     * @param callback
     */
    @ApiMarker
    public static void statisticNotificationClick(Context context, String sendId, final ResultCallback<String> callback){

        Bundle param = new Bundle();
        // Only the SEND_ID parameter is sent, with no game id or session fields, so this call can
        // run before login.
        param.putString("SEND_ID", sendId);
        RequestEntity entity = RequestEntity.obtain(param);
        String url = GlobalConfig.getSdkBaseUrl() + "game_message/open_times";

        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {

            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.w(TAG, "statisticNotificationClick callbackSuccess result:" + StringUtils.valueOf(result));
                if(result != null) {
                    int errorCode = result.optInt("result");
                    String msg = result.optString("msg");
                    if (errorCode == 1) {
                        callback.onSuccess(1, msg);
                    }else{
                        callback.onError(0, msg);
                    }
                }
            }

            @Override
            public void callbackError(String ex) {
                LogHelper.e(TAG, "statisticNotificationClick error :" + ex);
                callback.onError(10001, ex);
            }
        };

        NetManager.getInstance().doPost(context, url , entity, false, jsonCallback);
    }

    /**
     * Fetches the SDK init settings for this game id from sdkInit. PrivacyManager.initSdkInfo
     * consumes the data to store the privacy rule and the custom-dialog switch.
     */
    public static void requestSDKConfig(Context context, final ResultCallback<JSONObject> callback){
        LogHelper.i(TAG, "requestSDKConfig");

        final String gameId = GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID");

        Bundle params = new Bundle();
        params.putString("gameId", gameId);

        RequestEntity entity = RequestEntity.obtain(params);

        String url = GlobalConfig.getSdkBaseUrl() + "sdkInit";

        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.w(TAG, "requestSDKConfig callbackSuccess result:" + StringUtils.valueOf(result));
                if(result != null) {
                    int errorCode = result.optInt("result");
                    String msg = result.optString("msg");
                    JSONObject data = result.optJSONObject("data");

                    // Unlike requestServerGameVerify, "data" is not checked, so onSuccess may
                    // receive null when the server omits it.
                    if (errorCode == 1) {
                        callback.onSuccess(1, data);
                    }else{
                        callback.onError(0, msg);
                    }
                }
            }

            @Override
            public void callbackError(String ex) {
                LogHelper.e(TAG, "requestSDKConfig error :" + ex);

                callback.onError(10001, ex);
            }
        };
        // The response arrives asynchronously; callers must not rely on the config being stored
        // when this method returns.
        NetManager.getInstance().doPost(context, url, entity, false, jsonCallback);
    }
}
