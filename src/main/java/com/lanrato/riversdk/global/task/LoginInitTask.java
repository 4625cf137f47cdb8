/*
 * Startup task that checks for an update unless the config's RiverSDK.CloseUpdate flag is true. It
 * asks UpdateHelper to check against the passport host's startup_login_cv path, passing the dialog
 * text, message and button label read from resources.
 */
package com.lanrato.riversdk.global.task;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.ignite.SDKTask;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.util.UpdateHelper;
import com.lanrato.riversdk.global.GlobalSDKApi;
import com.lanrato.riversdk.global.config.GlobalConfig;

public class LoginInitTask extends SDKTask {

    private static final String TAG = "SDKUpdateTask";

    private Context context;
    private GlobalSDKApi sdkApi;

    public LoginInitTask(Context context, GlobalSDKApi sdkApi) {
        super(TAG);
        this.context = context;
        this.sdkApi = sdkApi;
    }

    @Override
    public void execute() {
        // 获取将要通知更新的信息,CloseUpdate为true,表示关闭通知
        boolean closeUpdate = GameConfigManager.getInstance().getConfig().getBoolData("RiverSDK.CloseUpdate");
        LogHelper.d(TAG, "closeUpdate:" + closeUpdate);
        if (!closeUpdate) {
            UpdateHelper.checkUpdate(context,
                    GlobalConfig.getPassportUrl() + GlobalConfig.PATH_STARTUP_LOGIN_CV,
                    ResourceUtils.getString(context, "g1_sdk_update_dialog_text"),
                    ResourceUtils.getString(context, "g1_sdk_update_message"),
                    ResourceUtils.getString(context, "g1_sdk_update_btn_text"));
        }
    }
}
