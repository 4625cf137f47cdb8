/*
 * Implements account-and-password login on top of GlobalBaseLoginManager. Auto login rebuilds a
 * credentials bundle from stored values and passes it to login; normalLogin and register each sign
 * the credentials with the game's secret key and post them to their own server endpoint. Both
 * server replies funnel into handleCallbackSuccess, which on result 1 stores login data and
 * credentials and notifies success, and otherwise clears the login cache for logins and reports
 * failure. Missing credentials, a blocked auto login and a failed auto login all end by opening
 * the SDK login screen.
 */
package com.lanrato.riversdk.global.login.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.NetworkUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.ToastUtil;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.login.LoginRequest;
import com.lanrato.riversdk.core.login.activity.SDKLoginActivity;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 账号密码登录方式
 */
public class NormalLoginManager extends GlobalBaseLoginManager {
    /***
     * 自动登录
     * @param activity
     */
    @Override
    public void autoLogin(final Activity activity, final ResultCallback<Map<String,String>> callback) {
        // When auto login is not allowed the login screen is opened and the callback is not
        // invoked.
        boolean canAutoLogin = canAutoLogin(activity);
        if(!canAutoLogin) {
            LogHelper.i("GlobalBaseLoginManager", "doAutoLoginAction canAutoLogin=" + canAutoLogin);
            // 直接跳转到登录界面
            presentLoginView(activity);
            return;
        }

        String userTypeStr = GlobalLoginDao.getInstance().getSavedUserType(activity);
        // A saved type that is empty, or that converts to NULL_TYPE, falls back to NORMAL_TYPE, so
        // the stored account credentials are still tried.
        UserType userType = UserType.NULL_TYPE;
        if(StringUtils.isNotEmpty(userTypeStr)) {
            userType = UserType.toUserType(userTypeStr);
        }
        if(userType == UserType.NULL_TYPE) {
            userType = UserType.NORMAL_TYPE;
        }
        DataBundle dataBundle = new DataBundle();
        // Only the account type needs the stored name and password; other types log in with an
        // empty bundle.
        if(userType == UserType.NORMAL_TYPE) {
            // 账号登录方式，需要携带用户信息
            String userName = GlobalLoginDao.getInstance().getUserName(activity);
            String pwd = GlobalLoginDao.getInstance().getPassword(activity);
            dataBundle.putStringData("LOGIN_USERNAME", userName);
            dataBundle.putStringData("LOGIN_PWD", pwd);
        }
        login(activity, userType , dataBundle, callback);
    }

    /**
     * 展示登录UI界面
     * @param activity
     */
    @Override
    public void presentLoginView(Activity activity) {
        // Launches SDKLoginActivity with the view class it should host; the result returns under
        // REQUEST_CODE_CUSTOM_DIALOG, which GlobalLoginManager.onActivityResult forwards to the
        // delegate.
        Intent intent = new Intent(activity, SDKLoginActivity.class);
        intent.putExtra("IVIEW_CLASS_PATH", "com.lanrato.riversdk.global.login.view.GlobalLoginContentView");
        activity.startActivityForResult(intent, REQUEST_CODE_CUSTOM_DIALOG);
    }

    /**
     * 账号登录方式
     * @param activity
     * @param params
     * @param callback
     */
    @Override
    public void normalLogin(final Activity activity, final DataBundle params,
            final ResultCallback<Map<String, String>> callback) {
        // A null bundle or a missing key becomes an empty string, and either empty value sends the
        // player to the login screen without calling back.
        final String userName =  (params == null) ? "" : params.getStringData("LOGIN_USERNAME", "");
        final String pwd = (params == null) ? "" : params.getStringData("LOGIN_PWD", "");
        LogHelper.i("GlobalBaseLoginManager", "normalLogin activity = " + activity + " username = " + userName);
        if(StringUtils.isEmpty(userName) || StringUtils.isEmpty(pwd)) {
            LogHelper.i("GlobalBaseLoginManager", "normalLogin the username or pwd is empty!");
            // 直接跳转到登录界面
            presentLoginView(activity);
            return;
        }
        UserSession.getInstance().setMac("mac");
        String timestamp = ActivityUtils.getTimestamp();
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        String gameId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        // The sign covers name, password, game code, timestamp and secret key joined in that
        // order; for name "u", password "p", game code "g" and timestamp "100" the input is
        // "upg100" followed by the key. The key itself is not sent, so the server has to rebuild
        // the same string; changing the order or the fields breaks the check.
        String paraString = userName + pwd + gameCode + timestamp + secretKey;
        String sign = SignUtils.sign(paraString);

        Bundle para = new Bundle();
        para.putString("loginName", userName);
        para.putString("loginPwd", pwd);
        para.putString("timeStamp", timestamp);
        para.putString("gameCode", gameCode);
        para.putString("gameId", gameId);
        para.putString("sign", sign);

        RequestEntity entity = RequestEntity.obtain(para);
        String loginUrl = GlobalConfig.getBaseUrl() + "login/sdk_login";

        JsonCallback<JSONObject> jsonCallback = new JsonCallback<JSONObject>() {

            @Override
            public void callbackSuccess(JSONObject result) {
                handleCallbackSuccess(activity, UserType.NORMAL_TYPE, false, userName, pwd, result, callback);
            }

            // Any transport failure goes to the shared network-error handler with code 10001,
            // together with the user name.
            @Override
            public void callbackError(String errMsg) {
                // 默认为网络错误，默认状态码
                handleCallbackNetError(activity, UserType.NORMAL_TYPE, userName, 10001, errMsg, callback);
            }
        };

        boolean cancelable = true;
        LoginRequest request = new LoginRequest(UserType.NORMAL_TYPE, jsonCallback);
        NetManager.getInstance().sendRequest(activity, loginUrl, entity, cancelable, request);
    }

    @Override
    public void register(final Activity activity, final DataBundle params,
            final ResultCallback<Map<String, String>> callback) {
        // Connectivity is checked before anything else, so an offline register fails at once with
        // code 10001 and a localized network message, and no request is sent.
        if(!NetworkUtils.isConnected(activity)) {
            callback.onError(10001, ResourceUtils.getString(activity, "g1_network_error_notice"));
            return;
        }
        final String userName = (params == null) ? "" : params.getStringData("LOGIN_USERNAME", "");
        final String pwd = (params == null) ? "" : params.getStringData("LOGIN_PWD", "");
        LogHelper.i("GlobalBaseLoginManager", "register activity = " + activity + " username = " + userName);
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(pwd)) {
            LogHelper.i("GlobalBaseLoginManager", "register the username or pwd is empty!");
            // An empty name takes priority: with both empty the account prompt is returned; code 0
            // marks this local validation failure.
            callback.onFailure(0, ResourceUtils.getString(activity, StringUtils.isEmpty(userName) ? "g1_sdk_enter_account_text" : "g1_sdk_enter_pwd_text"));
            return;
        }
        UserSession.getInstance().setMac("mac");
        String timestamp = ActivityUtils.getTimestamp();
        String gameCode = GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE");
        String gameId = GameConfigManager.getInstance().getGameConfig().getStringData("PRODUCTID");
        String secretKey = GameConfigManager.getInstance().getGameConfig().getStringData("SECRETKEY");
        // Signed exactly as in normalLogin; only the endpoint differs.
        String paraString = userName + pwd + gameCode + timestamp + secretKey;
        String sign = SignUtils.sign(paraString);

        Bundle para = new Bundle();
        para.putString("loginName", userName);
        para.putString("loginPwd", pwd);
        para.putString("timeStamp", timestamp);
        para.putString("gameCode", gameCode);
        para.putString("gameId", gameId);
        para.putString("sign", sign);

        RequestEntity entity = RequestEntity.obtain(para);
        String loginUrl = GlobalConfig.getBaseUrl() + "register/sdk_register";

        JsonCallback<JSONObject> jsonCallback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject result) {
                handleCallbackSuccess(activity, UserType.NORMAL_TYPE, true, userName, pwd, result, callback);
            }

            @Override
            public void callbackError(String errMsg) {
                // Unlike login, a register network error goes straight to the callback with 10001
                // and skips the shared network-error handler.
                callback.onError(10001, errMsg);
            }
        };

        boolean cancelable = true;
        LoginRequest request = new LoginRequest(UserType.NORMAL_TYPE, jsonCallback);
        // markRegister flags this request as a registration; otherwise it matches the login
        // request.
        request.markRegister();
        NetManager.getInstance().sendRequest(activity, loginUrl, entity, cancelable, request);
    }

    /**
     * 统一登录接口和注册接口回调结果处理
     * @param activity  当前进行登录/注册的activity
     * @param userType  用户类型
     * @param isRegister 是否是注册操作
     * @param userName  用户账号
     * @param pwd       用户密码
     * @param result    接口返回JSONObject 结果数据
     * @param callback  逻辑调用处提供的回调
     */
    private void handleCallbackSuccess(Activity activity, UserType userType, boolean isRegister, String userName,
            String pwd, JSONObject result, ResultCallback<Map<String, String> > callback) {
        // Tokens in the reply are masked before logging.
        LogHelper.i("GlobalBaseLoginManager", " handleCallbackSuccess userType = " + userType + " username = " + userName + " result = " + maskTokens(result));
        if (result != null) {
            // optInt yields 0 when result is missing or not a number, so such replies take the
            // failure path.
            int resultCode = result.optInt("result");
            String resultMsg = result.optString("msg");
            JSONObject data = result.optJSONObject("data");
            // 账号接口返回result为1时，代表成功，不用根据后台不同的error_code区分处理结果
            if (resultCode == 1) {
                GlobalLoginDao.getInstance().saveLoginInfo(activity, userType, data);
                // 账号登录方式需要保存用户账号和密码
                GlobalLoginDao.getInstance().saveCredentials(activity, userName, pwd, userType);
                // A FIRST_PLAY of "1" is tracked as an SDK registration, whether the reply came
                // from login or from register.
                if ("1".equals(data.optString("FIRST_PLAY"))) {
                    RiverDataMonitor.getInstance().trackSDKRegister(userType);
                }

                // The login cache is only written or cleared for logins; registrations leave it
                // untouched.
                if (!isRegister) {
                    saveLoginCache(activity.getApplicationContext(), userType, userName, result);
                }
                notifyLoginSuccess(activity, userType, resultMsg, data, callback);
                return;
            }
            if (!isRegister) {
                clearLoginCache(activity.getApplicationContext(), userType);
            }
            // When error_code equals ERROR_CODE_NORMAL_LOGIN_FAILED, that code is reported; any
            // other reply is reported with its result code instead, so result 0 with an unrelated
            // error_code is passed on as code 0.
            int errorCodeNum = result.optInt("error_code");
            if(errorCodeNum == ERROR_CODE_NORMAL_LOGIN_FAILED) {

                handleLoginFailed(activity, userType, isRegister, errorCodeNum, resultMsg, data, callback);
                return;
            }

            handleLoginFailed(activity, userType, isRegister, resultCode, resultMsg, data, callback);
            return;
        }
    }

    /***
     * 退出全局登录触发时，跳转到登录界面
     *
     * @param activity
     * @param userType
     */
    @Override
    protected void logout(Activity activity, UserType userType, final ResultCallback<Map<String, String>> callback) {
        // The login screen is opened first, then the platform logout runs; its outcome is not used
        // here.
        presentLoginView(activity);
        platformLogout(activity, userType, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(int status, Map<String, String> data) {

            }

            @Override
            public void onFailure(int status, String msg) {

            }

            @Override
            public void onError(int status, String msg) {

            }
        });
    }

    /**
     * 自动登录失败处理流程，提示错误信息并跳转到登录界面
     *
     * @param activity
     * @param errorCode
     * @param msg
     */
    @Override
    public void handleAutoLoginFailed(final Activity activity, int errorCode, String msg, SDKCallback callback){
        LogHelper.w("GlobalBaseLoginManager", "handleAutoLoginFailed errorCode = " + errorCode + " errorMsg=" + msg);
        try {
            // The message may be a JSON reply: if it parses, its msg field replaces it (empty when
            // absent); otherwise the raw text is shown as is.
            JSONObject object = new JSONObject(msg);
            msg = object.optString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After the centered toast the player is sent to the login screen.
        ToastUtil.toastByData(activity, msg, Gravity.CENTER);
        // 跳转到登录界面
        presentLoginView(activity);
    }
}
