/*
 * Sits between the login content view and the login manager. It checks form input and, on the
 * first failed check, shows a centred toast and stops; otherwise it passes the input to the
 * GlobalLoginManager singleton. Guest and third-party logins go straight to the manager with only
 * a user type and no data bundle. It also opens web pages for the user agreement, privacy policy
 * and help, switches the held view between login and register pages, and finishes the activity.
 */
package com.lanrato.riversdk.global.login.callback;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.lanrato.riversdk.common.utils.ToastUtil;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.login.activity.SDKLoginActivity;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.global.business.GlobalSdkUtils;
import com.lanrato.riversdk.global.login.base.GlobalLoginManager;
import com.lanrato.riversdk.global.login.view.GlobalLoginContentView;
import com.lanrato.riversdk.global.login.view.WelcomeDialog;
import com.lanrato.riversdk.global.webview.url.WebUrlBuilder;
import com.lanrato.riversdk.global.webview.url.WebViewLauncher;

import java.util.Map;

/**
 * 在MVP模式中，presenter负责dispatch事件来控制view和model的交互，把尽可能多的行为放入presenter中
 * Activity尽可能多的去做UI初始化工作，直接调用presenter中的方法即可。
 * UIEvent和UILogic尽可能多的放在presenter中,view仅需要调用presenter中的方法即可
 */
public class LoginPresenter {
    /**
     * The content view this presenter drives; each view method checks it for null first and does
     * nothing without one.
     */
    private GlobalLoginContentView view;

    public LoginPresenter(GlobalLoginContentView view){
        this.view = view;
    }

    public void showRegister(){
        if(view != null){
            view.showRegisterView();
        }
    }

    public void showLogin(){
        if(view != null){
            view.showLoginView();
        }
    }

    public void onBackPressed(){
        if(view != null){
            view.onBackPressed();
        }
    }

    /**
     * 用户账号登录
     */
    public void loginWithAccount(Activity activity, String userName, String pwd, ResultCallback<Map<String, String>> callback){
        // Checks run in order, empty username and then empty password, and only the first failing
        // check shows its toast; nothing reaches the manager until both pass.
        if(StringUtils.isEmpty(userName)){
            showToast(activity, "g1_sdk_enter_account_text");
            return;
        }
        if(StringUtils.isEmpty(pwd)){
            showToast(activity, "g1_sdk_enter_pwd_text");
            return;
        }

        // Credentials are sent under the keys LOGIN_USERNAME and LOGIN_PWD with the normal user
        // type, and the bundle is the only thing that carries them to the manager.
        DataBundle bundle = new DataBundle();
        bundle.putStringData("LOGIN_USERNAME", userName);
        bundle.putStringData("LOGIN_PWD", pwd);
        GlobalLoginManager.getInstance().login(activity, UserType.NORMAL_TYPE, bundle, callback);
    }

    /**
     * 游客登录
     */
    public void loginAnonymous(Activity activity, ResultCallback<Map<String, String>> callback){
        // Guest login has no input, so the bundle is null; each third-party login below does the
        // same and differs only in its user type.
        GlobalLoginManager.getInstance().login(activity, UserType.ANYNOMOUS_TYPE, null, callback);
    }

    /**
     * facebook登录
     */
    public void loginFacebook(Activity activity, ResultCallback<Map<String, String>> callback){
        GlobalLoginManager.getInstance().login(activity, UserType.FACEBOOK_TYPE, null, callback);
    }

    /**
     * line登录
     */
    public void loginLine(Activity activity, ResultCallback<Map<String, String>> callback){
        GlobalLoginManager.getInstance().login(activity, UserType.LINE_TYPE, null, callback);
    }

    /**
     * naver登录
     */
    public void loginNaver(Activity activity, ResultCallback<Map<String, String>> callback){
        GlobalLoginManager.getInstance().login(activity, UserType.NAVER_TYPE, null, callback);
    }

    /**
     * twitter登录
     */
    public void loginTwitter(Activity activity, ResultCallback<Map<String, String>> callback){
        GlobalLoginManager.getInstance().login(activity, UserType.TWITTER_TYPE, null, callback);
    }

    /**
     * google登录
     */
    public void loginGoogle(Activity activity, ResultCallback<Map<String, String>> callback){
        GlobalLoginManager.getInstance().login(activity, UserType.GOOGLE_TYPE, null, callback);
    }

    //打开用户协议页面
    public void openUserAgreement(Activity activity){
        // When isVgmSld is true, the Vn service URL is used in place of the built one; the privacy
        // page below makes the same choice.
        WebViewLauncher.openUrl(activity, GlobalSdkUtils.isVgmSld() ? WebUrlBuilder.getServiceUrlVn() : WebUrlBuilder.buildServiceUrl());
    }

    //打开隐私政策页面
    public void openPrivacyPolicy(Activity activity){
        WebViewLauncher.openUrl(activity, GlobalSdkUtils.isVgmSld() ? WebUrlBuilder.getPrivacyUrlVn() : WebUrlBuilder.buildPrivacyUrl());
    }

    //打开帮助页面
    public void openHelpPage(Activity activity){
        WebViewLauncher.openUrl(activity, WebUrlBuilder.buildFindPwdUrl());
    }

    /**
     * 注册账号
     */
    public void registerAccount(Activity activity, String mailAddr, String pwd, String rePwd, ResultCallback<Map<String, String>> callback){
        // Checks run in order: empty mail address, either password empty, then a mismatch. For
        // example, "abc" and "abd" are both non-empty, so they reach the third check and show
        // g1_sdk_password_not_match.
        if(StringUtils.isEmpty(mailAddr)){
            showToast(activity, "g1_sdk_enter_account_text");
            return;
        }
        if(StringUtils.isEmpty(pwd) || StringUtils.isEmpty(rePwd)){
            showToast(activity, "g1_sdk_enter_pwd_text");
            return;
        }
        if(!StringUtils.equals(pwd, rePwd)){
            showToast(activity, "g1_sdk_password_not_match");
            return;
        }
        GlobalLoginManager.getInstance().register(activity, mailAddr, pwd, callback);

    }

    public void closeActivity(Activity activity){
        // A null activity is ignored, and one that is already finishing is skipped so finish is
        // not called twice.
        if(activity != null && !activity.isFinishing()){
            activity.finish();
        }
    }

    /**
     * 展示欢迎页面
     */
    public void showWelcome(final Activity activity){
        if(activity != null){
            //在展示欢迎页面时，隐藏整个界面
            activity.getWindow().getDecorView().findViewById(android.R.id.content).setVisibility(View.GONE);
			GlobalLoginManager.getInstance().showWelcomeToastWithCallback(activity, new WelcomeDialog.OnFinishedListener() {
                
				@Override
				public void onFinished() {
					// Only an SDKLoginActivity is closed when the welcome finishes; any other
					// activity stays open with its content still hidden.
					if(activity instanceof SDKLoginActivity){
                        LoginPresenter.this.closeActivity(activity);
                    }
				}
			});
        }
    }

    //展示tip的toast
    public void showToast(Activity activity, String resStrName) {
        // resStrName is a string resource name, not display text; ToastUtil resolves it and shows
        // it centred.
        ToastUtil.toastByResName(activity, resStrName, Gravity.CENTER);
    }
}
