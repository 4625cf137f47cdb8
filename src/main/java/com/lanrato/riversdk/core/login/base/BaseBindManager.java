/*
 * Binds a platform account in two steps. bind signs in through BaseLoginManager.signIn and, on
 * success, calls the subclass request that matches the type with the credentials from the sign-in
 * Bundle, always passing isChangeBinding false. Sign-in failures go straight to the caller's
 * callback, which the server request also reports through. unbind is left wholly to the subclass,
 * and clearBinding only signs out of the platform.
 */
package com.lanrato.riversdk.core.login.base;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.auth.callback.AuthCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.login.model.UserType;

import java.util.Map;

/**
 * Binds a platform account to the logged-in user: the platform's sign-in gives the credentials,
 * and the subclass sends them to the bind server.
 */
public abstract class BaseBindManager {

    private static final String TAG = "BaseBindManager";

    protected abstract void requestServerFacebookBind(Activity activity, String serverUrl, String accessToken, String businessToken,
            boolean isChangeBinding, ResultCallback<Map<String, String>> callback);

    protected abstract void requestServerGoogleBind(Activity activity, String serverUrl, String authCode, String idToken,
            boolean isChangeBinding, ResultCallback<Map<String, String>> callback);

    protected abstract void requestServerTwitterBind(Activity activity, String serverUrl, String userId, String authToken,
            String authSecret, boolean isChangeBinding, ResultCallback<Map<String, String>> callback);

    protected abstract void requestServerForLine(Activity activity, String serverUrl, String accessToken, boolean isChangeBinding,
            ResultCallback<Map<String, String>> callback);

    protected abstract void requestServerForNaver(Activity activity, String accessToken, boolean isChangeBinding,
            ResultCallback<Map<String, String>> callback);

    public abstract void unbind(Activity activity, UserType type, ResultCallback<Map<String, String>> callback);

    public void bind(final Activity activity, final UserType type, final ResultCallback<Map<String, String>> callback) {
        LogHelper.d(TAG, "bind type=" + type);
        // A fresh empty Bundle is passed, so sign-in gets no extra arguments.
        BaseLoginManager.signIn(activity, type, new Bundle(), new AuthCallback<Bundle>() {
            @Override
            public void onSuccess(Bundle info) {
                // Every request except Naver's receives ApiConstants.BASE_URL as its server
                // address.
                String serverUrl = ApiConstants.BASE_URL;
                switch (type) {
                    case GOOGLE_TYPE:
                        requestServerGoogleBind(activity, serverUrl, info.getString("authCode"), info.getString("idToken"), false, callback);
                        break;
                    case FACEBOOK_TYPE:
                        requestServerFacebookBind(activity, serverUrl, info.getString("accessToken"), info.getString("businessToken"), false, callback);
                        break;
                    case TWITTER_TYPE:
                        // Twitter's credentials arrive under the keys token and secret and are
                        // passed on as authToken and authSecret.
                        requestServerTwitterBind(activity, serverUrl, info.getString("userId"), info.getString("token"), info.getString("secret"), false, callback);
                        break;
                    case LINE_TYPE:
                        requestServerForLine(activity, serverUrl, info.getString("accessToken"), false, callback);
                        break;
                    // Any type not listed above, not only NAVER_TYPE, goes to the Naver request.
                    default:
                        requestServerForNaver(activity, info.getString("accessToken"), false, callback);
                        break;
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * Signs out of the platform, so the next bind signs in afresh.
     */
    public void clearBinding(Activity activity, UserType type, ResultCallback<Map<String, String>> callback) {
        // signOut returns without calling the callback when the type has no sign-in component.
        BaseLoginManager.signOut(activity, type, callback);
    }
}
