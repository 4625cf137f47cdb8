/*
 * Receives each call the game makes into the global edition of the SDK, logs it, and hands it to
 * the login, bind, share, web view, float view, ad, purchase and analytics managers. Game
 * callbacks go into the shared SDKCallbackInstance registry by type (INIT, LOGIN, SWITCH,
 * ACCOUNT_BINDINFO, WEBVIEW), and login results reach whichever LOGIN callback is registered when
 * the result arrives. Startup and lifecycle work run as named tasks in dependency chains, and the
 * onCreate and onResume tasks wait for the task named ADPluginInitTask. After login, reporting the
 * server code and role drives the float view, role tracking, purchase setup, and the review and
 * popup checks.
 */
package com.lanrato.riversdk.global;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.AppKeyHashUtil;
import com.lanrato.riversdk.common.utils.AssetUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.common.utils.ToastUtil;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.core.ad.AdChannelManager;
import com.lanrato.riversdk.core.ad.AdManager;
import com.lanrato.riversdk.core.api.SDKApiBase;
import com.lanrato.riversdk.core.helper.ActivityCreateHelper;
import com.lanrato.riversdk.core.helper.DeveloperModeConfig;
import com.lanrato.riversdk.core.callback.FailureCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance.SDKCallbackType;
import com.lanrato.riversdk.core.callback.ShowViewCallback;
import com.lanrato.riversdk.core.customdialog.CustomDialogManager;
import com.lanrato.riversdk.core.executor.TaskExecutorHolder;
import com.lanrato.riversdk.core.facebook.share.FacebookShareManager;
import com.lanrato.riversdk.core.firebase.event.FirebaseEventManager;
import com.lanrato.riversdk.core.firebase.remote.FirebaseConfigManager;
import com.lanrato.riversdk.core.firebase.remoteconfig.RemoteConfigHelper;
import com.lanrato.riversdk.core.social.SocialShareManager;
import com.lanrato.riversdk.core.ignite.SDKTask;
import com.lanrato.riversdk.core.ignite.TaskChain;
import com.lanrato.riversdk.core.login.activity.SDKLoginActivity;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.core.model.DataMap;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.ServerRoleInfo;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.purchase.business.BasePurchaseBusiness;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;
import com.lanrato.riversdk.core.review.GameReviewManager;
import com.lanrato.riversdk.core.share.ShareAwardInfo;
import com.lanrato.riversdk.core.share.SocialType;
import com.lanrato.riversdk.core.share.listener.ShareResultListener;
import com.lanrato.riversdk.core.util.LocaleConfigUtil;
import com.lanrato.riversdk.core.webveiew.WebViewPool;
import com.lanrato.riversdk.core.webveiew.utils.WebViewUtil.WebType;
import com.lanrato.riversdk.global.business.BusinessCallUtil;
import com.lanrato.riversdk.global.business.GlobalSdkUtils;
import com.lanrato.riversdk.global.business.LoginButtonFactory;
import com.lanrato.riversdk.global.business.PrivacyManager;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.consent.AgeVerificationCallback;
import com.lanrato.riversdk.global.consent.PrivacyListener;
import com.lanrato.riversdk.global.firebase.GameRoleTracker;
import com.lanrato.riversdk.global.floatview.FloatViewManager;
import com.lanrato.riversdk.global.floatview.GameHelperActivity;
import com.lanrato.riversdk.global.login.base.GlobalBaseLoginManager;
import com.lanrato.riversdk.global.login.base.GlobalBindManagerImpl;
import com.lanrato.riversdk.global.login.base.GlobalLoginManager;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;
import com.lanrato.riversdk.global.model.GlobalUserInfo;
import com.lanrato.riversdk.global.popup.GlobalPopupHelper;
import com.lanrato.riversdk.global.purchase.base.GlobalPurchaseBusiness;
import com.lanrato.riversdk.global.purchase.store.GooglePlayPurchase;
import com.lanrato.riversdk.global.share.GlobalShareAction;
import com.lanrato.riversdk.global.task.ActivityInitTask;
import com.lanrato.riversdk.global.task.AdInitTask;
import com.lanrato.riversdk.global.task.DeviceInitTask;
import com.lanrato.riversdk.global.task.FloatViewInitTask;
import com.lanrato.riversdk.global.task.LoginInitTask;
import com.lanrato.riversdk.global.task.PurchaseInitTask;
import com.lanrato.riversdk.global.task.RouterInitTask;
import com.lanrato.riversdk.global.webview.url.WebUrlBuilder;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is mainly to centrally process the interface called by the game.
 */
@ApiMarker
public class GlobalSDKApi extends SDKApiBase {

    /**
     * Log tag used by every LogHelper call in this class.
     */
    public static final String TAG = "GlobalSDKApi";

    /**
     * Stores the game's INIT callback in the registry and builds the startup dependency graph; the
     * callback is not invoked here. Activity init is the root, ad init and login init follow it,
     * and float view, purchase and device init follow ad init. Router init waits for both activity
     * init and a task already known to the chain as RiverRouterInit. Every task is added before
     * start() is called, so the chain holds the whole graph when it begins.
     */
    @Override
    public void sqSDKInit(final Activity activity, final SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKInit activity=" + activity + " callback=" + callback);
        // The tasks get the application context rather than the activity, so none of them keeps a
        // reference to the activity while it runs.
        final Context appContext = activity.getApplicationContext();
        SDKCallbackInstance.getInstance().setCallback(SDKCallbackInstance.SDKCallbackType.INIT, callback);

        // 初始化任务按有向无环图组织
        TaskChain taskChain = TaskExecutorHolder.getInstance().createTaskChain();
        // Each init task except the device task also receives this API object.
        ActivityInitTask activityTask = new ActivityInitTask(appContext, this);
        AdInitTask adTask = new AdInitTask(appContext, this);
        RouterInitTask routerTask = new RouterInitTask(appContext, this);
        PurchaseInitTask purchaseTask = new PurchaseInitTask(appContext, this);
        LoginInitTask loginTask = new LoginInitTask(appContext, this);
        FloatViewInitTask floatViewTask = new FloatViewInitTask(appContext, this);
        // The device task is built with the context only and does not receive this API object.
        DeviceInitTask deviceTask = new DeviceInitTask(appContext);
        taskChain.addTask(activityTask);
        taskChain.addTask(adTask).dependsOn(activityTask);
        taskChain.addTask(loginTask).dependsOn(activityTask);
        taskChain.addTask(floatViewTask).dependsOn(adTask);
        // The router task depends on a task created elsewhere under the name RiverRouterInit, so
        // it is looked up in this chain by name instead of being built here.
        SDKTask riverRouterTask = taskChain.findTask("RiverRouterInit");
        // dependsOnAll makes router init wait until both activity init and the looked-up
        // RiverRouterInit task have finished.
        taskChain.addTask(routerTask).dependsOnAll(new SDKTask[]{activityTask, riverRouterTask});
        taskChain.addTask(purchaseTask).dependsOn(adTask);
        taskChain.addTask(deviceTask).dependsOn(adTask);
        // Starts the graph; per the comment above it is a directed acyclic graph, so purchase
        // init, for example, starts only after ad init, which starts only after activity init.
        taskChain.start();
    }

    /**
     * Builds the signed parameters of the install_info request and passes them to the ad layer
     * with the game's config map. The sign input joins gameId, gameCode, timestamp and secret key
     * with no separators. For example, gameId "100", gameCode "abc" and timestamp "1700" give
     * "100abc1700" followed by the secret key, and SignUtils.sign turns that string into the sign
     * value. Only the resulting sign goes into the extras; the secret key itself is never put in
     * the bundle.
     */
    public void initAdSdk(Context context, DataMap sdkConfigMap) {
        LogHelper.d(TAG, "initAdSdk context=" + context + " sdkConfigMap=" + sdkConfigMap);
        // The endpoint is the global base URL with install_info appended as is; no separator is
        // added here.
        String url = GlobalConfig.getBaseUrl() + "install_info";
        String timeStamp = ActivityUtils.getTimestamp();

        // All three values come from the config map by key; the order of concatenation below must
        // match what the server uses to check the sign.
        String secretKey = sdkConfigMap.getStringData("SECRETKEY");
        String gameId = sdkConfigMap.getStringData("PRODUCTID");
        String gameCode = sdkConfigMap.getStringData("GAMECODE");

        String signTmp = gameId + gameCode + timeStamp + secretKey;
        String sign = SignUtils.sign(signTmp);
        Bundle extras = new Bundle();
        extras.putString("gameId", gameId);
        extras.putString("timeStamp", timeStamp);
        extras.putString("gameCode", gameCode);
        extras.putString("sign", sign);
        extras.putString("url", url);
        // AdManager receives the raw config map as well as the prepared extras, so it can read
        // other keys from the map itself.
        AdManager.getInstance().init(context, sdkConfigMap, extras);
    }

    /**
     * Stores the language ISO code in the session first, then resolves the same code into a
     * Configuration through LocaleConfigUtil and applies its language and country through
     * GlobalSdkUtils. Both the session value and the app locale are set on every call.
     */
    @Override
    public void sqSDKSetLocalLanguage(Activity activity, int iso) {
        LogHelper.d(TAG, "sqSDKSetLocalLanguage activity=" + activity + " iso=" + iso);
        // 设置语言ISO标准到session中
        UserSession.getInstance().setLanguageIso(iso);

        Configuration configuration = LocaleConfigUtil.getLocaleConfiguration(activity.getApplicationContext(), iso);
        GlobalSdkUtils.configAppLanguage(configuration.locale.getLanguage(), configuration.locale.getCountry());
    }

    /**
     * Entry for automatic login. A call that ActivityUtils flags as a fast repeat is dropped with
     * only a warning, and the game's callback is not called. Otherwise the age check runs first
     * and, only when the age requirement is met, the privacy dialog follows; autoLogin starts only
     * after the player accepts privacy. An under-age result is handed to PrivacyManager and the
     * callback is not called from here.
     */
    @Override
    public void sqSDKAutoLogin(final Activity activity, final SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKAutoLogin activity=" + activity + " callback=" + callback);
        // 防止登录点得太快情况
        if (ActivityUtils.isFastClick()) {
            LogHelper.w(TAG, "sqSDKAutoLogin click too fast!");
            return;
        }

        PrivacyManager.getInstance().checkRequiredAge(activity,new AgeVerificationCallback() {
            @Override
            public void underRequiredAge() {
                PrivacyManager.getInstance().handleUnderRequiredAge();
            }

            @Override
            public void satifyRequiredAge() {
                showPrivacyDialog(activity,callback);
            }
        });

    }

    //显示隐私协议弹窗
    private void showPrivacyDialog(final Activity activity, final SDKCallback callback) {
        // Asks PrivacyManager for consent. Accepting continues into autoLogin with the same
        // activity and callback, while refusing only writes a warning, so the game's callback gets
        // nothing on refusal.
        LogHelper.d(TAG, "showPrivacyDialog activity=" + activity + " callback=" + callback);
        PrivacyManager.getInstance().checkPrivacy(activity,new PrivacyListener() {

            @Override
            public void onAcceptPrivacy() {
                LogHelper.i(TAG, "login showPrivacyDialog onAcceptPrivacy");
                // 接收隐私协议进入原有的登录流程
                autoLogin(activity, callback);
            }

            @Override
            public void onRefusePrivacy() {
                LogHelper.w(TAG, "login showPrivacyDialog onRefusePrivacy");
            }
        });
    }

    /**
     * Registers the callback under LOGIN before starting, because the success path reads LOGIN
     * back from the registry and falls back to this callback only when that entry is null. If
     * another login call replaces the LOGIN entry before this result arrives, that newer callback
     * receives this result.
     */
    private void autoLogin(final Activity activity, final SDKCallback callback) {
        LogHelper.d(TAG, "autoLogin activity=" + activity + " callback=" + callback);

        SDKCallbackInstance.getInstance().setCallback(
                SDKCallbackInstance.SDKCallbackType.LOGIN, callback);

        GlobalLoginManager.getInstance().autoLogin(activity,
                new ResultCallback<Map<String, String>>() {

                    @Override
                    public void onSuccess(int statusCode, Map<String, String> msg) {
                        LogHelper.i(TAG, "sqSDKAutoLogin success-------->");
                        // Tokens in the result map are masked before the map is logged.
                        LogHelper.i(TAG, statusCode, GlobalBaseLoginManager.maskTokens(msg));
                        GlobalLoginManager.getInstance().showWelcomeToast(activity);
                        // 优先使用已注册的登录回调
                        FailureCallback sdkFCb = SDKCallbackInstance.getInstance().getCallback(
                                SDKCallbackType.LOGIN);
                        if (sdkFCb == null) {
                            sdkFCb = callback;
                        }
                        // The login map reaches the game before any follow-up dialog is
                        // considered.
                        GlobalLoginManager.getInstance().callback2Game(msg, sdkFCb);
                        // Only a NEED_COMPLETE value of exactly "1" shows the account completion
                        // tip; any other value, or a missing key (null), goes to the custom dialog
                        // check instead, so at most one of the two follow-ups runs per login.
                        String needComplete = msg.get("NEED_COMPLETE");
                        // 登录成功后检查是否需要补全账号
                        if ("1".equals(needComplete)) {
                            GlobalBaseLoginManager.showUserInfoTipDialog(activity);
                        } else {
                            // 登录成功后检查是否需要显示自定义 dialog
                            if (CustomDialogManager.shouldShowAfterLogin(activity)) {
                                CustomDialogManager.getInstance().fetchDialogConfig(activity);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {
                        LogHelper.w(TAG, "autologin fail! statusCode = " + statusCode + " errorMsg=" + msg);
                        // Failure and error share one handler, which passes the game's original
                        // callback rather than the registry entry.
                        handleAutoLoginFailed(activity, statusCode, msg, callback);
                    }

                    @Override
                    public void onError(int statusCode, String msg) {
                        LogHelper.w(TAG, "autologin error! statusCode = " + statusCode +
                                " errorMsg=" + msg);
                        handleAutoLoginFailed(activity, statusCode, msg, callback);
                    }
                });
    }

    private void handleAutoLoginFailed(final Activity activity, final int errorCode, final String errorMsg, final SDKCallback callback) {
        LogHelper.d(TAG, "handleAutoLoginFailed activity=" + activity + " errorCode=" + errorCode + " errorMsg=" + errorMsg + " callback=" + callback);
        // The login manager for the application context decides how a failed auto login is handled
        // and reported to the game.
        GlobalLoginManager.getInstance()
                .getLoginManager(activity.getApplicationContext())
                .handleAutoLoginFailed(activity, errorCode, errorMsg, callback);
    }

    @Override
    public void sqSDKPresentLoginView(final Activity activity, SDKCallback callback) {
        // Registers the callback under LOGIN and opens the login view; the result arrives later
        // through the registered callback, not from this method.
        LogHelper.d(TAG, "sqSDKPresentLoginView activity=" + activity + " callback=" + callback);
        SDKCallbackInstance.getInstance().setCallback(
                SDKCallbackInstance.SDKCallbackType.LOGIN, callback);

        GlobalLoginManager.getInstance().presentLoginView(activity);
    }

    @Override
    public void sqSDKGuestLogin(Activity activity, SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKGuestLogin activity=" + activity + " callback=" + callback);
        // Guest login uses the direct login path, not the switchAccount path that Facebook and
        // Google use.
        login(activity, UserType.ANYNOMOUS_TYPE, callback);
    }

    @Override
    public void sqSDKFacebookLogin(Activity activity, SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKFacebookLogin activity=" + activity + " callback=" + callback);
        // Facebook goes through switchAccount, which on success clears the float view, its cached
        // function info and the Firebase user id.
        switchAccount(activity, UserType.FACEBOOK_TYPE, callback);
    }

    @Override
    public void sqSDKGoogleLogin(Activity activity, SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKGoogleLogin activity=" + activity + " callback=" + callback);
        // Google shares the switchAccount path with Facebook.
        switchAccount(activity, UserType.GOOGLE_TYPE, callback);
    }

    @Override
    public void sqSDKTwitterLogin(Activity activity, SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKTwitterLogin activity=" + activity + " callback=" + callback);
        // Twitter uses the direct login path with no support check, unlike Line and Naver.
        login(activity, UserType.TWITTER_TYPE, callback);
    }

    @Override
    public void sqSDKLineLogin(Activity activity, SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKLineLogin activity=" + activity + " callback=" + callback);
        // Line login runs only when LINE is a supported login type for this app; otherwise it logs
        // an error and returns without calling the callback.
        if (!LoginButtonFactory.isLoginTypeSupported(activity.getApplicationContext(), UserType.LINE_TYPE)) {
            LogHelper.e(TAG , "Line Login Unsupported!!!");
            return;
        }
        login(activity,UserType.LINE_TYPE,callback);
    }

    @Override
    public void sqSDKNaverLogin(Activity activity, SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKNaverLogin activity=" + activity + " callback=" + callback);
        // Same support check as Line, for NAVER; an unsupported type returns without calling the
        // callback.
        if (!LoginButtonFactory.isLoginTypeSupported(activity.getApplicationContext(), UserType.NAVER_TYPE)) {
            LogHelper.e(TAG , "Naver Login Unsupported!!!");
            return;
        }
        login(activity,UserType.NAVER_TYPE,callback);
    }

    /**
     * 调用登录接口能够直接登录的方法合并处理
     * 
     * @param activity
     * @param userType
     * @param callback
     */
    private void login(final Activity activity, final UserType userType,
            final SDKCallback callback) {
        // Shared path for login types that sign in directly. It registers the LOGIN callback and
        // calls the login manager with null as the third argument. On success it shows the welcome
        // toast, sends the result to the registered LOGIN callback (or the passed one if none),
        // closes an SDKLoginActivity host, then applies the same NEED_COMPLETE rule as auto login.
        // Failure and error both go to the base class errorCallback with the same callback choice.
        LogHelper.d(TAG, "login activity=" + activity + " userType=" + userType + " callback=" + callback);

        SDKCallbackInstance.getInstance().setCallback(
                SDKCallbackInstance.SDKCallbackType.LOGIN, callback);
        GlobalLoginManager.getInstance().login(activity, userType, null,
                new ResultCallback<Map<String, String>>() {

                    @Override
                    public void onSuccess(int statusCode, Map<String, String> msg) {
                        LogHelper.i(TAG, "login success! userType = " + userType.name());
                        LogHelper.i(TAG, statusCode, GlobalBaseLoginManager.maskTokens(msg));

                        GlobalLoginManager.getInstance().showWelcomeToast(activity);

                        // 优先使用已注册的登录回调
                        FailureCallback sdkFCb = SDKCallbackInstance
                                .getInstance().getCallback(SDKCallbackType.LOGIN);
                        if (sdkFCb == null) {
                            sdkFCb = callback;
                        }
                        GlobalLoginManager.getInstance().callback2Game(msg, sdkFCb);
                        // Only the SDK's own login screen is finished; a game activity passed in
                        // stays open. The instanceof test alone already excludes null.
                        if (activity != null && activity instanceof SDKLoginActivity) {
                            activity.finish();
                        }
                        // A value of "1" shows the completion tip; anything else, including a
                        // missing key, leads to the custom dialog check.
                        String needComplete = msg.get("NEED_COMPLETE");
                        // 登录成功后检查是否需要补全账号
                        if ("1".equals(needComplete)) {
                            GlobalBaseLoginManager.showUserInfoTipDialog(activity);
                        } else {
                            // 登录成功后检查是否需要显示自定义 dialog
                            if (CustomDialogManager.shouldShowAfterLogin(activity)) {
                                CustomDialogManager.getInstance().fetchDialogConfig(activity);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {
                        LogHelper.w(TAG, "login failed! userType = " + userType.name() + "statusCode = " +
                                statusCode + " errorMsg=" + msg);
                        // 优先使用已注册的登录回调
                        FailureCallback sdkFCb = SDKCallbackInstance.getInstance().getCallback(SDKCallbackType.LOGIN);
                        if (sdkFCb == null) {
                            sdkFCb = callback;
                        }
                        // onFailure and onError both go to errorCallback with the same code and
                        // message and the same callback choice, so the game cannot tell them apart
                        // from this path.
                        errorCallback(statusCode, msg, sdkFCb);

                    }

                    @Override
                    public void onError(int statusCode, String msg) {
                        LogHelper.e(TAG, "login error! userType = " + userType.name() + " errorMsg=" +
                                msg);
                        // 优先使用已注册的登录回调
                        FailureCallback sdkFCb = SDKCallbackInstance.getInstance().getCallback(SDKCallbackType.LOGIN);
                        if (sdkFCb == null) {
                            sdkFCb = callback;
                        }
                        errorCallback(statusCode, msg, sdkFCb);
                    }

                });
    }

    /**
     * Platform-switching login used for Facebook and Google. Only the user type goes into the
     * bundle; no user id or token is sent. On success the previous account's float view is
     * destroyed and its cached function info and Firebase user id are cleared before the new
     * result is delivered, so the float view returns only when a later server report shows it
     * again.
     */
    private void switchAccount(final Activity activity, final UserType userType,
            final SDKCallback callback) {
        LogHelper.d(TAG, "switchAccount activity=" + activity + " type=" + userType + " callback=" + callback);

        SDKCallbackInstance.getInstance().setCallback(SDKCallbackInstance.SDKCallbackType.LOGIN, callback);
        DataBundle bundle = new DataBundle();
        bundle.putStringData("USERTYPE",userType.toString());
        //切换登陆，不传id和token
        GlobalLoginManager.getInstance().switchPlatAccount(
                activity, bundle, new ResultCallback<Map<String, String>>() {

                    @Override
                    public void onSuccess(int statusCode, Map<String, String> msg) {
                        GlobalLoginManager.getInstance().showWelcomeToast(activity);
                        FloatViewManager.getInstance().destroy();
                        // Passing null clears the cached float view function info for the
                        // switched-away account.
                        GlobalLoginDao.getInstance().setFloatViewFunInfo(activity.getApplicationContext(), null);
                        // An empty user id resets the Firebase user id until it is set again.
                        FirebaseEventManager.getInstance().setUserId(activity.getApplicationContext(), "");
                        // 优先使用已注册的登录回调
                        FailureCallback sdkFCb = SDKCallbackInstance
                                .getInstance().getCallback(SDKCallbackType.LOGIN);
                        if (sdkFCb == null) {
                            sdkFCb = callback;
                        }
                        GlobalLoginManager.getInstance().callback2Game(msg, sdkFCb);
                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {
                        LogHelper.w(TAG, "login error! type = " + userType.name() + "statusCode = " +
                                statusCode + " errorMsg=" + msg);
                        // 这里用户切换账号时候发生问题把错误信息传回给游戏侧
                        Map<String, String> map = new HashMap<String, String>();
                        if (StringUtils.isNotEmpty(msg)) {
                            map.put("msg", msg);
                        }
                        // 优先使用已注册的登录回调
                        FailureCallback sdkFCb = SDKCallbackInstance.getInstance().getCallback(SDKCallbackType.LOGIN);
                        if (sdkFCb == null) {
                            sdkFCb = callback;
                        }
                        sdkFCb.onResult(statusCode, map);
                    }

                    @Override
                    public void onError(int statusCode, String msg) {
                        LogHelper.w(TAG, "login error! type = " + userType.name() + "statusCode = " +
                                statusCode + " errorMsg=" + msg);
                        // 这里用户切换账号时候发生问题把错误信息传回给游戏侧
                        Map<String, String> map = new HashMap<String, String>();
                        if (StringUtils.isNotEmpty(msg)) {
                            map.put("msg", msg);
                        }
                        // 优先使用已注册的登录回调
                        FailureCallback sdkFCb = SDKCallbackInstance.getInstance().getCallback(SDKCallbackType.LOGIN);
                        if (sdkFCb == null) {
                            sdkFCb = callback;
                        }
                        sdkFCb.onResult(statusCode, map);
                    }

                });
    }

    /**
     * Binds a third-party account to the current user. The callback is used directly and is not
     * registered under any type. Success returns the map from createBindInfo, while failure and
     * error both go through errorCallback.
     */
    @Override
    public void sqSDKBindPlatform(final Activity activity, final UserType userType, final SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKBindPlatform activity=" + activity + " userType=" + userType + " callback=" + callback);
        GlobalBindManagerImpl.getInstance().bind(activity, userType, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> serverParams) {
                LogHelper.i(TAG, "bind success! userType = " + userType.name());
                LogHelper.i(TAG, statusCode, serverParams);
                // The success map joins the server fields with session and config values.
                callback.onResult(statusCode, createBindInfo(userType, serverParams));
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                LogHelper.w(TAG, "bind fail! userType = " + String.valueOf(userType) +
                        "statusCode = " + statusCode + " errorMsg=" + errorMsg);
                errorCallback(statusCode, errorMsg, callback);
            }

            @Override
            public void onError(int statusCode, String errorMsg) {
                LogHelper.e(TAG, "bind error! userType = " + String.valueOf(userType) +
                        " errorMsg=" + errorMsg);
                errorCallback(statusCode, errorMsg, callback);
            }
        });
    }

    @Override
    public void sqSDKUnbindPlatform(final Activity activity, final UserType userType, final SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKUnbindPlatform activity=" + activity + " userType=" + userType + " callback=" + callback);
        // Unbind uses the same callback handling as bind, and its success map has the same shape.
        GlobalBindManagerImpl.getInstance().unbind(activity, userType, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> serverParams) {
                LogHelper.i(TAG, "unbind success! userType = " + userType.name());
                LogHelper.i(TAG, statusCode, serverParams);
                callback.onResult(statusCode, createBindInfo(userType, serverParams));
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                LogHelper.w(TAG, "unbind fail! userType = " + String.valueOf(userType) +
                        "statusCode = " + statusCode + " errorMsg=" + errorMsg);
                errorCallback(statusCode, errorMsg, callback);
            }

            @Override
            public void onError(int statusCode, String errorMsg) {
                LogHelper.e(TAG, "unbind error! userType = " + String.valueOf(userType) +
                        " errorMsg=" + errorMsg);
                errorCallback(statusCode, errorMsg, callback);
            }
        });
    }

    /**
     * Builds the map returned to the game after bind or unbind. SID and PID become "" when the
     * server omits them, while msg, the three bind flags and the three names are stored as null
     * when missing, since HashMap allows null values. Server keys are renamed, for example
     * IS_BIND_GP becomes is_gp_bind and PID becomes pid. The user id, device, gameCode, publish
     * platform, unique id and afid come from the session, the game config and the ad manager, not
     * from the server.
     */
    private Map<String, String> createBindInfo(UserType userType, Map<String, String> serverParams) {
        LogHelper.d(TAG, "createBindInfo userType=" + userType + " serverParams=" + serverParams);
        Map<String, String> callback2Game = new HashMap<>();
        callback2Game.put("userType", userType.toString());
        callback2Game.put("msg", serverParams.get("msg"));
        callback2Game.put("userId", UserSession.getInstance().getUserId());
        callback2Game.put("device", GameConfigManager.getInstance().getDevice());
        callback2Game.put("gameCode", GameConfigManager.getInstance().getGameConfig().getStringData("GAMECODE"));
        callback2Game.put("channelId", GameConfigManager.getInstance().getPlatformConfig().getStringData("RiverSDK.PublishPlatform"));
        callback2Game.put("SID", serverParams.containsKey("SID") ? serverParams.get("SID") : "");
        callback2Game.put("pid", serverParams.containsKey("PID") ? serverParams.get("PID") : "");
        callback2Game.put("uniqueId", GameConfigManager.getInstance().getUniqueId());
        callback2Game.put("afid", AdManager.getInstance().getAfid());
        callback2Game.put("is_gp_bind", serverParams.get("IS_BIND_GP"));
        callback2Game.put("is_fb_bind", serverParams.get("IS_BIND_FB"));
        callback2Game.put("is_tw_bind", serverParams.get("IS_BIND_TW"));
        callback2Game.put("gp_name", serverParams.get("GP_NAME"));
        callback2Game.put("fb_name", serverParams.get("FB_NAME"));
        callback2Game.put("tw_name", serverParams.get("TW_NAME"));
        return callback2Game;
    }

    /**
     * The base implementation is called for every value, including null. Only a non-null callback
     * is then stored under SWITCH; for null this method leaves the SWITCH entry untouched and only
     * logs an error.
     */
    @Override
    public void sqSDKSetSwitchAccountCallback(SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKSetSwitchAccountCallback callback=" + callback);
        super.sqSDKSetSwitchAccountCallback(callback);
        if (callback == null) {
            LogHelper.e(TAG, "sqSDKSetSwitchAccountCallback the callback is null!");
            return;
        }

        SDKCallbackInstance.getInstance().setCallback(SDKCallbackType.SWITCH, callback);
    }

    @Override
    public void sqSDKSetAccountBindCallback(SDKCallback callback) {
        LogHelper.d(TAG, "sqSDKSetAccountBindCallback callback=" + callback);
        // Same pattern as the switch callback: the base class sees every value, and only a
        // non-null callback is stored under ACCOUNT_BINDINFO.
        super.sqSDKSetAccountBindCallback(callback);
        if (callback == null) {
            LogHelper.e(TAG, "sqSDKSetAccountBindCallback the callback is null!");
            return;
        }

        SDKCallbackInstance.getInstance().setCallback(SDKCallbackType.ACCOUNT_BINDINFO, callback);
    }

    @Override
    public void sqSDKSetAdChannelDataCallback(Activity activity, final SDKCallback callback) {
        // The callback is not registered in the registry; the ad channel data is requested once
        // and delivered straight to it, with failure and error going to errorCallback.
        LogHelper.d(TAG, "sqSDKSetAdChannelDataCallback activity=" + activity + " callback=" + callback);
        AdChannelManager.getInstance().getAdChannelData(new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(int statusCode, Map<String, String> msg) {
                callback.onResult(statusCode, msg);
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                errorCallback(statusCode, msg, callback);
            }

            @Override
            public void onError(int statusCode, String errorMsg) {
                errorCallback(statusCode, errorMsg, callback);
            }
        });
    }

    @Override
    public void sqSDKReportServerCode(final Activity activity, String serverCode, String roleId,
            String roleName) {
        // Short form used when only the server code and role name are known. The four other role
        // fields are passed as empty strings, and the report runs on the calling thread, unlike
        // the Bundle form.
        LogHelper.d(TAG, "sqSDKReportServerCode activity=" + activity +
                " serverCode=" + serverCode + " roleId=" + roleId + " roleName=" + roleName);
        handleReportServerApi(activity, serverCode, roleId, roleName, "", "", "", "");
    }

    @Override
    public void sqSDKReportServerCode(final Activity activity, final Bundle paramsBundle) {
        // Reads seven keys from the bundle (serverCode, roleId, roleName, roleLevel, vipLevel,
        // diamonds, castleLevel), each defaulting to "" when absent, then posts the report to the
        // UI thread. A null bundle only logs and returns.
        LogHelper.d(TAG, "sqSDKReportServerCode activity=" + activity + " paramsBundle=" + paramsBundle);
        if (paramsBundle == null) {
            LogHelper.e("msg", "params is null!!!");
            return;
        }

        // Values are read from the bundle before posting, so the Runnable works on its own final
        // copies.
        final String serverCode = paramsBundle.getString("serverCode", "");
        final String roleId = paramsBundle.getString("roleId", "");
        final String roleName = paramsBundle.getString("roleName", "");
        final String roleLevel = paramsBundle.getString("roleLevel", "");
        final String vipLevel = paramsBundle.getString("vipLevel", "");
        final String diamonds = paramsBundle.getString("diamonds", "");
        final String castleLevel = paramsBundle.getString("castleLevel", "");

        TaskExecutor.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                handleReportServerApi(activity, serverCode, roleId, roleName, roleLevel, vipLevel,
                        diamonds, castleLevel);
            }
        });

    }

    /**
     * Runs the enter-server steps in a fixed order. The role is saved locally first and then sent
     * to the server; the server result only logs and tracks failures, so the later steps never
     * wait for it. The float view gets the role info before it is shown and before its function
     * list loads. Then come resupply handling, the role tracker reports, purchase setup, review
     * config, the custom dialog check and the popup config.
     */
    private void handleReportServerApi(final Activity activity, final String serverCode,
            final String roleId, final String roleName,
            final String roleLevel, final String vipLevel,
            final String diamonds, final String castleLevel) {
        LogHelper.d(TAG, "handleReportServerApi activity=" + activity + " serverCode=" + serverCode +
                " roleId=" + roleId + " roleName=" + roleName + " roleLevel=" + roleLevel +
                " vipLevel=" + vipLevel + " diamonds=" + diamonds + " castleLevel=" + castleLevel);
        final ServerRoleInfo roleInfo = new ServerRoleInfo(serverCode, roleId, roleName, roleLevel,
                vipLevel, diamonds, castleLevel);
        // 先存储角色信息
        GlobalLoginDao.getInstance().saveRoleInfo(activity, serverCode, roleId, roleName, roleLevel);

        reportServerCodeAndRoleInfo(activity, roleInfo);
        // Role info is set before show and loadFunctionList, so both see the current role.
        FloatViewManager.getInstance().setRoleInfo(roleInfo);
        FloatViewManager.getInstance().show(activity);
        FloatViewManager.getInstance().loadFunctionList(activity);

        ResupplyPlugin.getInstance().handleEnterServer(activity);

        GameRoleTracker.getInstance().reportPurchaseRecords(activity);
        GameRoleTracker.getInstance().reportGameKeyEvents(activity);
        GameRoleTracker.getInstance().reportRoleKeyEvents(activity);

        // createPurchaseBusiness("1") returns a GlobalPurchaseBusiness, since only "2" selects
        // Google Play.
        getPurchaseBusiness().onEnterServer(activity, serverCode, roleId, roleName, createPurchaseBusiness("1"));

        // 获取评论/评分功能配置
        GameReviewManager.getInstance().getSDKReviewConfig(activity);
        // The listener is set after the config request starts; review pages open through
        // WebViewLauncher as plain URLs.
        GameReviewManager.getInstance().setReviewDialogListener(new GameReviewManager.ReviewDialogListener() {
            @Override
            public void openBrowserWithSession(Activity activity, String url) {
                WebViewLauncher.openUrl(activity, WebUrlBuilder.buildPlainUrl(url));
            }
        });
        // The enter-server check is separate from the after-login check, so the dialog config may
        // be fetched at login and again here, depending on each check.
        if (CustomDialogManager.shouldShowOnEnterServer(activity)) {
            CustomDialogManager.getInstance().fetchDialogConfig(activity);
        }
        // 弹窗判断
        GlobalPopupHelper.getInstance().fetchPopupConfig(activity);
    }

    /**
     * 提交server code
     */
    private void reportServerCodeAndRoleInfo(final Activity activity, final ServerRoleInfo roleInfo) {
        // Sends the server code and role to the backend. Success only logs. Failure and error each
        // record an add-server failure in RiverDataMonitor with the role and message, using code
        // 10002 for onFailure and 10001 for onError; nothing is returned to the game either way.
        LogHelper.d(TAG, "reportServerCodeAndRoleInfo activity=" + activity + " roleData=" + roleInfo);
        BusinessCallUtil.reportServerCodeAndRoleInfo(activity,roleInfo, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, JSONObject msg) {
                LogHelper.e(TAG, "sqSDKReportServerCode onSuccess");
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                RiverDataMonitor.getInstance().trackAddServerFailed(roleInfo, 10002, errorMsg);
                LogHelper.e(TAG, "sqSDKReportServerCode onFailure statusCode = "
                        + statusCode + "errorMsg = " + errorMsg);
            }

            @Override
            public void onError(int statusCode, String errorMsg) {
                RiverDataMonitor.getInstance().trackAddServerFailed(roleInfo, 10001, errorMsg);
                LogHelper.e(TAG, "sqSDKReportServerCode onError errorMsg = " + errorMsg);
            }
        });
    }

    @Override
    public void sqSDKPresentUserCenterView(Activity activity, ShowViewCallback callback) {
        // The user center requires login; when logged out it shows a toast and returns without
        // storing the callback. When logged in, the callback is stored under WEBVIEW before the
        // account page opens with no extra parameters.
        LogHelper.d(TAG, "sqSDKPresentUserCenterView activity=" + activity + " callback=" + callback);
        if(!UserSession.getInstance().isLoggedIn()) {
            ToastUtil.toastByResName(activity, "g1_toast_login_info");
            return;
        }
        SDKCallbackInstance.getInstance().setCallback(SDKCallbackType.WEBVIEW,callback);

        WebViewLauncher.openWebView(activity, WebType.ACCOUNT,null);

    }

    @Override
    public void sqSDKPresentFAQView(Activity activity, ShowViewCallback callback) {
        // The logged-in FAQ URL is always built first and then replaced by buildMyListUrl when no
        // user is logged in. The callback is not used here.
        LogHelper.d(TAG, "sqSDKPresentFAQView activity=" + activity + " callback=" + callback);
        String url = WebViewLauncher.buildWebUrl(activity,WebType.FAQ,null);
        // 未登录时打开默认 FAQ 页面
        url = UserSession.getInstance().isLoggedIn() ? url : WebUrlBuilder.buildMyListUrl();
        WebViewLauncher.openUrl(activity,url);
    }

    @Override
    public void sqSDKPresentLocalFAQView(Activity activity, ShowViewCallback callback) {
        LogHelper.d(TAG, "sqSDKPresentLocalFAQView activity=" + activity + " callback=" + callback);
        String localFAQPath = GlobalSdkUtils.getFaqAssetPath(activity.getApplicationContext());
        if (AssetUtils.isAssetExists(activity.getApplicationContext(), localFAQPath)) {
            WebViewLauncher.openUrl(activity, "file:///android_asset/" + localFAQPath);
        } else {
            LogHelper.e(TAG , "the game is not supported the local FAQ function!!!");
        }
    }

    @Override
    public void sqSDKLogout(final Context context, final SDKCallback callback) {
        // When no user is logged in, errorCallback gets status 0 and the localized login-info
        // message, and the login manager is not called. On a successful logout the float view is
        // destroyed, its cached function info cleared, and the stored role id and Firebase user id
        // set to "", all before the game's callback receives the result.
        LogHelper.d(TAG, "sqSDKLogout context=" + context + " callback=" + callback);
        if(!UserSession.getInstance().isLoggedIn()) {
            errorCallback(0, ResourceUtils.getString(context, "g1_toast_login_info"), callback);
            return;
        }
        // The user type is read from the session before logout starts and is passed to the login
        // manager with the request.
        final UserType userType = UserSession.getInstance().getUserType();
        LogHelper.i(TAG, "sqSDKLogout userType = " + userType);
        GlobalLoginManager.getInstance().logout(context, userType, new ResultCallback<Map<String, String>>() {

            @Override
            public void onSuccess(int statusCode, Map<String, String> msg) {
                LogHelper.i(TAG, "sqSDKLogout success!! userType = " + String.valueOf(userType));
                LogHelper.i(TAG, statusCode, msg);

                FloatViewManager.getInstance().destroy();
                GlobalLoginDao.getInstance().setFloatViewFunInfo(context, null);
                GlobalLoginDao.getInstance().setRoleId(context, "");
                FirebaseEventManager.getInstance().setUserId(context, "");
                callback.onResult(statusCode, msg);
            }

            @Override
            public void onFailure(int statusCode, String msg) {
                errorCallback(statusCode, msg, callback);
            }

            @Override
            public void onError(int statusCode, String errorMsg) {
                errorCallback(statusCode, errorMsg, callback);
            }
        });

    }


    @Override
    public void sqSDKFacebookShare(Activity activity, String shareAwardId, String serverCode, String roleId,
                                   String roleName, String imagePath, final SDKCallback callback) {
        // Sets the Facebook share config again on each call, then shares the award image. Whatever
        // the share reports at the end goes to the callback as a map holding "msg", with the
        // result code used as the status.
        LogHelper.d(TAG, "sqSDKFacebookShare activity=" + activity + " id=" + shareAwardId + " serverId=" + serverCode + " roleId=" + roleId +
                " roleName=" + roleName + " path=" + imagePath + " callback=" + callback);
        Bundle bundle = new Bundle();
        // The host and the secret key go into the config bundle that is set before share is
        // called.
        bundle.putString("FBSOCIAL_APP_HOST", GlobalConfig.getSocialAppHost());
        bundle.putString("SECRETKEY", "YOUR_SHARE_SECRET_KEY");
        FacebookShareManager.getInstance().setConfig(bundle);
        ShareAwardInfo shareInfo = new ShareAwardInfo(serverCode, roleId, roleName, shareAwardId);
        FacebookShareManager.getInstance().share(activity, shareInfo, imagePath, new ShareResultListener() {
            @Override
            public void onFinished(int resultCode, String msg) {
                LogHelper.i(TAG, "sqSDKFacebookShare onFinished statusCode=" + resultCode + " msg=" + msg);
                Map<String, String> retMap = new HashMap<String, String>();
                retMap.put("msg", msg);
                callback.onResult(resultCode, retMap);
            }
        });

    }

    @Override
    public void sqSDKKakaoShare(Activity activity, String shareAwardId, String serverCode, String roleId,
                                String roleName, String imagePath, final SDKCallback callback) {
        // This share goes through SocialShareManager, configured with a SOCIAL_APP_HOST key just
        // before sharing; the result reaches the callback as a map holding "msg".
        LogHelper.d(TAG, "sqSDKKakaoShare activity=" + activity + " id=" + shareAwardId + " serverId=" + serverCode + " roleId=" + roleId +
                " roleName=" + roleName + " path=" + imagePath + " callback=" + callback);
        Bundle bundle = new Bundle();
        bundle.putString("SOCIAL_APP_HOST", GlobalConfig.getSocialAppHost());
        bundle.putString("SECRETKEY", "YOUR_SHARE_SECRET_KEY");

        ShareAwardInfo shareInfo = new ShareAwardInfo(serverCode, roleId, roleName, shareAwardId);

        SocialShareManager.getInstance().setConfig(bundle);
        SocialShareManager.getInstance().share(activity, shareInfo, imagePath, new ShareResultListener() {
            @Override
            public void onFinished(int resultCode, String msg) {
                LogHelper.i(TAG, "sqSDKKakaoShare onFinished statusCode=" + resultCode + " msg=" + msg);
                Map<String, String> retMap = new HashMap<String, String>();
                retMap.put("msg", msg);
                callback.onResult(resultCode, retMap);
            }
        });
    }

    @Override
    public void sqSDKShareToSocialAPP(final Activity activity, final SocialType socialType,
            final String shareAwardId, final String imagePath, final String serverCode,
            final String roleId, final String roleName, final SDKCallback callback) {
        // Builds and runs the share on the UI thread. Each call stores a new GlobalShareAction in
        // shareAction, replacing the previous one, and that action shares the image together with
        // the award info.
        LogHelper.d(TAG, "sqSDKShareToSocialAPP activity=" + activity + " socialType=" + socialType +
                " awardId=" + shareAwardId + " imagPath=" + imagePath + " serverId=" + serverCode +
                " roleId=" + roleId + " roleName=" + roleName + " callback=" + callback);
        TaskExecutor.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShareAwardInfo shareInfo = new ShareAwardInfo(serverCode, roleId, roleName, shareAwardId);
                shareAction = new GlobalShareAction(activity, socialType, callback);
                shareAction.shareImageWithAward(shareInfo, imagePath);
            }
        });

    }

    /**
     * 调用webview打开指定的链接
     */
    @Override
    public void sqSDKOpenLink(final Activity activity, final String linkUrl, final ShowViewCallback callback) {
        // On the UI thread, stores the callback under WEBVIEW and then opens the link. The URL is
        // normalized first and then turned into a plain URL by WebUrlBuilder.
        LogHelper.d(TAG, "sqSDKOpenLink activity=" + activity + " url=" + linkUrl + " callback=" + callback);
        TaskExecutor.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKCallbackInstance.getInstance().setCallback(SDKCallbackInstance.SDKCallbackType.WEBVIEW, callback);
                WebViewLauncher.openUrl(activity, WebUrlBuilder.buildPlainUrl(WebUrlBuilder.normalizeUrl(linkUrl)));
            }
        });
    }

    @Override
    public void sqSDKOpenGameHelper(Activity activity) {
        // The game helper needs both a logged-in user and a non-empty role id in the session. Each
        // missing condition shows its own toast and returns before the helper activity starts.
        LogHelper.d(TAG, "sqSDKOpenGameHelper activity=" + activity);
        if (!UserSession.getInstance().isLoggedIn()) {
            ToastUtil.toastByResName(activity, "g1_toast_login_info");
            return;
        }

        if (TextUtils.isEmpty(UserSession.getInstance().getRoleId())) {
            ToastUtil.toastByResName(activity, "g1_toast_choose_role_info");
            return;
        }

        Intent intent = new Intent(activity, GameHelperActivity.class);
        activity.startActivity(intent);
    }


    @Override
    public void onCreate(final Activity activity) {
        // The application context, Application and launch intent are captured on the calling
        // thread, then one task is scheduled to run after ADPluginInitTask. That task logs the key
        // hash, passes the intent to the role tracker and ActivityCreateHelper, waits for a usable
        // current activity, attaches it and the Application to AdManager, and fetches Firebase
        // remote config. WebView pre-creation at the end runs right away on the calling thread and
        // does not wait for the task.
        LogHelper.d(TAG, "onCreate activity=" + activity);
        final Context appContext = activity.getApplicationContext();
        final Application application = activity.getApplication();
        final Intent intent = activity.getIntent();
        SDKTask task = new SDKTask("GlobalSDKOnCreate") {
            @Override
            public void execute() {
                LogHelper.i(TAG, "the app keyhash: " + AppKeyHashUtil.getKeyHash(appContext));
                GameRoleTracker.getInstance().handleIntent(appContext, intent);

                ActivityCreateHelper.handleCreate(appContext, intent);

                // 等待当前 Activity 可用，最多重试 3 次
                int reCount = 3;
                Activity currentActivity = RiverSDKApplicationProxy.getCurrentActivity();
                while (!ActivityUtils.isActivityAvailable(currentActivity) && reCount > 0) {
                    try {
                        Thread.sleep(500);
                        reCount--;
                        currentActivity = RiverSDKApplicationProxy.getCurrentActivity();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        reCount--;
                    }
                }
                AdManager.getInstance().attachContext(currentActivity);
                AdManager.getInstance().attachApplication(application);

                // 从firebase云端获取配置参数预测事件集合
                FirebaseConfigManager.getInstance().fetchConfig(activity, new FirebaseConfigManager.FirebaseConfigListener() {
                    @Override
                    public void onComplete(FirebaseRemoteConfig params) {
                        String multiple = params.getString(RemoteConfigHelper.getMultipleKey(appContext));
                        // 预测事件集合
                        String predictionEvents = params.getString("predictionEvents");
                        RemoteConfigHelper.getInstance().savePredictionEvents(appContext, predictionEvents);
                        RemoteConfigHelper.getInstance().saveMultiple(appContext, multiple);
                    }
                });
            }
        };
        // A one-task chain that waits for the task named ADPluginInitTask; the WebView
        // pre-creation on the next line does not wait for it.
        TaskExecutorHolder.getInstance().createTaskChain().addTask(task).dependsOnTaskNamed("ADPluginInitTask").start();
        // 预创建 WebView 到预创建池中
        WebViewPool.getInstance().precreateWebView();
    }

    /**
     * 需要放在游戏Activity的onResume()方法中调用
     * ， 同时在onPause()方法中调用onPause接口
     */
    @Override
    public void onResume(final Activity activity) {
        // Runs after ADPluginInitTask on every resume. It forwards the resume to AdManager, loads
        // the game config by the SDKConfig class name, initializes the user session and, only if
        // needed, the user info model, then adds the common parameters. All of this repeats each
        // time the game activity resumes.
        LogHelper.d(TAG, "onResume activity=" + activity);
        final Context appContext = activity.getApplicationContext();
        SDKTask task = new SDKTask("GlobalSDKOnResume") {
            @Override
            public void execute() {
                AdManager.getInstance().onResume(appContext);

                // The config is loaded before the session, user info and common parameters are set
                // up in the following steps.
                GameConfigManager.getInstance().loadConfig(appContext, "com.lanrato.riversdk.core.config.SDKConfig");
                UserSession.getInstance().init(appContext);

                // 初始化内存的用户信息模型
                GlobalUserInfo.getInstance().initIfNeeded(appContext);
                // 初始化SDK需要的公共参数
                GameConfigManager.getInstance().addCommonParams(GlobalSdkUtils.getCommonParams());
            }
        };
        TaskExecutorHolder.getInstance().createTaskChain().addTask(task).dependsOnTaskNamed("ADPluginInitTask").start();
    }

    @Deprecated
    @Override
    public void sqSDKReportGoogleEvent(Context context, String eventName, final String eventValue) {
        // Configures Firebase Remote Config with the developer mode flag and a minimum fetch
        // interval of 3600 seconds, one hour, then fetches and activates. The context is cast to
        // Activity, which owns the completion listener, so callers must pass an Activity. The
        // level check runs on completion whether or not the fetch succeeded, using whatever
        // log_level value is active at that moment.
        LogHelper.d(TAG, "sqSDKReportGoogleEvent context=" + context + " label=" + eventName + " value=" + eventValue);
        super.sqSDKReportGoogleEvent(context, eventName, eventValue);
        final Context appContext = context.getApplicationContext();
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(DeveloperModeConfig.isDeveloperMode())
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        remoteConfig.setConfigSettings(configSettings);

        Task<Boolean> task = remoteConfig.fetchAndActivate();
        task.addOnCompleteListener((Activity) context,
                new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            LogHelper.d(TAG, "Config params updated: " + updated);
                        }
                        // 实现事件名称和等级匹配
                        try {
                            String logLevelStr = remoteConfig.getString("log_level");
                            int level = Integer.parseInt(eventValue);
                            int logLevel = Integer.parseInt(logLevelStr);
                            if (level >= logLevel) {
                                String event = String.format("level_up_%s", logLevel);
                                FirebaseAnalytics.getInstance(appContext).logEvent(event, new Bundle());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 跟踪游戏内事件
     *
     * @param eventName  事件名称
     * @param eventKey   事件键
     * @param eventValue 事件值
     */
    @Override
    public void sqSDKTrackGameEvent(String eventName, final String eventKey, final String eventValue) {
        LogHelper.d(TAG, "sqSDKTrackGameEvent eventName=" + eventName + " eventKey=" + eventKey + " eventValue=" + eventValue);
        // The monitor gets all three values on the calling thread. The review and popup checks run
        // later on the UI thread with whatever activity is current at that time, and they receive
        // only the key and value, not the event name.
        RiverDataMonitor.getInstance().trackGameEvent(eventName, eventKey, eventValue);
        TaskExecutor.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = RiverSDKApplicationProxy.getCurrentActivity();
                // 调用商店评论分析接口
                GameReviewManager.getInstance().checkShowReviewDialog(activity,eventKey, eventValue);
                // 弹窗判断
                GlobalPopupHelper.getInstance().preloadPopup(activity, eventKey);
            }
        });
    }

    @Override
    public void onPause(Activity activity) {
        LogHelper.d(TAG, "onPause activity=" + activity);
        // Adds only logging to the base onPause.
        super.onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        LogHelper.d(TAG, "onStop activity=" + activity);
        // Adds only logging to the base onStop.
        super.onStop(activity);
    }


    /**
     * 需要放在游戏Activity的onNewIntent(Intent intent)方法中调用
     */
    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        LogHelper.d(TAG, "onNewIntent activity=" + activity + " intent=" + intent);
        super.onNewIntent(activity, intent);
        // After the base handling, each new intent also goes to the role tracker, as the launch
        // intent does in onCreate, so intents delivered to a running activity are handled too.
        GameRoleTracker.getInstance().handleIntent(activity, intent);
    }

    /**
     * 在游戏onDestroy()方法中调用
     *
     * @param activity Activity 上下文
     */
    @Override
    public void onDestroy(Activity activity) {
        LogHelper.d(TAG, "onDestroy activity=" + activity);
        // After the base teardown, destroys the float view, clears the cached user info, releases
        // the social share manager with the application context and disposes the login manager.
        super.onDestroy(activity);
        FloatViewManager.getInstance().destroy();
        GlobalUserInfo.getInstance().clearCache();
        SocialShareManager.getInstance().release(activity.getApplicationContext());
        GlobalLoginManager.getInstance().dispose(activity);
    }

    /**
     * 需要放在游戏Activity的onActivityResult()方法中调用
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogHelper.d(TAG, "onActivityResult activity=" + activity + " requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
        super.onActivityResult(activity, requestCode, resultCode, data);
        // Every activity result reaches both the social share flow and the login flow, after the
        // base class has handled it.
        SocialShareManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        GlobalLoginManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * 创建购物主体的「购买业务对象」
     *
     * @param purchaseMode 购买模式
     * @return 基础购买业务对象
     */
    @Override
    public BasePurchaseBusiness createPurchaseBusiness(String purchaseMode) {
        // Only "2" selects GooglePlayPurchase; every other value, including null (since
        // "2".equals(null) is false), gives GlobalPurchaseBusiness.
        LogHelper.d(TAG, "createPurchaseBusiness purchaseMode=" + purchaseMode);
        if ("2".equals(purchaseMode)) {
            return new GooglePlayPurchase();
        }
        return new GlobalPurchaseBusiness();
    }

    @Override
    protected int getPurchaseErrDialogThemeColorRes(Context context) {
        // Looks up the color resource g1_sdk_purchase_error_dialog_theme_color by name and returns
        // the color value it resolves to.
        LogHelper.d(TAG, "getPurchaseErrDialogThemeColorRes context=" + context);
        return context.getResources().getColor(
                ResourceUtils.getColorId(context, "g1_sdk_purchase_error_dialog_theme_color"));
    }
}
