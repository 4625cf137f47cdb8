package com.lanrato.riversdk.core.login;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.monitor.constants.CallLoginType;

import org.json.JSONObject;

/**
 * The callback of a login or register request: reports the answer to the monitor, then hands it
 * to the wrapped callback.
 */
public class LoginRequest extends JsonCallback<JSONObject> {

    private static final String TAG = "LoginRequest";

    private final UserType userType;
    private final JsonCallback<JSONObject> callback;
    private boolean register;

    public LoginRequest(UserType userType, JsonCallback<JSONObject> callback) {
        this.userType = userType;
        this.callback = callback;
    }

    /**
     * A register request: its answer is not tracked as a login callback.
     */
    public void markRegister() {
        register = true;
    }

    @Override
    public void callbackSuccess(JSONObject result) {
        LogHelper.d(TAG, "callbackSuccess type=" + userType + " register=" + register);
        if (!register) {
            RiverDataMonitor.getInstance().trackLoginCallback(CallLoginType.get(userType));
        }
        callback.callbackSuccess(result);
    }

    @Override
    public void callbackError(String errorMsg) {
        LogHelper.d(TAG, "callbackError type=" + userType + " msg=" + errorMsg);
        callback.callbackError(errorMsg);
    }
}
