/*
 * Gives game code one process-wide entry point for global login: each public call resolves a
 * GlobalBaseLoginManager implementation, chosen from the USER_MODE setting, and forwards to it.
 * Besides forwarding, it builds the result map handed to the game after login, shows the welcome
 * and login-error dialogs, and chains account switching as a platform logout followed by a fresh
 * login. A counter kept across calls tracks consecutive login failures and prompts a password
 * reset at the limit. The delegate is cached after the first lookup, so the mode in effect then
 * holds for the rest of the process.
 */
package com.lanrato.riversdk.global.login.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.ad.AdManager;
import com.lanrato.riversdk.core.callback.FailureCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.customdialog.CustomDialog;
import com.lanrato.riversdk.core.customdialog.model.BtnParams;
import com.lanrato.riversdk.core.customdialog.model.ContentParams;
import com.lanrato.riversdk.core.customdialog.model.DialogParams;
import com.lanrato.riversdk.core.customdialog.model.TitleParams;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;
import com.lanrato.riversdk.global.login.view.WelcomeDialog;
import com.lanrato.riversdk.global.model.GlobalUserInfo;
import com.lanrato.riversdk.global.webview.url.WebUrlBuilder;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@ApiMarker
public class GlobalLoginManager {
    public static final String LOG_TAG = "GlobalLoginManager";
    /**
     * 登录最多失败次数
     */
    public static final int MAX_LOGIN_FAIL_COUNT = 4;

    /**
     * 记录连续登录失败次数
     * 登录失败四次及以上弹出重置密码提示框
     */
    private AtomicInteger loginFailCount = new AtomicInteger(0);

    /**
     * 单例模式的实例
     */
    private static volatile GlobalLoginManager INSTANCE = null;

    static {
        LogHelper.d(LOG_TAG, "<clinit>");
    }

    /**
     * Delegate created lazily by getLoginManager; being volatile and set under the synchronized
     * getter, every caller sees the same instance once it is built.
     */
    private volatile GlobalBaseLoginManager loginManager;

    private GlobalLoginManager() {
    }

    /**
     * Double-checked locking: the unlocked null test skips synchronization once built, the second
     * test inside the lock stops two racing first callers from creating two instances, and the
     * volatile INSTANCE makes the fully built object visible to other threads.
     */
    public static GlobalLoginManager getInstance() {
        if(INSTANCE == null) {
            synchronized (GlobalLoginManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GlobalLoginManager();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Synchronized so concurrent first calls build only one delegate. A non-empty USER_MODE in the
     * game config wins and is persisted; when it is empty the mode stored earlier is used. After
     * the first call the cached delegate is returned and the context is no longer consulted, so
     * later config changes have no effect while the process lives.
     */
    public synchronized GlobalBaseLoginManager getLoginManager(Context context) {
        LogHelper.d(LOG_TAG, "getLoginManager context=" + context);
        if (loginManager == null) {
            String userMode = GameConfigManager.getInstance().getGameConfig().getStringData("USER_MODE");
            if (StringUtils.isEmpty(userMode)) {
                userMode = GlobalLoginDao.getInstance().getUserMode(context);
            } else {
                GlobalLoginDao.getInstance().setUserMode(context, userMode);
            }
            // Mode "1" picks NormalLoginManager; any other value, including null, picks
            // GlobalAutoLoginManager.
            loginManager = new LoginManagerFactory().getLoginManager(userMode);
        }
        return loginManager;
    }

    //-----------------------------------------public api-----------------------------------------

    public void autoLogin(Activity activity, ResultCallback<Map<String, String>> loginCallback) {
        LogHelper.d(LOG_TAG, "autoLogin activity=" + activity + " loginCallback=" + loginCallback);
        // Delegate lookup only needs a context to read the stored user mode; the activity itself
        // goes to the delegate for UI work.
        getLoginManager(activity.getApplicationContext()).autoLogin(activity, loginCallback);
    }

    /**
     *
     * @param activity
     * @param type 用户类型
     * @param params  登录参数
     * @param loginCallback 登录结果回调
     */
    public void login(Activity activity, UserType type, DataBundle params, ResultCallback<Map<String, String>> loginCallback) {
        LogHelper.d(LOG_TAG, "doLoginAction activity=" + activity + " type=" + type + " bundle=" + params + " loginCallback=" + loginCallback);
        getLoginManager(activity.getApplicationContext()).login(activity, type, params, loginCallback);
    }

    /**
     * 显示登录界面
     * @param activity
     */
    public void presentLoginView(Activity activity){
        LogHelper.d(LOG_TAG, "presentLoginView activity=" + activity);
        getLoginManager(activity.getApplicationContext()).presentLoginView(activity);
    }

    /**
     *
     * @param context  Activity context
     * @param userType 当前用户登录方式
     * @param logoutCallback  用户登出结果回调
     */
    public void logout(Context context, UserType userType, ResultCallback<Map<String, String>> logoutCallback){
        LogHelper.d(LOG_TAG, "logout context=" + context + " userType=" + userType  + " logoutCallback=" + logoutCallback);
        getLoginManager(context.getApplicationContext()).logout(context, userType, logoutCallback);
    }

    public void platformLogout(Context context, UserType userType,
            ResultCallback<Map<String, String>> logoutCallback){
        LogHelper.d(LOG_TAG, "platformLogout context=" + context + " userType=" + userType + " logoutCallback=" + logoutCallback);
        getLoginManager(context.getApplicationContext()).platformLogout(context, userType, logoutCallback);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogHelper.d(LOG_TAG, "onActivityResult activity=" + activity + " requestCode=" + requestCode + " resultCode=" +resultCode + " data=" +data);
        getLoginManager(activity.getApplicationContext()).onActivityResult(activity, requestCode, resultCode, data);
    }

    public void dispose(Activity activity) {
        LogHelper.d(LOG_TAG, "dispose activity=" + activity);
        // Unlike the other forwards, dispose hands the delegate the application context rather
        // than the activity.
        getLoginManager(activity.getApplicationContext()).dispose(activity.getApplicationContext());
    }

    /**
     * 账号注册
     *
     * @param activity
     * @param email    邮箱
     * @param pwd      密码
     * @param callback   注册结果回调
     */
    public void register(
            Activity activity,
            String email,
            String pwd,
            final ResultCallback<Map<String, String>> callback) {
        LogHelper.d(LOG_TAG, "register activity=" + activity + " account=" + email + " pwd=***" + " callback=" + callback);
        // Credentials go under LOGIN_USERNAME and LOGIN_PWD, the keys the delegate's register
        // reads back; an empty value in either makes NormalLoginManager fail with an enter-account
        // or enter-password message.
        DataBundle bundle = new DataBundle();
        bundle.putStringData("LOGIN_USERNAME", email);
        bundle.putStringData("LOGIN_PWD", pwd);
        getLoginManager(activity.getApplicationContext()).register(activity, bundle, callback);
    }

    /**
     * 展示全局登录欢迎语
     *
     * @param act
     */
    public void showWelcomeToast(final Activity act) {
        LogHelper.d(LOG_TAG, "showWelcomeToast activity=" + act);
        // A null listener means nothing is notified when the dialog finishes.
        showWelcomeToastWithCallback(act,null);
    }


    /**
     * 展示全局登录欢迎语，并设置回调
     *
     * @param activity
     * @param callback
     */
    public void showWelcomeToastWithCallback(final Activity activity,
            final WelcomeDialog.OnFinishedListener callback) {
        LogHelper.d(LOG_TAG, "showWelcomeToast activity=" + activity + " callback=" + callback);
        // If the activity is not valid no dialog is shown and the listener is never called.
        if (ActivityUtils.isActivityValid(activity)) {
            String displayName = GlobalUserInfo.getInstance().getDisplayName();
            // 弹出欢迎提示
            WelcomeDialog dialog = new WelcomeDialog(activity, callback);
            // The profile display name is preferred; when it is empty the session login name is
            // shown instead, so an empty display name with login name "player1" shows "player1".
            if (StringUtils.isNotEmpty(displayName)) {
                dialog.show(displayName);
            } else {
                dialog.show(UserSession.getInstance().getLoginName());
            }
        }
    }

    /**
     * 切换账号：先登出第三方平台，成功后再执行切换登录
     *
     * @param activity
     * @param params
     * @param callback
     */
    public void switchPlatAccount(final Activity activity, final DataBundle params,
            final ResultCallback<Map<String, String>> callback) {
        LogHelper.d(LOG_TAG, "switchPlatAccount activity=" + activity + " dataBundle=" + params + " callback=" + callback);
        // The user type read here only selects which platform to log out of; doSwitchAccount reads
        // USERTYPE again from the same params for the new login.
        UserType userType = UserType.toUserType(params.getStringData("USERTYPE"));
        platformLogout(activity, userType, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(int code, Map<String, String> data) {
                // The new login starts only after the platform logout succeeds, so the old
                // platform session has ended before the next account's login is sent.
                doSwitchAccount(activity, params, callback);
            }

            @Override
            public void onFailure(int code, String msg) {
                // Failure and error from the logout are forwarded unchanged and no login is
                // attempted.
                callback.onFailure(code, msg);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    //-------------------------------------private api ------------------------------------------------
    /**
     * 清理登陆信息
     *
     * @param context
     */
    protected void clearLoginInfo(Context context) {
        // In-memory state (session, cached profile) is cleared first, then the persisted login
        // data, with the stored status set to logged-out and the stored user type to NULL_TYPE.
        LogHelper.d(LOG_TAG, "clearLoginInfo context=" + context);
        // 清空会话信息
        UserSession.getInstance().clearSession();
        // 清空UC记录
        GlobalUserInfo.getInstance().clearCache();
        GlobalLoginDao.getInstance().clearLoginData(context);
        GlobalLoginDao.getInstance().setLoginStatus(context, false);
        GlobalLoginDao.getInstance().setUserType(context, UserType.NULL_TYPE);
    }

    /**
     * 按参数中的用户类型执行切换账号登录
     *
     * @param params switchAccount参数
     */
    private void doSwitchAccount(final Activity activity, DataBundle params,
            ResultCallback<Map<String, String>> callback) {
        LogHelper.d(LOG_TAG, "doSwitchAccountAction activity=" + activity + " params=" +params + " callback=" + callback);
        UserType type = UserType.toUserType(params.getStringData("USERTYPE"));
        LogHelper.i(LOG_TAG, "doSwitchAccountAction loginType = " + type);
        // Goes through the same delegate login as an ordinary login call, with the whole switch
        // params passed as login parameters.
        getLoginManager(activity.getApplicationContext()).login(activity, type, params, callback);
    }

    /**
     * 将登录结果整理后回调给游戏
     */
    public void callback2Game(Map<String,String> result, final FailureCallback callback) {
        // Tokens are masked before the result is logged.
        LogHelper.d(LOG_TAG, "callback2Game serverParams=" + GlobalBaseLoginManager.maskTokens(result) + " callback=" + callback);
        // With a null callback nothing is built or sent.
        if (callback != null) {
            // Keys missing from result are stored as null, except SID and pid, which default to an
            // empty string.
            Map ucData = new HashMap();
            ucData.put("userType", result.get("USER_TYPE"));
            ucData.put("msg", result.get("msg"));
            String uid = result.get("UID");
            ucData.put("userId", uid);
            // 游戏后台登录签名
            ucData.put("sign", result.get("GAME_TOKEN"));
            // 游戏后台登录时间戳
            ucData.put("timeStamp", result.get("TIMESTAMP"));
            ucData.put("device", GameConfigManager.getInstance().getDevice());
            ucData.put("gameCode", GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE"));
            ucData.put("SID", result.containsKey("SID") ? result.get("SID") : "");
            ucData.put("pid", result.containsKey("PID") ? result.get("PID") : "");
            ucData.put("uniqueId", GameConfigManager.getInstance().getUniqueId());
            ucData.put("afid", AdManager.getInstance().getAfid());
            String channelId = GameConfigManager.getInstance().getSdkConfig().getStringData("RiverSDK.PublishPlatform");
            ucData.put("channelId",channelId);

            // Bind states and names for each third-party platform come from the cached profile,
            // not from result, so they reflect whatever GlobalUserInfo holds at this moment.
            ucData.put("is_gp_bind", GlobalUserInfo.getInstance().getGpBindState());
            ucData.put("gp_name", GlobalUserInfo.getInstance().getGpName());
            ucData.put("is_fb_bind", GlobalUserInfo.getInstance().getFbBindState());
            ucData.put("fb_name", GlobalUserInfo.getInstance().getFbName());
            ucData.put("is_tw_bind", GlobalUserInfo.getInstance().getTwBindState());
            ucData.put("tw_name", GlobalUserInfo.getInstance().getTwName());
            ucData.put("is_line_bind", GlobalUserInfo.getInstance().getLineBindState());
            ucData.put("line_name", GlobalUserInfo.getInstance().getLineName());
            ucData.put("is_naver_bind", GlobalUserInfo.getInstance().getNaverBindState());
            ucData.put("naver_name", GlobalUserInfo.getInstance().getNaverName());
            ucData.put("remark", result.get("REMARK"));


            // 区分是预注册用户还是普通用户
            ucData.put("fromPreRegister", String.valueOf(UserSession.getInstance().isPreRegister(uid)));
            // The game always receives code 1 from this method.
            callback.onResult(1, ucData);
        }
    }

    /**
     * 显示登录异常提示弹窗
     *
     * @param activity
     * @param errorMsg
     * @param btnText 确认按钮文字
     * @param btnLink 确认按钮打开的链接
     */
    public static void showLoginErrorDialog(final Activity activity,
            String errorMsg, String btnText, String btnLink) {
        LogHelper.d(LOG_TAG, "showLoginErrorDialog activity=" + activity + " msg=" + errorMsg + " btnText=" + btnText + " link=" + btnLink);
        // Title and cancel-button text come from string resources; the confirm button carries the
        // caller's text, the URL built from btnLink and the openBrowser action.
        TitleParams title = new TitleParams()
                .setText(ResourceUtils.getString(activity, "g1_sdk_dialog_notice"));
        ContentParams content = new ContentParams()
                .setText(errorMsg);
        BtnParams confirm = new BtnParams()
                .setText(btnText)
                .setLink(WebUrlBuilder.buildPlainUrl(btnLink))
                .setAction("openBrowser");

        BtnParams cancelBtnParams = new BtnParams()
                .setText(ResourceUtils.getString(activity, "g1_sdk_dialog_confirm_btn_text"));

        DialogParams params = new DialogParams()
                .setTitleParams(title)
                .setContentParams(content)
                .setConfirmBtnParams(confirm)
                .setCancelBtnParams(cancelBtnParams);
        // The listener opens the link in the SDK web view only when background is true; for false
        // it does nothing.
        new CustomDialog(activity, params).setOpenLinkAction(new CustomDialog.OpenLinkListener() {
            @Override
            public void openLink(Activity activity, String link,
                    boolean background) {
                if (background) {
                    WebViewLauncher.openUrl(activity, link);
                }
            }
        }).show();
    }

    /**
     * 显示登录失败提示
     */
    public boolean checkLoginFailTooMany(Activity activity) {
        LogHelper.d(LOG_TAG, "showDialogWhenLoginFailTooMany activity=" + activity);
        // 记录登录失败次数
        loginFailCount.incrementAndGet();
        if(loginFailCount.get() >= MAX_LOGIN_FAIL_COUNT) {
            showLoginErrorDialog(activity, ResourceUtils.getString(activity, "g1_login_fail_too_many_tip"),
                    ResourceUtils.getString(activity, "g1_reset_password"), WebUrlBuilder.buildFindPwdUrl());
            // 重置登录失败次数
            loginFailCount.set(0);
            return true;
        }
        return false;
    }

    private class LoginManagerFactory {
        public GlobalBaseLoginManager getLoginManager(String userMode) {
            if("1".equals(userMode)) {
                return new NormalLoginManager();
            }
            return new GlobalAutoLoginManager();
        }
    }

}
