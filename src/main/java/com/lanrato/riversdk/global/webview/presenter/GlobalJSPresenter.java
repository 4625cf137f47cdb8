/*
 * Turns JSON requests from the web page into SDK actions: binding and switching accounts, logout,
 * opening links, recharge, copying text and popup bookkeeping. Each entry point parses the text
 * into a JSONObject first; on bad JSON it logs and returns without calling the listener, so the
 * page callback never fires. Bind, switch and initPageInfo answer the page through
 * OnFinishedListener with JSON built by buildPlatBindInfo: a result code, a message and a fresh
 * snapshot of the bound platforms and session user. The game is told through callbacks registered
 * in SDKCallbackInstance (SWITCH for switch and logout, ACCOUNT_BINDINFO for binding).
 * finishActivity and the purchase field are inherited from ActivityCloser.
 */
package com.lanrato.riversdk.global.webview.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.facebook.AccessToken;
import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.common.utils.ToastUtil;
import com.lanrato.riversdk.core.activity.ActivityCloser;
import com.lanrato.riversdk.core.callback.FailureCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.firebase.event.FirebaseEventManager;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.monitor.constants.CallLoginType;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.webveiew.utils.WebViewUtil;
import com.lanrato.riversdk.global.business.LoginButtonFactory;
import com.lanrato.riversdk.global.floatview.FloatViewManager;
import com.lanrato.riversdk.global.login.base.GlobalBindManagerImpl;
import com.lanrato.riversdk.global.login.base.GlobalLoginManager;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;
import com.lanrato.riversdk.global.login.view.WelcomeDialog;
import com.lanrato.riversdk.global.model.BindInfo;
import com.lanrato.riversdk.global.model.GlobalUserInfo;
import com.lanrato.riversdk.global.model.PlatBindInfo;
import com.lanrato.riversdk.global.model.UserInfo;
import com.lanrato.riversdk.global.popup.GlobalPopupHelper;
import com.lanrato.riversdk.global.webview.model.JSParams;
import com.lanrato.riversdk.global.webview.url.WebUrlBuilder;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@ApiMarker
public class GlobalJSPresenter extends ActivityCloser {

    public static final String TAG = "GlobalJSPresenter";

    /**
     * Key names the page uses in its JSON requests; optString and optInt read them, so a missing
     * key yields "" or 0 rather than an error.
     */
    public static final String TYPE_KEY = "type";
    public static final String CALLBACK_KEY = "callback";
    public static final String EXTEND_KEY = "extend";
    public static final String PW_KEY = "pw";
    public static final String URL_KEY = "url";
    public static final String WAY_KEY = "way";
    public static final String GOOGLE_PAY_KEY = "googlePay";
    public static final String CODE_KEY = "code";
    public static final String CONTENT_KEY = "content";
    public static final String THIRD_TYPE_KEY = "thridType";
    public static final String LOGIN_DIR_KEY = "loginDir";
    public static final String APPEND_PARAMS_KEY = "appendParams";
    public static final String CHECKED_KEY = "checked";

    public GlobalJSPresenter() {
        super();
    }

    /**
     * js initPageInfo处理接口
     * @param jsonText
     * @param finishedListener
     */
    public void initPageInfo(Activity activity, String jsonText, OnFinishedListener finishedListener) {
        LogHelper.d(TAG, "initPageInfo activity=" + activity + " jsonParams=" + jsonText +
                " callback=" + finishedListener);

        //解析json
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (Exception e){
            e.printStackTrace();
            LogHelper.e(TAG, "initPageInfo Exception = " + e);
            return;
        }

        // optString returns "" when the page sends no callback key, and the listener is then
        // called with an empty method name.
        String callBackMthod = json.optString(CALLBACK_KEY);
        // 1 is the success code throughout this class; bind and switch success replies send it as
        // well.
        int result = 1;
        String msg = ResourceUtils.getString(activity.getApplicationContext(),"g1_sdk_init_success");
        String js = buildPlatBindInfo(activity.getApplicationContext(), result, msg);
        LogHelper.d(TAG, "initPageInfo callback js params = " + js);
        // 回调js方法
        finishedListener.onFinished(callBackMthod,js);
    }

    /**
     * js initPopupInfo处理接口
     * @param jsonText
     * @param finishedListener
     */
    public void initPopupInfo(Activity activity, String jsonText, OnFinishedListener finishedListener) {
        LogHelper.d(TAG, "initPopupInfo activity=" + activity + " jsonParams=" + jsonText +
                " callback=" + finishedListener);

        //解析json
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (Exception e){
            e.printStackTrace();
            LogHelper.e(TAG, "initPopupInfo Exception = " + e);
            return;
        }

        String callBackMthod = json.optString(CALLBACK_KEY);
        // The popup config string goes to the page as it is, not wrapped in the JSParams envelope.
        String js = GlobalPopupHelper.getInstance().getFilteredConfig();
        LogHelper.d(TAG, "initPopupInfo callback js params = " + js);
        // 回调js方法
        finishedListener.onFinished(callBackMthod,js);
    }

    /**
     * js BindAccount处理接口
     * @param jsonText
     * @param finishedListener
     */
    public void bindAccount(Activity activity, String jsonText, OnFinishedListener finishedListener) {
        LogHelper.d(TAG, "bindAccount activity=" + activity + " jsonParams=" + jsonText +
                " callback=" + finishedListener);

        //解析json
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (Exception e){
            e.printStackTrace();
            LogHelper.e(TAG, "bindAccount Exception = " + e);
            return;
        }

        // A platform code such as "gp" or "fb", mapped by toUserType; an unknown code becomes
        // UserType.NULL_TYPE.
        String type = json.optString(TYPE_KEY);
        String callBackMthod = json.optString(CALLBACK_KEY);

        requestBindAccount(activity, type, callBackMthod, finishedListener);

    }

    private void requestBindAccount(Activity activity, String bindType, String callbackMethod,
                                    OnFinishedListener callback) {
        LogHelper.d(TAG, "requestBindAccount activity=" + activity + " bindType=" + bindType +
                " callbackMethod=" + callbackMethod + " callback=" + callback);
        //设置绑定类型
        final UserType userType = toUserType(bindType);

        // The bind attempt is tracked before the request starts, so failed binds are counted too.
        RiverDataMonitor.getInstance().trackCallBind(CallLoginType.get(userType));
        final Context context = activity.getApplicationContext();
        GlobalBindManagerImpl.getInstance().bindAccount(activity, toUserType(bindType), new ResultCallback<Map<String,String>>() {
            @Override
            public void onSuccess(int result, Map<String, String> map) {
                // On success the page gets result 1 and a snapshot rebuilt after binding, so the
                // new account shows up. The game is then told only if an ACCOUNT_BINDINFO callback
                // is registered.
                String msg = map.get("msg");
                //构建js方法需要的结构
                String js = buildPlatBindInfo(context, 1, msg);
                LogHelper.e(TAG, "bindPlat jsParams = " + js);
                //回调js方法
                callback.onFinished(callbackMethod, js);
                //回调callbackAccountBindInfo2Game
                callbackAccountBindInfo2Game(userType, msg);
            }

            // Failure and error both pass their own code straight through as the page's result.
            @Override
            public void onFailure(int result, String msg){
                //构建js方法需要的结构
                String js = buildPlatBindInfo(context, result, msg);
                //回调js方法
                callback.onFinished(callbackMethod, js);
            }

            @Override
            public void onError(int code, String msg){
                //构建js方法需要的结构
                String js = buildPlatBindInfo(context, code, msg);
                //回调js方法
                callback.onFinished(callbackMethod, js);
            }
        });
    }

    /**
     * js switchAccount 处理接口
     * @param jsonText
     * @param finishedListener
     */
    public void switchAccount(Activity activity, String jsonText, OnFinishedListener finishedListener) {
        LogHelper.d(TAG, "switchAccount activity=" + activity +
                " callback=" + finishedListener);
        //解析json
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (Exception e){
            e.printStackTrace();
            LogHelper.e(TAG, "reward Exception = " + e);
            return;
        }

        // extend carries a migrate code and pw its password; they are sent on as MIGRATE_CODE and
        // MIGRATE_CODE_PWD.
        String type = json.optString(TYPE_KEY);
        String extend = json.optString(EXTEND_KEY);
        String pw = json.optString(PW_KEY);
        String callBackMthod = json.optString(CALLBACK_KEY);

        requestSwitchAccount(activity, type, extend, pw, callBackMthod, finishedListener);
    }

    private void requestSwitchAccount(Activity activity, String type, String extend, String pwd,
                                      String callbackMethod, OnFinishedListener callback) {
        // The password is masked in the log, unlike the other values.
        LogHelper.d(TAG, "requestSwitchAccount activity=" + activity + " type=" + type + " extend=" + extend +
                " pwd=***" + " callbackMethod=" + callbackMethod + " callback=" + callback);
        //设置登录类型
        final UserType userType = toUserType(type);
        String userTypeText = CallLoginType.get(userType);
        RiverDataMonitor.getInstance().trackCallLogin(userTypeText);

        // Login behaviour 1 is the default; it becomes 2 only for Facebook when a Facebook access
        // token is already cached. Example: type "fb" with a cached token sends
        // FB_LOGINBEHAVIOR=2, and type "gp" always sends 1.
        int fbLoginBehavior = 1;
        if (UserType.FACEBOOK_TYPE == userType) {
            AccessToken fb_AccessToken = AccessToken.getCurrentAccessToken();
            if (fb_AccessToken != null) {
                fbLoginBehavior = 2;
            }
        }

        //设置登录dataBundle
        DataBundle dataBundle = new DataBundle();
        dataBundle.putStringData("USERTYPE", userType.toString());
        dataBundle.putIntData("FB_LOGINBEHAVIOR", fbLoginBehavior);
        dataBundle.putStringData("MIGRATE_CODE", extend);
        dataBundle.putStringData("MIGRATE_CODE_PWD", pwd);

        GlobalLoginManager.getInstance().switchPlatAccount(activity, dataBundle, new ResultCallback<Map<String,String>>() {
            @Override
            public void onSuccess(int code, Map<String, String> loginParams) {
                // The page is answered first. The float view, its cached info and the Firebase
                // user id are then cleared for the old account, and finally the game gets the
                // switch callback.
                String msg = loginParams.get("msg");
                //构建js方法需要的结构
                String js = buildPlatBindInfo(activity, 1, msg);
                //回调js方法
                callback.onFinished(callbackMethod, js);
                //销毁hover
                FloatViewManager.getInstance().destroy();
                //清除缓存的float信息
                GlobalLoginDao.getInstance().setFloatViewFunInfo(activity.getApplicationContext(), null);
                FirebaseEventManager.getInstance().setUserId(activity.getApplicationContext(), "");

                //获取msg
                String switchMsg = ResourceUtils.getString(activity,"g1_sdk_switch_account_success");
                //回调game
                switchAccountCallback2Game(activity, userType, 1, switchMsg, loginParams);
            }

            @Override
            public void onFailure(int result, String msg){
                // A failure msg may itself be JSON. Example:
                // {"NEED_POPUP":1,"msg":"x","POPUP_BTN_TEXT":"t","POPUP_BTN_URL":"u"} shows a
                // dialog and sends "x" to the page. Plain text fails to parse and is sent
                // unchanged from the catch.
                try {
                    JSONObject lJSON = new JSONObject(msg);
                    int isNeededPopup = lJSON.optInt("NEED_POPUP");
                    String message = lJSON.optString("msg");
                    if (isNeededPopup == 1) {//显示弹窗
                        String button_url = lJSON.optString("POPUP_BTN_URL");
                        String button_text = lJSON.optString("POPUP_BTN_TEXT");
                        //弹窗提示（弹窗消息, 按钮文字, 按钮连接）
                        GlobalLoginManager.showLoginErrorDialog(activity, message, button_text, button_url);

                        //构建js方法需要的结构
                        String js = buildPlatBindInfo(activity, result, message);
                        //回调js方法
                        callback.onFinished(callbackMethod, js);
                    } else {//无弹窗
                        //构建js方法需要的结构
                        String js = buildPlatBindInfo(activity, result, msg);
                        //回调js方法
                        callback.onFinished(callbackMethod, js);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    //构建js方法需要的结构
                    String js = buildPlatBindInfo(activity, result, msg);
                    //回调js方法
                    callback.onFinished(callbackMethod, js);
                }
            }

            @Override
            public void onError(int code, String msg){
                //构建js方法需要的结构
                String js = buildPlatBindInfo(activity, code, msg);
                //回调js方法
                callback.onFinished(callbackMethod, js);
            }

        });
    }

    /**
     * 切换账号回调game
     * @param activity
     * @param userType
     * @param result
     * @param msg
     * @param loginParams
     */
    public void switchAccountCallback2Game(Activity activity, final UserType userType,
                                              final int result, String msg,
                                              Map<String, String> loginParams) {
        // Does nothing, tracking included, when no SWITCH callback is registered.
        LogHelper.d(TAG, "switchAccountCallback2Game activity=" + activity + " userType=" + userType +
                " code=" + result + " errorMsg=" + msg + " loginParams=" + loginParams);
        FailureCallback switchCallback = SDKCallbackInstance.getInstance().getCallback(SDKCallbackInstance.SDKCallbackType.SWITCH);
        if (switchCallback != null) {
            RiverDataMonitor.getInstance().trackLoginCallback(CallLoginType.get(userType));
            // Result 1 forwards the login params to the game and then shows the welcome dialog.
            // Any other result sends code 0 with only the message.
            if(result == 1) {//回调game并展示Welcom提示框
                // 调用game的接口
                GlobalLoginManager.getInstance().callback2Game(loginParams, switchCallback);
                //展示Welcom提示框
                showWelcomeDialog(activity);
            } else {//错误提示转换
                //拼装message
                Map<String, String> map = new HashMap<>();
                map.put("msg",  msg);
               switchCallback.onResult(0, map);
            }
        }
    }

    private void showWelcomeDialog(final Activity activity) {
        LogHelper.d(TAG, "showWelcomDialog activity=" + activity);
        if (activity != null) {
            // The page content is hidden so only the welcome dialog shows, and the activity
            // finishes once the dialog reports it is done; a null activity skips both.
            final View decorView = activity.getWindow().getDecorView();
            View contentView = decorView.findViewById(android.R.id.content);
            contentView.setVisibility(View.GONE);
            //显示提示框
            GlobalLoginManager.getInstance().showWelcomeToastWithCallback(activity, new WelcomeDialog.OnFinishedListener() {
                @Override
                public void onFinished() {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Builds the JSON reply for the page. Entries are always in the order gp, fb, tw, gc, ln, nv,
     * and gc always has an empty account and name. The int result is sent as a string, so 1
     * becomes "1".
     */
    private String buildPlatBindInfo(Context context, int result, String msg) {
        LogHelper.d(TAG, "buildPlatBindInfo context=" + context + " result=" + result + " msg=" + msg);

        // GP
        List<PlatBindInfo> platBindInfoList = new ArrayList<>();
        PlatBindInfo pinfo = new PlatBindInfo(
                "gp",
                GlobalUserInfo.getInstance().getGpAccount(),
                GlobalUserInfo.getInstance().getGpName()
        );
        platBindInfoList.add(pinfo);
        // Facebook
        pinfo = new PlatBindInfo(
                "fb",
                GlobalUserInfo.getInstance().getFbAccount(),
                GlobalUserInfo.getInstance().getFbName()
        );
        platBindInfoList.add(pinfo);
        // Twitter
        pinfo = new PlatBindInfo(
                "tw",
                GlobalUserInfo.getInstance().getTwAccount(),
                GlobalUserInfo.getInstance().getTwName()
        );
        platBindInfoList.add(pinfo);
        pinfo = new PlatBindInfo(
                "gc",
                "",
                ""
        );
        platBindInfoList.add(pinfo);

        // Line
        pinfo = new PlatBindInfo(
                "ln",
                GlobalUserInfo.getInstance().getLineAccount(),
                GlobalUserInfo.getInstance().getLineName()
        );
        platBindInfoList.add(pinfo);

        // Naver
        pinfo = new PlatBindInfo(
                "nv",
                GlobalUserInfo.getInstance().getNaverAccount(),
                GlobalUserInfo.getInstance().getNaverName()
        );
        platBindInfoList.add(pinfo);

        // Only the login name, user id and user name come from the session; the other three fields
        // are blank.
        UserInfo userInfo = new UserInfo(
                "",
                UserSession.getInstance().getLoginName(),
                "",
                "",
                UserSession.getInstance().getUserId(),
                UserSession.getInstance().getUserName()
        );

        BindInfo jsBindInfo = new BindInfo();
        jsBindInfo.setBind_info(platBindInfoList);
        jsBindInfo.setUserInfo(userInfo);
        // 设置获取当前支持的三方登陆类型
        jsBindInfo.setBind_support(LoginButtonFactory.getThirdLoginTypes( context ));
        //设置登陆界面path
        jsBindInfo.setLoginPath(WebUrlBuilder.buildDefaultWebUrl());

        JSParams params = new JSParams();
        params.setData(jsBindInfo);
        params.setMsg(msg);
        params.setResult(String.valueOf(result));

        String js = JsonUtils.getGson().toJson(params);
        return js;
    }

    private UserType toUserType(String type) {
        LogHelper.d(TAG, "toUserType type=" + type);
        // Defaults to NULL_TYPE; calling equals on the literal keeps a null type from throwing.
        // "mg" selects the migrate code type.
        UserType userType = UserType.NULL_TYPE;
        if ("gp".equals(type)) {
            userType = UserType.GOOGLE_TYPE;
        } else if ("fb".equals(type)) {
            userType = UserType.FACEBOOK_TYPE;
        } else if ("tw".equals(type)) {
            userType = UserType.TWITTER_TYPE;
        } else if ("mg".equals(type)) {
            userType = UserType.MIGRATE_CODE;
        } else if ("ln".equals(type)) {
            userType = UserType.LINE_TYPE;
        } else if ("nv".equals(type)) {
            userType = UserType.NAVER_TYPE;
        }
        return userType;
    }

    /**
     * Reads the url key; a missing key gives "" and that is what gets opened. appendParams=1
     * passes the url through buildPlainUrl, then loginDir=1 passes the result through
     * buildLoginUrl, so with both flags set both are applied in that order.
     */
    public void openLink(Activity activity, String jsonText, boolean openInBrowser) {
        LogHelper.d(TAG, "openLink activity=" + activity + " jsonParams=" + jsonText +
                " useBrowser=" + (openInBrowser ? 1 : 0));
        //解析json
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (Exception e){
            e.printStackTrace();
            LogHelper.e(TAG, "openBrowser Exception = " + e);
            return;
        }

        // 获取url链接
        String url = json.optString(URL_KEY);
        //获取是否带参数
        int appendParams = json.optInt(APPEND_PARAMS_KEY, 0);
        if (appendParams == 1) {
            url = WebUrlBuilder.buildPlainUrl(url);
        }
        //获取是跳转到登录界面
        int loginDir = json.optInt(LOGIN_DIR_KEY, 0);
        if (loginDir == 1) {
            url = WebUrlBuilder.buildLoginUrl(url);
        }

        // 外跳或者WebView打开链接
        if (openInBrowser) {
            WebViewLauncher.openBrowser(activity, url);
        } else {
            WebViewLauncher.openUrl(activity, url);
        }
    }

    public void logout(Activity activity) {
        LogHelper.d(TAG, "logout activity=" + activity);
        //获取回调接口
        final FailureCallback failureCallback = SDKCallbackInstance.getInstance().getCallback(SDKCallbackInstance.SDKCallbackType.SWITCH);

        //退出登录接口
        GlobalLoginManager.getInstance().logout(activity, UserSession.getInstance().getUserType(), new ResultCallback<Map<String,String>>() {
            @Override
            public void onSuccess(int result, Map<String, String> map) {
                LogHelper.i(TAG, "changeAccount success!");

                //销毁hover
                FloatViewManager.getInstance().destroy();
                //清除缓存的float信息
                GlobalLoginDao.getInstance().setFloatViewFunInfo(activity.getApplicationContext(), null);
                FirebaseEventManager.getInstance().setUserId(activity.getApplicationContext(), "");

                //finish当前界面
                activity.finish();

                if (failureCallback != null) {
                    //修改map，增加“是否退出”
                    map.put("isLogout", "1");
                    failureCallback.onResult(result, map);
                }
            }

            // Logout failures and errors are only logged; neither the page nor the game hears
            // about them.
            @Override
            public void onFailure(int result, String msg) {
                LogHelper.e(TAG, "changeAccount fail! msg=" + msg);
            }

            @Override
            public void onError(int code, String msg) {
                LogHelper.e(TAG, "changeAccount error! msg=" + msg);
            }

        });
    }

    public void openRecharge(Activity activity, String jsonText, PurchaseInfo purchaseInfo) {
        LogHelper.d(TAG, "openRecharge activity=" + activity + " jsonParams=" + jsonText +
                " purchaseInfo=" + purchaseInfo);
        //解析json
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (Exception e){
            e.printStackTrace();
            LogHelper.e(TAG, "openRecharge Exception = " + e);
            return;
        }

        String way = json.optString(WAY_KEY);

        // Only way "googlePay" goes to the store; any other value, including a missing key, opens
        // the third-party recharge web page.
        if (GOOGLE_PAY_KEY.equals(way)) {
            openStoreRecharge(activity, purchaseInfo);
        } else {
            openThridRecharge(activity, purchaseInfo);
        }
    }

    private void openThridRecharge(Activity activity, PurchaseInfo purchaseInfo) {
        LogHelper.d(TAG, "openThridRecharge activity=" + activity +
                " purchaseInfo=" + purchaseInfo);

        RiverDataMonitor.getInstance().trackConcretePurchase(purchaseInfo, "third_part");

        Bundle bundle = new Bundle();
        // The purchase is passed as a Serializable extra under "purchase_info" for the recharge
        // web view to read.
        bundle.putSerializable("purchase_info", purchaseInfo);

        WebViewLauncher.openWebView(activity, WebViewUtil.WebType.RECHARGE, bundle);
    }

    private void openStoreRecharge(Activity activity, PurchaseInfo purchaseInfo) {
        LogHelper.d(TAG, "openStoreRecharge activity=" + activity +
                " purchaseInfo=" + purchaseInfo);

        RiverDataMonitor.getInstance().trackConcretePurchase(purchaseInfo, "google");

        // The purchase is tagged with channel source "thirdPage" before it starts. It starts only
        // if the inherited purchase handler is set, but the WEBVIEW callback is removed and the
        // activity finished either way.
        purchaseInfo.setChannelSource("thirdPage");
        if (purchase != null) {
            purchase.startPurchase(activity, purchaseInfo);
        }
        SDKCallbackInstance.getInstance().removeCallback(SDKCallbackInstance.SDKCallbackType.WEBVIEW);
        if (activity != null) {
            activity.finish();
        }

    }

    public void copyText(Activity activity, String jsonText) {
        LogHelper.d(TAG, "copyText activity=" + activity + " jsonParams=" + jsonText);
        //解析json
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (Exception e){
            e.printStackTrace();
            LogHelper.e(TAG, "copyText Exception = " + e);
            return;
        }

        //获取content
        String content = json.optString(CONTENT_KEY);
        // Empty or missing content copies nothing and shows no toast.
        if (StringUtils.isNotEmpty(content)) {
            ActivityUtils.copyToClipboard(activity.getApplicationContext(), content);
            ToastUtil.toastByResName(activity, "g1_sdk_copy_success");
        }

    }

    /**
     * 绑定账号回调game
     * @param userType
     * @param msg
     */
    private void callbackAccountBindInfo2Game(final UserType userType, String msg) {
        LogHelper.d(TAG, "callbackAccountBindInfo2Game userType=" + userType + " msg=" + msg);
        // Only runs when an ACCOUNT_BINDINFO callback is registered. Apart from msg, every value
        // comes from the current session rather than from the bind result.
        if (SDKCallbackInstance.getInstance().hasCallback(SDKCallbackInstance.SDKCallbackType.ACCOUNT_BINDINFO)) {

            FailureCallback failureCallback = SDKCallbackInstance.getInstance().getCallback(SDKCallbackInstance.SDKCallbackType.ACCOUNT_BINDINFO);

            Map<String, String> map = new HashMap<String, String>(8);
            map.put("USER_TYPE", UserSession.getInstance().getUserType().toString());
            map.put("msg", msg);
            map.put("UID", UserSession.getInstance().getUserId());
            map.put("GAME_TOKEN", UserSession.getInstance().getGameToken());
            map.put("TIMESTAMP", UserSession.getInstance().getTimestamp());

            RiverDataMonitor.getInstance().trackBindCallback(CallLoginType.get(userType));
            GlobalLoginManager.getInstance().callback2Game(map, failureCallback);
        }
    }

    public void hideWindowWithinDays(Activity activity, String jsonText) {
        LogHelper.d(TAG, "hideWindowWithinDays activity=" + activity + " jsonParams=" + jsonText);
        //解析json
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (Exception e){
            e.printStackTrace();
            LogHelper.e(TAG, "hideWindowWithinDays Exception = " + e);
            return;
        }

        // Only checked=1 counts as true; a missing days key gives 0. popupIds and popupEvent are
        // passed through unparsed.
        int checked = json.optInt(CHECKED_KEY);
        int days = json.optInt("days");
        String popupIds = json.optString("popupIds");
        String popupEvent = json.optString("popupEvent");

        GlobalPopupHelper.getInstance().recordHideForDays(activity, checked == 1, days, popupIds, popupEvent);
    }

}
