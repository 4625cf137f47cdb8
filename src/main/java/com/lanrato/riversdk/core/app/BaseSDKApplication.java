package com.lanrato.riversdk.core.app;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.core.helper.DeveloperModeConfig;
import com.lanrato.riversdk.core.model.GameConfigManager;

/**
 * The SDK's part of the game's Application, started by RiverSDKApplicationProxy.
 */
public class BaseSDKApplication {
    private static final String TAG = "BaseSDKApplication";

    /**
     * Loads the SDK settings, so they are there before the game starts the SDK.
     */
    public void onCreate(Context context) {
        GameConfigManager.getInstance().loadConfig(context, "com.lanrato.riversdk.core.config.SDKConfig");
    }

    /**
     * Logs under the SDK's name; debug output only in a debuggable build.
     */
    protected void initDebug(Context context, String sdkName) {
        boolean debug = DeveloperModeConfig.isDeveloperMode();
        LogHelper.init(context, sdkName, debug);
        LogHelper.d(TAG, "initDebug " + sdkName + " debug=" + debug);
    }
}
