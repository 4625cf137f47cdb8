/*
 * Launches a separate Google sign-in activity for each login or logout request and routes its
 * result back to the caller's callback. auth() stores the callback in a SparseArray under the
 * caller's `what`, then starts the activity with a request code chosen from `what`.
 * onActivityResult dispatches on that request code and the result code to helpers that read the
 * stored callback back. Login outcomes are read from key 0 and logout outcomes from key 1, so the
 * keys used in auth() and in the helpers must stay in step. `what` 2 never launches anything and
 * fails at once, and release() drops every stored callback.
 */
package com.lanrato.riversdk.functions.googleplay.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.auth.AuthHandler;
import com.lanrato.riversdk.core.auth.callback.AuthCallback;
import com.lanrato.riversdk.functions.googleplay.login.GoogleActivity;
import com.lanrato.riversdk.functions.googleplay.login.GoogleLoginManager;
import com.lanrato.riversdk.router.annotation.RiverRoute;

@RiverRoute(path = "/googleplay/auth")
public class GooglePlayAuthHandler extends AuthHandler {

    public static final String TAG = "GooglePlayAuthHandler";

    /**
     * Pending callbacks are keyed by the `what` passed to auth(). They are held strongly, so a
     * callback nobody else references still gets its result. A later auth() with the same `what`
     * replaces the earlier entry.
     */
    private SparseArray<AuthCallback<Bundle>> callbacks = new SparseArray<>();

    public GoogleLoginManager loginManager= new GoogleLoginManager();

    @Override
    public String getName() {
        return "GooglePlayAuth";
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void initialize(Context context, PlatformInfo.PlatformConfig platformConfig, AuthCallback<Integer> authCallback) {
        // Nothing is set up here: a non-null callback is told success with the value 1 straight
        // away, and a null one is skipped.
        if (authCallback != null) {
            authCallback.onSuccess(1);
        }
    }

    @Override
    public void auth(Activity activity, PlatformInfo.PlatformConfig platformConfig, int what,
                  AuthCallback<Bundle> authCallback) {
        // Forwards with a fresh empty Bundle as args; the overload below does not read args.
        this.auth(activity, platformConfig, what, new Bundle(), authCallback);
    }

    @Override
    public void auth(Activity activity, PlatformInfo.PlatformConfig platformConfig, int what,
                  Bundle args, AuthCallback<Bundle> authCallback) {

        LogHelper.d(TAG, "login");
        // 2 为获取资料, 不需要保存回调
        if (what != 2) {
            // This is stored before the switch runs. A null authCallback is stored as null, which
            // getCallback later returns.
            callbacks.put(what, authCallback);
        }

        switch (what) {
            // what 1 launches with request code 60001, whose result onActivityResult hands to the
            // logout helpers that read key 1.
            case 1:
                // The platform config's app id goes out as the server client id, and its ext
                // string is parsed into the screen orientation.
                this.startGoogleActivity(activity, platformConfig.getAppId(), 60001,
                        platformConfig.getExt());
                break;
            // Nothing was stored and nothing is launched, so the callback hears only this
            // immediate failure with code 80002.
            case 2:
                if (authCallback != null) {
                    authCallback.onFailure(80002, "GOOGLEPLAY NOT SUPPORT GET_PROFILE!!");
                }
                break;
            // Any other what, 0 included, launches with 60000, whose result goes to the login
            // helpers; those read the callback under key 0.
            default:
                this.startGoogleActivity(activity, platformConfig.getAppId(), 60000,
                        platformConfig.getExt());
                break;
        }
    }


    private void startGoogleActivity(Activity activity, String serverClientId, int requestCode, String screenOrientation) {
        Intent intent = new Intent(activity, GoogleActivity.class);
        intent.putExtra("SERVER_CLIENT_ID", serverClientId);
        intent.putExtra("REQUEST_CODE", requestCode);

        // Defaults to 1 when ext is null or not an integer: "0" gives 0, while "abc" prints the
        // NumberFormatException and keeps 1.
        int orientation = 1;
        if (screenOrientation != null) {
            try {
                orientation = Integer.parseInt(screenOrientation);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        intent.putExtra("SCREEN_ORIENTATION",
                orientation);


        // The same request code comes back in onActivityResult, and it alone decides between login
        // and logout handling.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        LogHelper.i(TAG, "onActivityResult");

        // Any other request code is ignored, so results meant for other handlers pass through
        // untouched.
        if (requestCode == 60000) {
            this.handleLoginResult(activity, requestCode, resultCode, intent);
        } else if (requestCode == 60001) {
            this.handleLogoutResult(activity, requestCode, resultCode, intent);
        }
    }

    private void handleLoginResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Only 30002, 30003 and 30004 reach a callback; any other result code, such as
        // Activity.RESULT_CANCELED (0), leaves the pending callback uncalled and still stored.
        switch (resultCode) {
            case 30002:
                this.onLoginError(activity, intent);
                break;
            case 30003:
                this.onLoginSuccess(activity, intent);
                break;
            case 30004:
                this.onLoginFailed(activity);
                break;
            default:
                break;
        }
    }

    private void onLoginSuccess(Activity activity, Intent intent) {
        AuthCallback<Bundle> authCallback = getCallback(0);

        if (authCallback != null) {
            Bundle info = new Bundle();

            // A success result with no intent is reported as a failure through onLoginFailed, with
            // code 80003.
            if (intent != null) {
                String authCode = intent.getStringExtra("authCode");
                String idToken = intent.getStringExtra("idToken");
                String userId = intent.getStringExtra("userId");

                // Extras missing from the intent go in as null values under these keys.
                info.putString("authCode", authCode);
                info.putString("idToken", idToken);
                info.putString("userId", userId);

                info.putString("msg", ResourceUtils.getString(activity, "r1_gp_login_success"));

                /**回调客户端*/
                authCallback.onSuccess(info);
            } else {
                this.onLoginFailed(activity);
            }
        }
    }
    private void onLoginFailed(Activity activity) {
        AuthCallback<Bundle> authCallback = getCallback(0);

        if (authCallback != null) {
            String msg = ResourceUtils.getString(activity, "r1_gp_login_fail");
            authCallback.onFailure(80003, msg);
        }
    }

    /**
     * 发生异常后的回调
     */
    private void onLoginError(Activity activity, Intent intent) {
        AuthCallback<Bundle> authCallback = getCallback(0);

        if (authCallback != null) {
            String msg;
            // A null intent or an empty "msg" extra falls back to the connect-fail resource
            // string; 80002 is the same code used for the unsupported profile request.
            if (intent == null) {
                msg = "";
            } else {
                msg = intent.getStringExtra("msg");
            }

            String defaultMsg = ResourceUtils.getString(activity, "r1_gp_service_connect_fail");

            if (StringUtils.isEmpty(msg)) {
                msg = defaultMsg;
            }

            authCallback.onFailure(80002, msg);
        }
    }

    private void handleLogoutResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        switch (resultCode) {
            case 30002:
                this.onLogoutError(activity, intent);
                break;
            case 30003:
                this.onLogoutSuccess(activity, intent);
                break;
            case 30004:
                this.onLogoutFailed(activity);
                break;
            default:
                break;
        }

    }

    /**
     * 处理注销成功的逻辑
     */
    private void onLogoutSuccess(Activity activity, Intent intent) {
        // Key 1 holds the callback from auth() with what 1, the only value that launches with
        // 60001.
        AuthCallback<Bundle> authCallback = getCallback(1);

        if (authCallback != null) {
            Bundle info = new Bundle();

            // A null intent still reports success, with an empty Bundle.
            if (intent != null) {
                String code = intent.getStringExtra("code");
                String msg = intent.getStringExtra("msg");

                info.putString("code", code);
                info.putString("msg", msg);
            }
            authCallback.onSuccess(info);
        }
    }

    /**
     * 处理注销失败的逻辑
     */
    private void onLogoutFailed(Activity activity) {
        AuthCallback<Bundle> authCallback = getCallback(1);

        if (authCallback != null) {
            String msg = ResourceUtils.getString(activity, "r1_gp_logout_fail");
            // A logout failure uses 80007, while a logout error uses 80006.
            authCallback.onFailure(80007, msg);
        }
    }

    private void onLogoutError(Activity activity, Intent intent) {
        AuthCallback<Bundle> authCallback = getCallback(1);

        if (authCallback != null) {
            String msg;
            if (intent == null) {
                msg = "";
            } else {
                msg = intent.getStringExtra("msg");
            }

            String defaultMsg = ResourceUtils.getString(activity, "r1_gp_service_connect_fail");

            if (StringUtils.isEmpty(msg)) {
                msg = defaultMsg;
            }

            authCallback.onFailure(80006, msg);
        }
    }

    /**
     * Returns null when no entry exists, and callers then skip the callback.
     */
    private AuthCallback<Bundle> getCallback(int what) {
        return callbacks.get(what);
    }

    @Override
    public void release(Context context) {
        // After this, any later result finds no callback and is dropped until auth() stores a new
        // one.
        callbacks.clear();
    }

}
