package com.lanrato.riversdk.global.login.callback;

import android.app.Activity;
import android.view.Gravity;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ToastUtil;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.customdialog.CustomDialogManager;
import com.lanrato.riversdk.global.login.base.GlobalBaseLoginManager;
import com.lanrato.riversdk.global.login.base.GlobalLoginManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a login or registration started on the login screens: a success goes to the game's
 * LOGIN callback, sets the screen's result and the welcome closes the screens; a failure is shown
 * as a toast.
 */
public class LoginViewCallback implements ResultCallback<Map<String, String>> {

    private static final String TAG = "LoginViewCallback";

    private final Activity activity;
    private final LoginPresenter presenter;

    public LoginViewCallback(Activity activity, LoginPresenter presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(int code, Map<String, String> result) {
        LogHelper.d(TAG, "onSuccess code=" + code);
        GlobalLoginManager.getInstance().callback2Game(result,
                SDKCallbackInstance.getInstance().getCallback(SDKCallbackInstance.SDKCallbackType.LOGIN));
        // The screen's result tells the game activity what follows the login, as after an auto-login.
        if ("1".equals(result.get("NEED_COMPLETE"))) {
            activity.setResult(GlobalBaseLoginManager.RESULT_CODE_USERINFO_TIP);
        } else if (CustomDialogManager.shouldShowAfterLogin(activity)) {
            activity.setResult(GlobalBaseLoginManager.RESULT_CODE_CUSTOM_DIALOG);
        }
        presenter.showWelcome(activity);
    }

    @Override
    public void onFailure(int code, String msg) {
        showMessage(code, msg);
    }

    @Override
    public void onError(int code, String msg) {
        showMessage(code, msg);
    }

    /**
     * A failure may carry its text inside a JSON object with the popup fields.
     */
    private void showMessage(int code, String msg) {
        LogHelper.w(TAG, "login failed code=" + code + " msg=" + msg);
        try {
            msg = new JSONObject(msg).optString("msg", msg);
        } catch (JSONException e) {
            LogHelper.d(TAG, "plain message");
        }
        ToastUtil.toastByData(activity, msg, Gravity.CENTER);
    }
}
