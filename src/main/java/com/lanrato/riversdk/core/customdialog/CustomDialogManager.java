/*
 * Fetches an in-game prompt configuration from the server and shows it either as a CustomDialog or
 * as a web page. fetchDialogConfig posts the login account and current role details from
 * UserSession. On a response whose result is 1, it parses the data string into a CustomConfig.
 * Dialog params, when present, produce a delayed dialog whose display is reported back through
 * reportShowDialog; otherwise the webview params are handed to the LinkOpener. A separate integer
 * rule, kept in SharedPreferences, is read by shouldShowAfterLogin and shouldShowOnEnterServer.
 */
package com.lanrato.riversdk.core.customdialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.callback.JsonCallback;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.customdialog.model.CustomConfig;
import com.lanrato.riversdk.core.customdialog.model.WebviewParams;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.RequestEntity;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.net.NetManager;
import com.lanrato.riversdk.core.webveiew.model.WebviewOptions;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class CustomDialogManager {
    public static final String LOG_TAG = "CustomDialogManager";

    /**
     * Stored rule values matched by shouldShowAfterLogin (1) and shouldShowOnEnterServer (2); any
     * other value matches neither.
     */
    public static final int RULE_TYPE_ONE = 1;
    public static final int RULE_TYPE_TWO = 2;

    /**
     * Tag set on every dialog this manager shows.
     */
    public static final String PROMPT_DIALOG_TAG = "prompt_user_dialog";


    private static final String SP_STORAGE_NAME = "RIVERSDK_CUSTOM_DIALOG_SP_STORAGE";

    /**
     * Both display paths use this. The dialog's link listener reads it when a button is clicked,
     * and the webview path reads it when the config arrives, skipping the page if it is null.
     */
    private LinkOpener linkOpener;

    /**
     * The holder class is initialised on the first call, so the single instance is created once
     * and lazily, under the JVM's class-initialisation lock.
     */
    public static CustomDialogManager getInstance(){
        return SingletonHolder.instance;
    }

    public void setLinkOpener(LinkOpener linkOpener){
        this.linkOpener = linkOpener;
    }

    public LinkOpener getLinkOpener(){
        return linkOpener;
    }

    public void fetchDialogConfig(final Activity activity) {
        requestDialogConfig(activity);
    }

    private void requestDialogConfig(final Activity activity) {

        // The application context goes to the network call, while the Activity itself is kept for
        // showing the dialog later.
        final Context context = activity.getApplicationContext();

        LogHelper.i(LOG_TAG, "getDialogConfig");

        // The request carries the game id from the SDK config plus whatever account, server and
        // role values UserSession currently holds; Bundle stores each value as given, null
        // included.
        String productid = GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID");

        String account = UserSession.getInstance().getLoginAccount();
        Bundle bundle = new Bundle();
        bundle.putString("gameId", productid);
        bundle.putString("loginAccount", account);

        String roleId = UserSession.getInstance().getRoleId();
        String serverId = UserSession.getInstance().getServerId();
        String roleLevel = UserSession.getInstance().getRoleLevel();
        String roleName = UserSession.getInstance().getRoleName();

        bundle.putString("roleId", roleId);
        bundle.putString("roleLevel", roleLevel);
        bundle.putString("serverId", serverId);
        bundle.putString("roleName",roleName);

        RequestEntity requestEntity = RequestEntity.obtain(bundle);

        String apiUrl = ApiConstants.BASE_URL + "sdkDialog/getInfo";  //游戏内弹窗接口地址

        JsonCallback<JSONObject> callback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject jsonObject) {
                String logMsg = jsonObject == null ? "null" : jsonObject.toString();
                LogHelper.w(LOG_TAG,"getDialogConfig callbackSuccess result:" + logMsg);

                if(jsonObject != null) {
                    // optInt yields 0 when result is missing or not numeric, so only an explicit 1
                    // leads to a dialog; errors are only logged.
                    int result = jsonObject.optInt("result");
                    if (result == 1) {
                        String configJson = jsonObject.optString("data");

                        showDialogFromConfig(activity, configJson);
                    }
                }
            }

            @Override
            public void callbackError(String errorMsg) {
                LogHelper.e(LOG_TAG, "getDialogConfig error :" + errorMsg);
            }
        };

        NetManager.getInstance().sendRequest(context, apiUrl, requestEntity, false, callback);
    }


    /**
     * Sends the same payload as the config request to the show-callback endpoint; the response is
     * only logged.
     */
    public static void reportShowDialog(final Activity activity){
        final Context context = activity.getApplicationContext();

        LogHelper.i(LOG_TAG, "reportShowDialog");

        String productid = GameConfigManager.getInstance().getSdkConfig().getStringData("PRODUCTID");

        String account = UserSession.getInstance().getLoginAccount();
        Bundle bundle = new Bundle();
        bundle.putString("gameId", productid);
        bundle.putString("loginAccount", account);

        String roleId = UserSession.getInstance().getRoleId();
        String serverId = UserSession.getInstance().getServerId();
        String roleLevel = UserSession.getInstance().getRoleLevel();
        String roleName = UserSession.getInstance().getRoleName();

        bundle.putString("roleId", roleId);
        bundle.putString("roleLevel", roleLevel);
        bundle.putString("serverId", serverId);
        bundle.putString("roleName",roleName);

        RequestEntity requestEntity = RequestEntity.obtain(bundle);

        String apiUrl = ApiConstants.BASE_URL + "sdkDialog/showCallback";  //游戏内弹窗接口地址

        JsonCallback<JSONObject> callback = new JsonCallback<JSONObject>() {
            @Override
            public void callbackSuccess(JSONObject jsonObject) {

                String logMsg = jsonObject == null ? "null" : jsonObject.toString();
                LogHelper.w(LOG_TAG,"reportShowDialog callbackSuccess result:" + logMsg);

                if(jsonObject != null) {
                    jsonObject.optInt("result");
                }
            }

            @Override
            public void callbackError(String errorMsg) {
                LogHelper.e(LOG_TAG,"reportShowDialog error :" + errorMsg);
            }
        };

        NetManager.getInstance().sendRequest(context, apiUrl, requestEntity, false, callback);
    }

    private void showDialogFromConfig(final Activity activity, String configJson){

        try {
            // optString returns an empty string when data is absent, and Gson returns null for
            // empty input, so such a response ends here.
            final CustomConfig customConfig = JsonUtils.getGson().fromJson(configJson, CustomConfig.class);
            if(customConfig == null){
                return;
            }

            // Dialog params take precedence; webview params are consulted only when no dialog
            // params exist.
            if (customConfig.getDialogParams() != null) {

                // The report is sent from the same delayed task, right after show(), so it goes
                // out only once that task has run.
                TaskExecutor.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new CustomDialog(activity, customConfig.getDialogParams())
                                .setOpenLinkAction(new CustomDialog.OpenLinkListener() {
                                    @Override
                                    public void openLink(Activity activity, String link, boolean isOpenInBrower) {
                                        // Button links go through linkOpener with both boolean
                                        // flags set to true; isOpenInBrower picks the browser or
                                        // webview call.
                                        if(isOpenInBrower){
                                            linkOpener.openBrowser(activity, link, true, true);
                                        }else{
                                            linkOpener.openWebview(activity, link, true, true, null);
                                        }
                                    }
                                })
                                .setTag(PROMPT_DIALOG_TAG)
                                .show();

                        CustomDialogManager.reportShowDialog(activity);

                    }
                }, customConfig.getShowDelay());

            } else {

                WebviewParams webviewParams = customConfig.getWebviewParams();
                if (webviewParams != null && linkOpener != null) {

                    WebviewOptions webviewOptions = new WebviewOptions();
                    // Each flag is true only for the exact string "1"; "0", "true" or a missing
                    // (null) value all give false, since "1".equals(null) is false.
                    webviewOptions.setTransparentBackground("1".equals(webviewParams.getTransparent()));
                    webviewOptions.setBackToFinish("1".equals(webviewParams.getBackToFinish()));
                    webviewOptions.setHideTitleBar("1".equals(webviewParams.getHideToolbar()));

                    boolean openLogin = "1".equals(webviewParams.getNeedLogin());
                    boolean appendParams = "1".equals(webviewParams.getAppendParams());

                    Bundle extraBundle = new Bundle();
                    // The options reach the opener inside a Bundle under WEBVIEW_OPTIONS, put
                    // there as a Parcelable.
                    extraBundle.putParcelable("WEBVIEW_OPTIONS", webviewOptions);

                    linkOpener.openWebview(activity, webviewParams.getUrl(), openLogin, appendParams, extraBundle);
                }
            }
        } catch (JsonSyntaxException e) {
            // Only JsonSyntaxException is caught; malformed data is printed and nothing is shown.
            e.printStackTrace();
        }
    }

    /**
     * With no stored rule, getRule returns 0, so both shouldShowAfterLogin and shouldShowOnEnterServer are false.
     */
    public static boolean shouldShowAfterLogin(Context context) {
        int rule = getRule(context);
        return RULE_TYPE_ONE == rule;
    }

    public static boolean shouldShowOnEnterServer(Context context) {
        int rule = getRule(context);
        return RULE_TYPE_TWO == rule;
    }

    /**
     * Writes the rule under PREF_CUSTOM_DIALOG_RULE in the manager's own SharedPreferences file,
     * the same file and key that getRule reads.
     */
    public static void setRule(Context context, int rule) {
        SharedPrefUtils.putInt(context, SP_STORAGE_NAME, "PREF_CUSTOM_DIALOG_RULE", rule);
    }

    public static int getRule(Context context) {
        return SharedPrefUtils.getInt(context, SP_STORAGE_NAME, "PREF_CUSTOM_DIALOG_RULE", 0);
    }


    private static class SingletonHolder{
        private static CustomDialogManager instance = new CustomDialogManager();
    }
}
