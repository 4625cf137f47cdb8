package com.lanrato.riversdk.core.floatview;

import android.app.Activity;
import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.model.ServerRoleInfo;

import java.lang.ref.WeakReference;

/**
 * Base of the floating-button controllers: the lifecycle they implement and the role the button
 * is shown for.
 */
public abstract class BaseFloatViewManager {

    private static final String TAG = "BaseFloatViewManager";

    protected WeakReference<Activity> reference;
    protected ServerRoleInfo roleInfo;

    public abstract void init(Context context);

    public abstract void show(Activity activity);

    public abstract void hide(Activity activity);

    public abstract void destroy();

    public void setRoleInfo(ServerRoleInfo roleInfo) {
        LogHelper.d(TAG, "setRoleInfo roleInfo=" + roleInfo);
        this.roleInfo = roleInfo;
    }
}
