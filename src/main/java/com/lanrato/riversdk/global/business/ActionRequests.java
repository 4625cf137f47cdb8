/*
 * Sends GET requests to the SDK server for SDK parameters, a click statistic, clearing a red point
 * and a share reward. Each method reads the product id from the shared game config and the login
 * account from the user session, packs them into a Bundle, and hands that to NetManager together
 * with an anonymous JsonCallback. Three of the four methods nest a JSON string under "params" next
 * to an "action" name, all aimed at the river_sdk/execute endpoint. In each callback, a "result"
 * of 1 counts as success and anything else as failure. Only getSdkParam and getShareReward pass
 * the outcome to a caller's ResultCallback; the other two only log it.
 */
package com.lanrato.riversdk.global.business;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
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

public class ActionRequests {

    public static final String TAG = ActionRequests.class.getSimpleName();
    /**
     * get_sdk_param, clear_red_point and fb_share are sent below as the "action" field of
     * river_sdk/execute requests, next to the JSON "params" string.
     */
    public static final String ACTION_GET_SDK_PARAM = "get_sdk_param";
    public static final String ACTION_CLEAR_RED_POINT = "clear_red_point";
    public static final String ACTION_FB_SHARE = "fb_share";
    public static final String ACTION_SHOW_WINDOW = "show_window";
    public static final String ACTION_OPEN_WINDOW = "open_window";
    public static final String ACTION_HIDE_WINDOW = "hide_window";
    public static final String ACTION_SUPPORT = "support";
    public static final String ACTION_SERIAL_EXCHANGE = "serial_exchange";
    public static final String ACTION_USER_CENTER = "user_center";
    public static final String ACTION_USER_POLICY = "user_policy";
    public static final String ACTION_BIND_AWARD = "bind_award";
    public static final String ACTION_CUSTOM = "custom";

    public static void getSdkParam(final Context context, final ResultCallback<JSONObject> callback) {
        // The same PRODUCTID config entry is sent as "game_id" here and as "gid" in reportClick,
        // so both reach the server under one product id.
        String gid = GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID");

        Bundle params = new Bundle();
        params.putString("game_id", gid);
        JSONObject jsonObject = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a missing device id or
            // account leaves that field out of "params" instead of sending null. Exceptions are
            // only printed, and the request still goes out with whatever fields were added.
            jsonObject.put("device", GameConfigManager.getInstance().getDeviceId());
            jsonObject.put("user", UserSession.getInstance().getLoginAccount());
            jsonObject.put("role_id", UserSession.getInstance().getRoleId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.putString("params", jsonObject.toString());
        params.putString("action", ACTION_GET_SDK_PARAM);

        // Every action-based method in this class posts to this one endpoint, and the server tells
        // them apart only by the "action" parameter.
        final String url = GlobalConfig.getSdkBaseUrl() + "river_sdk/execute";

        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.i(TAG, "getFunctionList[url = " + ACTION_GET_SDK_PARAM + "] result = " + StringUtils.valueOf(result));
                if (result != null) {
                    // optInt returns 0 when "result" is absent or not numeric, so a body without
                    // it falls into the failure branch. For example, {"msg":"x","code":5} calls
                    // onFailure(5, "x").
                    int errorCode = result.optInt("result");
                    String msg = result.optString("msg");
                    int code = result.optInt("code");

                    if (errorCode == 1) {
                        LogHelper.i(TAG, "getFunctionList[action = " + ACTION_GET_SDK_PARAM + "] callbackSuccess!");
                        // optJSONObject yields null when "data" is missing or not an object, so
                        // onSuccess can receive a null payload.
                        callback.onSuccess(1, result.optJSONObject("data"));
                    } else {
                        LogHelper.i(TAG, "getFunctionList[action = " + ACTION_GET_SDK_PARAM + "] fail! msg = " + msg);
                        // The server's own "code" field is passed through as the failure status,
                        // which defaults to 0 when absent.
                        callback.onFailure(code, msg);
                    }
                }
            }
            @Override
            public void callbackError(String ex) {
                LogHelper.e(TAG, "getFunctionList[action = " + ACTION_GET_SDK_PARAM + "] callbackError! msg = " + ex);
                // 10001 marks a transport or parse error from NetManager, so callers can tell it
                // apart from server-side failures sent through onFailure.
                callback.onError(10001, ex);
            }
        };

        RequestEntity entity = RequestEntity.obtain(params);
        // The application context is passed, so the pending request does not keep the caller's
        // Activity alive.
        NetManager.getInstance().doGet(context.getApplicationContext(), url, entity, jsonCallback);
    }

    /**
     * 上传数据统计点击量
     */
    public static void reportClick(final Context context, String ext, String functionName, String functionType) {
        final String gid = GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID");

        Bundle params = new Bundle();
        params.putString("gid", gid);
        params.putString("la", UserSession.getInstance().getLoginAccount());
        // The id is always "1" for this report, and the event is identified by the ext, e1 and e2
        // fields.
        params.putString("id", "1");
        params.putString("ext", ext);
        // The parameter order is crossed: e1 carries functionType and e2 carries functionName,
        // even though the method takes the name first.
        params.putString("e1", functionType);
        params.putString("e2", functionName);

        // Click reports go to the statistics host, not the SDK base URL used by the other methods.
        final String url = GlobalConfig.getStatBaseUrl() + "ps.gif";

        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.i(TAG, "reportClick[url = " + url + "] result = " + StringUtils.valueOf(result));
                if (result != null) {
                    int errorCode = result.optInt("result");
                    String msg = result.optString("msg");

                    // The outcome is only logged, because reportClick has no callback to notify.
                    if (errorCode == 1) {
                        LogHelper.i(TAG, "reportClick[url = " + url + "] callbackSuccess!");
                    } else {
                        LogHelper.i(TAG, "reportClick[url = " + url + "] fail! msg = " + msg);
                    }
                }
            }
            @Override
            public void callbackError(String ex) {
                LogHelper.e(TAG, "reportClick[url = " + url + "] callbackError! msg = " + ex);
            }
        };

        RequestEntity entity = RequestEntity.obtain(params);
        NetManager.getInstance().doGet(context.getApplicationContext(), url, entity, jsonCallback);
    }

    /**
     * Notifies the server that the item under configId was seen, sending device, account and
     * config_id under the clear_red_point action. Nothing is reported back to the caller.
     */
    public static void clearRedPoint(final Activity activity, final String configId) {
        String gid = GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID");

        Bundle params = new Bundle();
        params.putString("game_id", gid);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device", GameConfigManager.getInstance().getDeviceId());
            jsonObject.put("user", UserSession.getInstance().getLoginAccount());
            jsonObject.put("config_id", configId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.putString("params", jsonObject.toString());
        params.putString("action", ACTION_CLEAR_RED_POINT);
        final String url = GlobalConfig.getSdkBaseUrl() + "river_sdk/execute";
        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.i(TAG, "setUnreadState[configId = " + configId + "] result = " + StringUtils.valueOf(result));
                if (result != null) {
                    int errorCode = result.optInt("result");
                    String msg = result.optString("msg");
                    int code = result.optInt("code");

                    if (errorCode == 1) {
                        LogHelper.i(TAG, "setUnreadState[configId = " + configId + "] callbackSuccess!");
                    } else {
                        LogHelper.i(TAG, "setUnreadState[configId = " + configId + "] fail! msg = " + msg + " code = " + code);
                    }
                }
            }
            @Override
            public void callbackError(String ex) {
                LogHelper.i(TAG, "setUnreadState[configId = " + configId + "] callbackError! msg = " + ex);
            }
        };
        RequestEntity entity = RequestEntity.obtain(params);
        // Unlike the other methods, this one passes the Activity itself as the request context.
        NetManager.getInstance().doGet(activity, url, entity, jsonCallback);
    }

    public static void getShareReward(final Context context, ServerRoleInfo roleInfo, final ResultCallback<JSONObject> callback) {
        final String gid = GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID");

        Bundle params = new Bundle();
        params.putString("game_id", gid);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device", GameConfigManager.getInstance().getDeviceId());
            jsonObject.put("user", UserSession.getInstance().getLoginAccount());
            // A null roleInfo still sends the request: each role field becomes an empty string, so
            // the server receives the keys with blank values.
            jsonObject.put("role_name", roleInfo == null ? "" : roleInfo.getRoleName());
            jsonObject.put("role_id", roleInfo == null ? "" : roleInfo.getRoleId());
            jsonObject.put("role_level", roleInfo == null ? "" : roleInfo.getRoleLevel());
            jsonObject.put("sid", roleInfo == null ? "" : roleInfo.getServerId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.putString("params", jsonObject.toString());
        params.putString("action", ACTION_FB_SHARE);

        final String url = GlobalConfig.getSdkBaseUrl() + "river_sdk/execute";

        JsonCallback jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                LogHelper.i(TAG, "doRequest[url = " + ACTION_GET_SDK_PARAM + "] result = " + StringUtils.valueOf(result));
                if (result != null) {
                    int errorCode = result.optInt("result");
                    String msg = result.optString("msg");
                    int code = result.optInt("code");

                    if (errorCode == 1) {
                        LogHelper.i(TAG, "getShareReward callbackSuccess!");
                        callback.onSuccess(1, result.optJSONObject("data"));
                    } else {
                        LogHelper.i(TAG, "getShareReward fail! msg = " + msg);
                        // Failure status comes from the response's "code" field, as in
                        // getSdkParam.
                        callback.onFailure(code, msg);
                    }
                }
            }

            @Override
            public void callbackError(String ex) {
                LogHelper.e(TAG, "getShareReward callbackError! msg = " + ex);
                callback.onError(10001, ex);
            }
        };

        RequestEntity entity = RequestEntity.obtain(params);
        NetManager.getInstance().doGet(context.getApplicationContext(), url, entity, jsonCallback);
    }
}
