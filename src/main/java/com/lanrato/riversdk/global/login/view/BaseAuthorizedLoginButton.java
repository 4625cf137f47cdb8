/*
 * A clickable login row for one third-party platform. On construction it inflates a shared layout
 * into itself and fills the icon and label from ids the subclass supplies. A click on the row
 * records the click with the data monitor and then calls the subclass's login. Subclasses provide
 * the login type, the icon, the name and the login call, which the shown subclass forwards to the
 * presenter.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.global.login.callback.LoginPresenter;

import java.util.Map;

public abstract class BaseAuthorizedLoginButton extends RelativeLayout{
    protected Context mContext;
    protected LoginPresenter mPresenter;
    /**
     * Stored raw from the typed constructor argument and passed unchanged to login on each click.
     */
    protected ResultCallback mCallback;

    protected View contentView;

    protected RelativeLayout rlLogin;
    protected ImageView ivAppIcon;
    protected TextView tvAppName;

    public BaseAuthorizedLoginButton(Context context, LoginPresenter loginPresenter, ResultCallback<Map<String, String>> callback) {
        super(context);
        this.mContext = context;
        this.mPresenter = loginPresenter;
        this.mCallback = callback;
        // initView runs inside this constructor, so the subclass's icon and name getters are
        // called before the subclass's own fields are set. They can rely only on fields the base
        // has already assigned, such as mContext.
        initView();
    }

    private void initView(){
        // Inflating with this as the root attaches the layout to the button, so contentView is the
        // button itself.
        contentView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "g1_sdk_login_button_layout"), this);
        rlLogin = contentView.findViewById(ResourceUtils.getResourceId(mContext, "rl_login"));
        ivAppIcon = contentView.findViewById(ResourceUtils.getResourceId(mContext, "iv_login_app_icon"));
        tvAppName = contentView.findViewById(ResourceUtils.getResourceId(mContext, "tv_login_app_name"));

        ivAppIcon.setImageResource(getAuthorizedAppIconResId());
        tvAppName.setText(mContext.getString(getAuthorizedAppNameId()));

        rlLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RiverDataMonitor.getInstance().trackViewClick(this,v);
                // The cast needs the constructor's context to be an Activity; any other Context
                // throws ClassCastException on the first click.
                login((Activity) mContext, mCallback);
            }
        });
    }

    //返回登录类型
    public abstract UserType getLoginType();

    //返回登录第三方平台的icon, 存放在drawable的id
    public abstract int getAuthorizedAppIconResId();

    //返回登录第三方平台的名字, 存放在string中的id
    public abstract int getAuthorizedAppNameId();

    //发起对应平台的登录
    public abstract void login(Activity activity, ResultCallback<Map<String, String>> callback);
}
