/*
 * Starts automatic login from the account type saved by GlobalLoginDao and reports automatic-login
 * failures. autoLogin turns the saved string into a UserType, falling back to anonymous, and
 * passes it to the inherited login. handleAutoLoginFailed may first show an error dialog. It then
 * sends the failure to the SDK-wide login callback when one is registered, otherwise to the
 * callback it was given.
 */
package com.lanrato.riversdk.global.login.base;

import android.app.Activity;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.FailureCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动登录管理
 */
public class GlobalAutoLoginManager extends GlobalBaseLoginManager {

    @Override
    public void autoLogin(final Activity activity, final ResultCallback<Map<String, String>> callback) {
        String userTypeStr = GlobalLoginDao.getInstance().getSavedUserType(activity);
        // Anonymous stays the type when the saved string is empty or equals the NULL_TYPE name;
        // only other values reach toUserType.
        UserType type = UserType.ANYNOMOUS_TYPE;
        if (!StringUtils.isEmpty(userTypeStr) && !UserType.NULL_TYPE.toString().equals(userTypeStr)) {
            type = UserType.toUserType(userTypeStr);
        }
        // 迁移码登录按匿名账号处理
        if (type == UserType.MIGRATE_CODE) {
            type = UserType.ANYNOMOUS_TYPE;
            // The anonymous type is also written back to storage, so later automatic logins read
            // it directly instead of the migration-code type.
            GlobalLoginDao.getInstance().setUserType(activity, UserType.ANYNOMOUS_TYPE);
        }
        login(activity, type, null, callback);
    }

    /**
     * 处理自动登录失败
     */
    @Override
    public void handleAutoLoginFailed(Activity activity, int errorCode, String errMsg, SDKCallback callback) {
        LogHelper.w("GlobalBaseLoginManager", "handleAutoLoginFailed errorCode = " + errorCode + " errorMsg=" + errMsg);
        FailureCallback failureCallback = callback;
        // A registered LOGIN callback wins over the passed one, so only one of the two receives
        // the result.
        FailureCallback sdkFailureCallback = SDKCallbackInstance.getInstance().getCallback(SDKCallbackInstance.SDKCallbackType.LOGIN);
        if (sdkFailureCallback != null) {
            failureCallback = sdkFailureCallback;
        }

        if (failureCallback != null) {
            try {
                JSONObject jsonData = new JSONObject(errMsg);
                // optInt gives 0 for a missing NEED_POPUP, so the dialog shows only for an
                // explicit 1; missing msg or button fields become empty strings.
                int needPopup = jsonData.optInt("NEED_POPUP");
                String msg = jsonData.optString("msg");
                String btnLabel;
                String btnUrl;
                if (needPopup == 1) {
                    btnUrl = jsonData.optString("POPUP_BTN_URL");
                    btnLabel = jsonData.optString("POPUP_BTN_TEXT");
                    GlobalLoginManager.showLoginErrorDialog(activity, msg, btnLabel, btnUrl);
                }
                Map<String, String> result = new HashMap<>();
                result.put("msg", msg);
                failureCallback.onResult(errorCode, result);
            } catch (JSONException e) {
                // An errMsg that does not parse as a JSON object lands here and is reported
                // unchanged as msg, with the same error code.
                Map<String, String> result = new HashMap<>();
                result.put("msg", errMsg);
                failureCallback.onResult(errorCode, result);
            }
        }
    }
}
