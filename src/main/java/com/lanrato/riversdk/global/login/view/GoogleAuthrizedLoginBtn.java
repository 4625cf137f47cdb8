/*
 * Login button for one authorized provider. login hands the activity and callback to the
 * presenter's loginGoogle. The other overrides give the base button its UserType, its icon
 * drawable and its name string, each looked up by resource name.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.content.Context;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.global.login.callback.LoginPresenter;

import java.util.Map;

public class GoogleAuthrizedLoginBtn extends BaseAuthorizedLoginButton {


    public GoogleAuthrizedLoginBtn(Context context, LoginPresenter presenter, ResultCallback<Map<String, String>> callback) {
        super(context, presenter, callback);
    }

    @Override
    public void login(Activity activity, ResultCallback<Map<String, String>> callback) {
        // With no presenter the call does nothing, and the callback is never invoked.
        if (mPresenter != null){
            mPresenter.loginGoogle(activity, callback);
        }
    }

    @Override
    public UserType getLoginType() {
        return UserType.GOOGLE_TYPE;
    }

    @Override
    public int getAuthorizedAppIconResId() {
        return ResourceUtils.getDrawableId(mContext, "g1_sdk_google_login_icon");
    }

    @Override
    public int getAuthorizedAppNameId() {
        return ResourceUtils.getStringId(mContext, "g1_sdk_google");
    }

}
