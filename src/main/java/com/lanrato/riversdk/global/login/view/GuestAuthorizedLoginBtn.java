/*
 * Login button whose login hands the activity and callback to the presenter's loginAnonymous. The
 * other overrides supply UserType.ANYNOMOUS_TYPE and the icon drawable and name string, each
 * looked up by resource name through ResourceUtils.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.content.Context;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.global.login.callback.LoginPresenter;

import java.util.Map;

/**
 * 游客登录按钮
 */
public class GuestAuthorizedLoginBtn extends BaseAuthorizedLoginButton {


    public GuestAuthorizedLoginBtn(Context context, LoginPresenter presenter, ResultCallback<Map<String, String>> callback) {
        super(context, presenter, callback);
    }

    @Override
    public void login(Activity activity, ResultCallback<Map<String, String>> callback) {
        // With no presenter the call does nothing, and the callback is never invoked.
        if (mPresenter != null){
            mPresenter.loginAnonymous(activity, callback);
        }
    }

    @Override
    public UserType getLoginType() {
        return UserType.ANYNOMOUS_TYPE;
    }

    @Override
    public int getAuthorizedAppIconResId() {
        return ResourceUtils.getDrawableId(mContext, "g1_sdk_guest_login_iv");
    }

    @Override
    public int getAuthorizedAppNameId() {
        return ResourceUtils.getStringId(mContext, "g1_sdk_guest");
    }

}
