/*
 * Account login page of the login screens, with name and password fields, a list of accounts saved
 * on the device, links to register, help, terms and privacy, and one button per configured
 * third-party login. Every action goes to the shared LoginPresenter. The account login and all
 * third-party buttons report to one LoginViewCallback, so each login route ends the same way.
 * Sign-in screens that the platform buttons open answer through onActivityResult, which passes
 * them to GlobalLoginManager.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.login.model.LoginAccount;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.view.IView;
import com.lanrato.riversdk.global.business.LoginButtonFactory;
import com.lanrato.riversdk.global.login.account.AccountListAdapter;
import com.lanrato.riversdk.global.login.base.GlobalLoginManager;
import com.lanrato.riversdk.global.login.callback.LoginPresenter;
import com.lanrato.riversdk.global.login.callback.LoginViewCallback;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;

import java.util.ArrayList;
import java.util.Map;

/**
 * 账号登录页面：账号密码、已保存的账号、注册与帮助入口，以及配置的第三方登录按钮
 */
public class GlobalLoginView extends IView {

    public static final String TAG = "GlobalLoginView";

    private final LoginPresenter presenter;
    /**
     * Shared by the account login and every third-party button; on success it calls the game's
     * login callback and shows the welcome.
     */
    private final ResultCallback<Map<String, String>> loginCallback;

    private VerifyEditText vetAccount;
    private VerifyEditText vetPwd;
    private ListView lvAccountList;
    private View btnLogin;
    private View tvRegister;
    private View tvForgetPwd;
    private View tvUserAgreement;
    private View tvPrivacyPolicy;

    /**
     * The only way to build the page, since the constructor is private.
     */
    public static GlobalLoginView newInstance(Activity activity, LoginPresenter presenter) {
        return new GlobalLoginView(activity, presenter);
    }

    private GlobalLoginView(Activity activity, LoginPresenter presenter) {
        super(activity);
        this.presenter = presenter;
        this.loginCallback = new LoginViewCallback(activity, presenter);
        // The layout is inflated into this view itself, so the lookups below must run after it. An
        // id the layout lacks leaves its field null, and the setOnClickListener calls then throw.
        inflate(activity, ResourceUtils.getLayoutId(activity, "g1_sdk_login_view_layout"), this);
        vetAccount = findViewById(ResourceUtils.getResourceId(activity, "vet_account"));
        vetPwd = findViewById(ResourceUtils.getResourceId(activity, "vet_pwd"));
        lvAccountList = findViewById(ResourceUtils.getResourceId(activity, "lv_account_list"));
        btnLogin = findViewById(ResourceUtils.getResourceId(activity, "btn_login"));
        tvRegister = findViewById(ResourceUtils.getResourceId(activity, "tv_register"));
        tvForgetPwd = findViewById(ResourceUtils.getResourceId(activity, "tv_forget_pwd"));
        tvUserAgreement = findViewById(ResourceUtils.getResourceId(activity, "tv_user_agreement"));
        tvPrivacyPolicy = findViewById(ResourceUtils.getResourceId(activity, "tv_privacy_policy"));
        // This page is the listener for all five clickable views, and onClick tells them apart by
        // identity.
        btnLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvForgetPwd.setOnClickListener(this);
        tvUserAgreement.setOnClickListener(this);
        tvPrivacyPolicy.setOnClickListener(this);
        // GlobalLoginContentView finds this page by its tag.
        setTag(TAG);
        initAccountList();
        // The generic findViewById casts to LinearLayout, so the ll_third_login view must be one.
        initThirdLoginButtons(findViewById(ResourceUtils.getResourceId(activity, "ll_third_login")));
    }

    /**
     * Lists the accounts saved on this device; picking one fills in its name and password.
     */
    private void initAccountList() {
        final ArrayList<LoginAccount> accounts = GlobalLoginDao.getInstance().getAccountList(mActivity);
        // With no saved accounts the list gets no adapter and keeps the visibility the layout gave
        // it.
        if (accounts.isEmpty()) {
            return;
        }
        lvAccountList.setAdapter(new AccountListAdapter(mActivity, accounts, new AccountListAdapter.AccountActionListener() {
            @Override
            public void delete(LoginAccount loginAccount) {
                // Removes the account from device storage by its account string; hiding the list
                // is left to empty().
                GlobalLoginDao.getInstance().deleteAccount(mActivity, loginAccount.getAccount());
            }

            @Override
            public void empty() {
                lvAccountList.setVisibility(GONE);
            }
        }));
        lvAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the accounts list read at setup, and the saved password is
                // filled in along with the name.
                vetAccount.setText(accounts.get(position).getAccount());
                vetPwd.setText(accounts.get(position).getPwd());
            }
        });
        // Reached only with at least one saved account.
        lvAccountList.setVisibility(VISIBLE);
    }

    /**
     * One button for each login type of the g1_sdk_third_login_type_array resource, in its order.
     */
    private void initThirdLoginButtons(LinearLayout container) {
        // Each string is converted with UserType.toUserType, and the factory may return null. Such
        // types get no button, and an empty array leaves the container empty.
        String[] types = getResources().getStringArray(ResourceUtils.getArrayId(mActivity, "g1_sdk_third_login_type_array"));
        for (String type : types) {
            BaseAuthorizedLoginButton button = LoginButtonFactory.createLoginButton(UserType.toUserType(type), mActivity,
                    presenter, loginCallback);
            if (button != null) {
                container.addView(button);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == btnLogin) {
            // The texts go to the presenter as typed, and this page does no checking of its own.
            presenter.loginWithAccount(mActivity, vetAccount.getText(), vetPwd.getText(), loginCallback);
        } else if (v == tvRegister) {
            presenter.showRegister();
        } else if (v == tvForgetPwd) {
            presenter.openHelpPage(mActivity);
        } else if (v == tvUserAgreement) {
            presenter.openUserAgreement(mActivity);
        } else if (v == tvPrivacyPolicy) {
            presenter.openPrivacyPolicy(mActivity);
        }
    }

    /**
     * The page needs no work at any lifecycle point; only activity results are handled.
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
