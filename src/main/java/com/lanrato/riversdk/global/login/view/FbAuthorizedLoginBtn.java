/*
 * Facebook form of the authorized login button: it supplies the Facebook user type, icon and label
 * by resource name, and forwards clicks to the presenter's Facebook login.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.content.Context;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.global.login.callback.LoginPresenter;

import java.util.Map;

public class FbAuthorizedLoginBtn extends BaseAuthorizedLoginButton {

    public FbAuthorizedLoginBtn(Context context, LoginPresenter loginPresenter, ResultCallback<Map<String, String>> callback) {
        super(context, loginPresenter, callback);
    }

    @Override
    public void login(Activity activity, ResultCallback<Map<String, String>> callback) {
        // With no presenter, a click does nothing and the callback is never called.
        if(mPresenter != null){
            mPresenter.loginFacebook(activity, callback);
        }
    }

    @Override
    public UserType getLoginType() {
        return UserType.FACEBOOK_TYPE;
    }

    @Override
    public int getAuthorizedAppIconResId() {
        // Looked up by name at run time through mContext, which the base sets before initView
        // calls this.
        return ResourceUtils.getDrawableId(this.mContext, "g1_sdk_fb_login_iv");
    }

    @Override
    public int getAuthorizedAppNameId() {
        return ResourceUtils.getStringId(this.mContext, "g1_sdk_fb");
    }
}
