/*
 * Controls the privacy-consent and age gates that run before a game may go on, through one lazily
 * created singleton. initSdkInfo fetches the server's privacy rule and custom-dialog switch,
 * stores them, and installs the link opener that custom dialogs use. checkPrivacy later reads the
 * stored rule and accepted flag and decides whether to accept at once or show the native or web
 * consent dialog. Refusing consent leads to a refuse dialog that either exits the app or reopens
 * the consent dialog. The showingPrivacy field is shared across these dialog callbacks and stops a
 * second consent dialog from opening while one is up.
 */
package com.lanrato.riversdk.global.business;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.customdialog.CustomDialogManager;
import com.lanrato.riversdk.core.customdialog.LinkOpener;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.global.consent.AgeVerificationCallback;
import com.lanrato.riversdk.global.consent.PrivacyListener;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;
import com.lanrato.riversdk.global.login.view.GlobalWebPrivacyDialog;
import com.lanrato.riversdk.global.login.view.RefusePrivacyDialog;
import com.lanrato.riversdk.global.resource.PrivayDialogProvider;
import com.lanrato.riversdk.global.view.AgeClassificationHelper;
import com.lanrato.riversdk.global.webview.url.WebUrlBuilder;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;

import org.json.JSONObject;

public class PrivacyManager {

    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread can see a
     * half-built instance.
     */
    private static volatile PrivacyManager INSTANCE;

    public static final String TAG = PrivacyManager.class.getSimpleName();

    public static final int STATE_NONE = 0;

    public static final int STATE_DIALOG = 1;

    public static final int STATE_WEB_DIALOG = 3;

    /**
     * Set when a consent dialog opens and cleared in its confirm and cancel callbacks. While true,
     * checkPrivacy shows nothing and calls no listener.
     */
    private boolean showingPrivacy;

    private PrivacyManager(){

    }

    /**
     * Checks once without locking for speed, then again inside the lock, so two threads racing
     * here still create only one instance.
     */
    public static PrivacyManager getInstance(){
        if (null == INSTANCE) {
            synchronized (PrivacyManager.class) {
                if (null == INSTANCE) {
                    INSTANCE = new PrivacyManager();
                }
            }
        }
        return INSTANCE;
    }

    public void initSdkInfo(final Context context){
        BusinessCallUtil.requestSDKConfig(context, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, JSONObject data) {
                if(data != null){
                    //隐私政策弹出风格
                    int privacyRule = data.optInt("RULE_STYLE");
                    //CM的开关
                    int customDialogRule = data.optInt("CUSTOM_DIALOG");
                    // optInt gives 0 for a missing key, so a config without RULE_STYLE stores rule
                    // 0 (STATE_NONE), and checkPrivacy then accepts without a dialog.
                    LogHelper.d(TAG, "getSDKInitInfo privacyRule=" + privacyRule + ", customDialogRule=" + customDialogRule);

                    // The rule is persisted, so checkPrivacy on a later launch sees it even before
                    // this request completes. If the request fails, nothing is overwritten.
                    GlobalLoginDao.getInstance().savePrivacyRule(context, privacyRule);
                    CustomDialogManager.setRule(context, customDialogRule);
                    CustomDialogManager.getInstance().setLinkOpener(new LinkOpener() {
                        @Override
                        public void openWebview(Activity activity, String url, boolean isCustomLink, boolean needGlobal, Bundle parasm) {
                            if (needGlobal) {
                                // A plain URL is built first and then, for custom links, wrapped
                                // as a login URL. With both flags set the page gets
                                // buildLoginUrl(buildPlainUrl(url)).
                                url = WebUrlBuilder.buildPlainUrl(url);
                            }
                            WebViewLauncher.openUrlWithBundle(activity, isCustomLink ? WebUrlBuilder.buildLoginUrl(url) : url, parasm);
                        }

                        @Override
                        public void openBrowser(Activity activity, String url, boolean isCustomLink, boolean needGlobal) {
                            if (needGlobal) {
                                url = WebUrlBuilder.buildPlainUrl(url);
                            }
                            WebViewLauncher.openBrowser(activity, isCustomLink ? WebUrlBuilder.buildLoginUrl(url) : url);
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                LogHelper.d(TAG, "getSDKInitInfo onFailure statusCode=" + statusCode +",errorMsg" + errorMsg);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LogHelper.d(TAG, "getSDKInitInfo onFailure statusCode=" + errorCode +",errorMsg" + errorMsg);
            }
        });
    }
    /**
     * 校验必需年龄
     * @param activity
     * @param callback
     */
    public void checkRequiredAge(final Activity activity, final AgeVerificationCallback callback){
        if(null == callback)
            return;

        String locale = UserSession.getInstance().getLanguage();
        // The age threshold comes from the integer resource g1_age_level, so each build sets it
        // without code changes.
        int currentAge = activity.getResources().getInteger(ResourceUtils.getIntegerId(activity, "g1_age_level"));

        // Age checks run only for the Korean locale with an age level of at least 15. For example,
        // ko-KR with level 12, or en-US with level 18, both succeed at once.
        if ("ko-KR".equals(locale) && currentAge >= 15) {
            if (GlobalLoginDao.getInstance().needVerifyAge(activity)) {

                AgeClassificationHelper helper = new AgeClassificationHelper(activity, new AgeVerificationCallback() {
                    @Override
                    public void underRequiredAge() {
                        callback.underRequiredAge();
                    }

                    @Override
                    public void satifyRequiredAge() {
                        callback.satifyRequiredAge();
                        //保存标记位
                        GlobalLoginDao.getInstance().saveAgeState(activity, 2);

                    }
                });
                // The helper reports its own outcome. On success the age state 2 is saved, so
                // needVerifyAge should skip the dialog next time; the under-age path saves
                // nothing.
                helper.show();
            } else {
                callback.satifyRequiredAge();
            }

        } else {
            callback.satifyRequiredAge();
        }
    }

    /**
     * 检查隐私政策
     */
    public void checkPrivacy(Activity activity, PrivacyListener listener){
        if(null == listener)
            return;
        //Rule:0,1,3
        int rule = GlobalLoginDao.getInstance().getPrivacyRule(activity);

        // Rule 0 means no consent dialog is configured, so the listener is accepted even if
        // consent was never recorded.
        if (rule == STATE_NONE) {
            //渠道未做隐私政策配置
            listener.onAcceptPrivacy();
            return;
        }

        // A recorded acceptance skips every dialog. A recorded refusal (false) shows the dialog
        // again when this is next called.
        if (!GlobalLoginDao.getInstance().isPrivacyAccepted(activity)) {
            //渠道显示隐私政策弹框配置

            if(!showingPrivacy){
                if(rule == STATE_DIALOG){
                    showingPrivacy = true;
                    showPrivacyDialog(activity, listener);

                }else if(rule == STATE_WEB_DIALOG){
                    showingPrivacy = true;
                    showWebPrivacyDialog(activity, listener);
                }else{
                    // Any rule other than 0, 1 or 3 (for example 2) falls back to the native
                    // dialog.
                    showingPrivacy = true;
                    //默认原生弹框
                    showPrivacyDialog(activity, listener);
                }
            }
        } else {
            // Acceptance is reported at once when it was already saved.
            listener.onAcceptPrivacy();
        }
    }

    /**
     * 原生隐私政策弹出框
     */
    private void showPrivacyDialog(final Activity activity, final PrivacyListener listener) {

        if(null == listener)
            return;

        LogHelper.d(TAG, "showPrivacyDialog");

        // The provider decides the dialog's look and whether a refuse step follows a cancel.
        final PrivayDialogProvider dialogProvider = ProviderResolver.getPrivacyDialogProvider(activity);
        dialogProvider.createDialog(activity, new DialogCallback(){
            @Override
            public void onConfirm() {
                showingPrivacy = false;
                //保存标记位
                GlobalLoginDao.getInstance().savePrivacyAccepted(activity.getApplicationContext(), true);
                listener.onAcceptPrivacy();
            }

            @Override
            public void onCancel() {
                showingPrivacy = false;
                // Without a refuse dialog, cancelling only clears the flag and calls no listener,
                // so consent stays pending until checkPrivacy runs again.
                if(dialogProvider.isRefuseDialogEnabled()){
                    showRefusePrivacyDialog(activity, listener);
                }
            }
        }).show();
    }

    /**
     * 隐私政策弹出框(Web模式)
     */
    private void showWebPrivacyDialog(final Activity activity, final PrivacyListener listener) {

        if(null == listener)
            return;

        LogHelper.d(TAG, "showWebPrivacyDialog");

        GlobalWebPrivacyDialog dialog = new GlobalWebPrivacyDialog(activity, new DialogCallback(){
            /**
             * 接受隐私政策 回调
             */
            @Override
            public void onConfirm() {
                showingPrivacy = false;

                //保存标记位
                GlobalLoginDao.getInstance().savePrivacyAccepted(activity.getApplicationContext(), true);

                listener.onAcceptPrivacy();
            }

            /**
             * 拒绝隐私政策 回调
             */
            @Override
            public void onCancel() {
                showingPrivacy = false;
                // The web dialog always follows a cancel with the refuse dialog, whatever the
                // provider setting.
                showRefusePrivacyDialog(activity, listener);
            }
        });

        dialog.show();
    }

    /**
     * 拒绝隐私政策弹出框
     */
    private void showRefusePrivacyDialog(final Activity activity, final PrivacyListener listener) {

        if(null == listener)
            return;

        LogHelper.d(TAG, "showRefusePrivacyDialog");

        RefusePrivacyDialog dialog = new RefusePrivacyDialog(activity , new DialogCallback(){
            @Override
            public void onConfirm() {
                //保存标记位
                GlobalLoginDao.getInstance().savePrivacyAccepted(activity.getApplicationContext(), false);
                listener.onRefusePrivacy();
                // Refusal is saved as false before exiting, so the next launch shows the consent
                // dialog again.
                exitApp();
            }

            @Override
            public void onCancel() {
                // Backing out of the refuse step reopens the native dialog for rules 1, 2 and
                // others. For the web rule nothing reopens, and the flag stays false so a later
                // checkPrivacy can show it again.
                if (GlobalLoginDao.getInstance().getPrivacyRule(activity) != STATE_WEB_DIALOG) {
                    showingPrivacy = true;
                    showPrivacyDialog(activity, listener);
                }
            }
        });

        dialog.show();
    }

    /**
     * Under the required age the game cannot go on, so the app exits.
     */
    public void handleUnderRequiredAge() {
        LogHelper.d(TAG, "handleUnderRequiredAge");
        exitApp();
    }

    public void exitApp(){
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // Exit is delayed by 1.5 s on a background thread. Because System.exit sits in
                    // finally, an interrupt only shortens the wait and never cancels the exit.
                    Thread.sleep(1500);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }finally {
                    System.exit(0);
                }
            }
        });
    }
}
