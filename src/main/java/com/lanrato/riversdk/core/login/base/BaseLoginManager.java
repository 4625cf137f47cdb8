/*
 * Coordinates platform sign-in and sign-out for login. signIn and signOut look up the platform's
 * AuthHandler through the Router, record it for activity results and disposal, and run it with the
 * platform's config. platformLoginWithParams turns a successful sign-in into the subclass's server
 * request for that type. The handler set and pending-callback map are static, so every manager
 * instance and BaseBindManager share them, and dispose on any instance clears them all. Only
 * Google and Twitter map to a platform here; other types find no component, so signIn reports
 * 80002 and signOut returns silently.
 */
package com.lanrato.riversdk.core.login.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.auth.AuthHandler;
import com.lanrato.riversdk.core.auth.callback.AuthCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.router.Router;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Login through a platform: its sign-in component (an AuthHandler routed at "/<platform>/auth")
 * gives the credentials, and the subclass sends them to the login server.
 */
public abstract class BaseLoginManager {

    private static final String TAG = "BaseLoginManager";

    /** Code reported when no sign-in component serves the platform. */
    private static final int ERROR_CODE_PLATFORM_UNSUPPORTED = 80002;

    /**
     * These are the request codes passed to auth and also the keys of pendingCallbacks. At most
     * one pending sign-in callback and one pending sign-out callback are held, and each new one
     * replaces the previous one.
     */
    private static final int AUTH_SIGN_IN = 0;
    private static final int AUTH_SIGN_OUT = 1;

    /** The sign-in components used so far; activity results and dispose reach them. */
    private static final Set<AuthHandler> authHandlers = new CopyOnWriteArraySet<>();

    /** Sign-in components may hold callbacks weakly; these keep the pending ones alive. */
    private static final Map<Integer, AuthCallback<Bundle>> pendingCallbacks = new ConcurrentHashMap<>();

    /**
     * Subclass hooks that send platform credentials to the login server; platformLoginWithParams
     * always passes isAutoLogin false.
     */
    protected abstract void requestServerForFacebook(Activity activity, String userId, String accessToken, String businessToken,
            boolean isAutoLogin, ResultCallback<Map<String, String>> loginCallback);

    protected abstract void requestServerForGoogle(Activity activity, String userId, String authCode, String idToken,
            boolean isAutoLogin, ResultCallback<Map<String, String>> loginCallback);

    protected abstract void requestServerForTwitter(Activity activity, String userId, String userName, String token,
            String secret, boolean isAutoLogin, ResultCallback<Map<String, String>> loginCallback);

    protected abstract void requestServerForLine(Activity activity, String userId, String accessToken, boolean isAutoLogin,
            ResultCallback<Map<String, String>> loginCallback);

    protected abstract void requestServerForNaver(Activity activity, String accessToken, boolean isAutoLogin,
            ResultCallback<Map<String, String>> loginCallback);

    /**
     * Empty hooks; account login and registration come only from subclasses that override them.
     */
    public void normalLogin(Activity activity, DataBundle dataBundle, ResultCallback<Map<String, String>> loginCallback) {
    }

    public void register(Activity activity, DataBundle dataBundle, ResultCallback<Map<String, String>> callback) {
    }

    /**
     * By default the failure goes to the game's callback with its message.
     */
    public void handleAutoLoginFailed(Activity activity, int errorCode, String msg, SDKCallback callback) {
        LogHelper.w(TAG, "handleAutoLoginFailed errorCode=" + errorCode + " msg=" + msg);
        if (callback != null) {
            // The game receives the error code with a map holding only the message under msg.
            Map<String, String> result = new HashMap<>();
            result.put("msg", msg);
            callback.onResult(errorCode, result);
        }
    }

    /**
     * An earlier login of this device that was not logged out.
     */
    protected boolean canAutoLogin(Activity activity) {
        // Depends only on the shared UserSession; the activity is not consulted.
        return UserSession.getInstance().isLoggedIn();
    }

    protected void logout(Activity activity, UserType userType, ResultCallback<Map<String, String>> callback) {
        thirdPartyLogout(activity, userType, callback);
    }

    /**
     * Only platform accounts fall back to a guest login when the server asks for it.
     */
    protected boolean canFallbackToDirectLogin(UserType userType) {
        return userType == UserType.FACEBOOK_TYPE || userType == UserType.GOOGLE_TYPE || userType == UserType.TWITTER_TYPE
                || userType == UserType.LINE_TYPE || userType == UserType.NAVER_TYPE;
    }

    protected void platformLogin(Activity activity, UserType userType, ResultCallback<Map<String, String>> loginCallback) {
        // Signs in with empty arguments; callers needing platform options use
        // platformLoginWithParams.
        platformLoginWithParams(activity, userType, new Bundle(), loginCallback);
    }

    /**
     * Signs in on the platform with args, then sends the credentials it gave to the server.
     */
    protected void platformLoginWithParams(final Activity activity, final UserType userType, Bundle args,
            final ResultCallback<Map<String, String>> loginCallback) {
        LogHelper.d(TAG, "platformLogin type=" + userType);
        signIn(activity, userType, args, new AuthCallback<Bundle>() {
            @Override
            public void onSuccess(Bundle info) {
                // userId is read for every type, though the Naver request does not take it.
                String userId = info.getString("userId");
                switch (userType) {
                    case GOOGLE_TYPE:
                        requestServerForGoogle(activity, userId, info.getString("authCode"), info.getString("idToken"), false, loginCallback);
                        break;
                    case FACEBOOK_TYPE:
                        requestServerForFacebook(activity, userId, info.getString("accessToken"), info.getString("businessToken"), false, loginCallback);
                        break;
                    case TWITTER_TYPE:
                        requestServerForTwitter(activity, userId, info.getString("userName"), info.getString("token"), info.getString("secret"), false, loginCallback);
                        break;
                    case LINE_TYPE:
                        requestServerForLine(activity, userId, info.getString("accessToken"), false, loginCallback);
                        break;
                    // Every type not listed above goes to the Naver request.
                    default:
                        requestServerForNaver(activity, info.getString("accessToken"), false, loginCallback);
                        break;
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // This includes 80002 from signIn when the type has no sign-in component.
                loginCallback.onFailure(code, msg);
            }
        });
    }

    /**
     * Signs out of the platform. Without a sign-in component there is nothing to sign out of and
     * the callback is not called.
     */
    protected void thirdPartyLogout(Activity activity, UserType userType, ResultCallback<Map<String, String>> callback) {
        signOut(activity, userType, callback);
    }

    static void signOut(Activity activity, UserType userType, final ResultCallback<Map<String, String>> callback) {
        // Null for every type other than Google and Twitter.
        AuthHandler handler = getAuthHandler(userType);
        if (handler == null) {
            LogHelper.w(TAG, "signOut no sign-in for " + userType);
            return;
        }
        AuthCallback<Bundle> authCallback = new AuthCallback<Bundle>() {
            @Override
            public void onSuccess(Bundle info) {
                // A successful sign-out reports code 1 with the platform's msg text.
                if (callback != null) {
                    Map<String, String> data = new HashMap<>();
                    data.put("msg", info.getString("msg"));
                    callback.onSuccess(1, data);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }
        };
        // Stored before auth so the callback stays referenced while the component works; it
        // replaces any earlier pending sign-out.
        pendingCallbacks.put(AUTH_SIGN_OUT, authCallback);
        handler.auth(activity, getPlatformConfig(userType), AUTH_SIGN_OUT, authCallback);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Each handler used so far is offered every result, whichever request it belongs to.
        for (AuthHandler handler : authHandlers) {
            handler.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void dispose(Context context) {
        for (AuthHandler handler : authHandlers) {
            handler.release(context);
        }
        // Later activity results reach no component until a new lookup adds one.
        authHandlers.clear();
        pendingCallbacks.clear();
    }

    static void signIn(Activity activity, UserType userType, Bundle args, AuthCallback<Bundle> callback) {
        AuthHandler handler = getAuthHandler(userType);
        if (handler == null) {
            // Fails at once on the caller's thread, before any callback is stored.
            callback.onFailure(ERROR_CODE_PLATFORM_UNSUPPORTED, "no sign-in for " + userType);
            return;
        }
        // Replaces any earlier pending sign-in callback under the same key.
        pendingCallbacks.put(AUTH_SIGN_IN, callback);
        handler.auth(activity, getPlatformConfig(userType), AUTH_SIGN_IN, args, callback);
    }

    /**
     * Maps only Google and Twitter; every other type, including null, gives null.
     */
    private static PlatformInfo.Platform toPlatform(UserType userType) {
        if (userType == UserType.GOOGLE_TYPE) {
            return PlatformInfo.Platform.GOOGLEPLAY;
        }
        if (userType == UserType.TWITTER_TYPE) {
            return PlatformInfo.Platform.TWITTER;
        }
        return null;
    }

    private static AuthHandler getAuthHandler(UserType userType) {
        PlatformInfo.Platform platform = toPlatform(userType);
        Object handler = platform == null ? null
                : Router.getInstance().build("/" + platform.name().toLowerCase(Locale.US) + "/auth").navigation();
        // A null platform, a route that gives nothing, or an object of another type all give null.
        if (!(handler instanceof AuthHandler)) {
            return null;
        }
        // The Router is asked on every call; the set keeps one entry per distinct handler object.
        authHandlers.add((AuthHandler) handler);
        return (AuthHandler) handler;
    }

    private static PlatformInfo.PlatformConfig getPlatformConfig(UserType userType) {
        // The lookup uses toPlatform's result, which is null for unmapped types. A missing entry
        // yields a config of three nulls rather than null, so auth always receives an object.
        PlatformInfo.PlatformConfig config = PlatformInfo.configs.get(toPlatform(userType));
        return config != null ? config : new PlatformInfo.PlatformConfig(null, null, null);
    }
}
