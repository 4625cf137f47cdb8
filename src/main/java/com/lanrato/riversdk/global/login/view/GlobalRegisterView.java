/*
 * Registration page of the login screens, with email, password and repeated password fields and a
 * link back to the login page. A register tap hands all three texts to the shared LoginPresenter
 * with a LoginViewCallback. A successful registration therefore ends as a login does, with the
 * game's login callback, the activity result and the welcome, and a failure shows a toast.
 * Activity results are passed to GlobalLoginManager, as on the login page.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.view.IView;
import com.lanrato.riversdk.global.login.base.GlobalLoginManager;
import com.lanrato.riversdk.global.login.callback.LoginPresenter;
import com.lanrato.riversdk.global.login.callback.LoginViewCallback;

import java.util.Map;

/**
 * 账号注册页面：邮箱、密码和确认密码，注册成功即登录
 */
public class GlobalRegisterView extends IView {

    public static final String TAG = "GlobalRegisterView";

    private final LoginPresenter presenter;
    private final ResultCallback<Map<String, String>> registerCallback;

    private VerifyEditText vetAccount;
    private VerifyEditText vetPwd;
    private VerifyEditText vetRePwd;
    private View btnRegister;
    private View tvBackLogin;

    public static GlobalRegisterView newInstance(Activity activity, LoginPresenter presenter) {
        return new GlobalRegisterView(activity, presenter);
    }

    private GlobalRegisterView(Activity activity, LoginPresenter presenter) {
        super(activity);
        this.presenter = presenter;
        this.registerCallback = new LoginViewCallback(activity, presenter);
        // Inflated into this view itself, so the lookups below depend on it; a field is left null
        // when its id is missing from the layout.
        inflate(activity, ResourceUtils.getLayoutId(activity, "g1_sdk_register_view_layout"), this);
        vetAccount = findViewById(ResourceUtils.getResourceId(activity, "vet_account"));
        vetPwd = findViewById(ResourceUtils.getResourceId(activity, "vet_pwd"));
        vetRePwd = findViewById(ResourceUtils.getResourceId(activity, "vet_re_pwd"));
        btnRegister = findViewById(ResourceUtils.getResourceId(activity, "btn_register"));
        tvBackLogin = findViewById(ResourceUtils.getResourceId(activity, "tv_back_login"));
        btnRegister.setOnClickListener(this);
        tvBackLogin.setOnClickListener(this);
        // Tagged with TAG, as the login page is, so the page can be found by it.
        setTag(TAG);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == btnRegister) {
            // This page passes the three texts as typed and checks none of them itself.
            presenter.registerAccount(mActivity, vetAccount.getText(), vetPwd.getText(), vetRePwd.getText(), registerCallback);
        } else if (v == tvBackLogin) {
            // Switches back to the login page through the presenter.
            presenter.showLogin();
        }
    }

    /**
     * No lifecycle work is needed on this page.
     */
    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Platform sign-in started from this screen answers here.
        GlobalLoginManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }
}
