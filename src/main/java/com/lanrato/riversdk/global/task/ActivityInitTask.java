/*
 * Startup task that loads the SDK config and sets the language, then takes the domain values in
 * GlobalConfig and three base URLs in ApiConstants from that config. After that it initializes the
 * user session, the user info, the stored language and activation collection. The URLs must be
 * derived only after the config has loaded, otherwise the defaults or earlier values would be
 * used.
 */
package com.lanrato.riversdk.global.task;

import android.content.Context;

import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.ignite.SDKTask;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.util.ActivationCollector;
import com.lanrato.riversdk.global.GlobalSDKApi;
import com.lanrato.riversdk.global.business.GlobalSdkUtils;
import com.lanrato.riversdk.global.config.GlobalConfig;
import com.lanrato.riversdk.global.model.GlobalUserInfo;

public class ActivityInitTask extends SDKTask {

    private static final String TAG = "InitSDKParamsTask";

    private Context context;
    private GlobalSDKApi sdkApi;

    public ActivityInitTask(Context context, GlobalSDKApi sdkApi) {
        super(TAG, 3, false);
        this.context = context;
        this.sdkApi = sdkApi;
    }

    @Override
    public void execute() {
        // 加载config文件配置
        GameConfigManager.getInstance().loadConfig(this.context, "com.lanrato.riversdk.core.config.SDKConfig");
        // 设置语言
        GameConfigManager.getInstance().setLanguage(GlobalSdkUtils.getLanguageCountryKey());

        // Set directly rather than through loadDomainConfig, so values from the loaded config
        // replace any earlier ones.
        GlobalConfig.TLD = GameConfigManager.getInstance().getConfig().getStringData("RiverSDK.TLD", GlobalConfig.DEFAULT_TLD);
        GlobalConfig.SLD = GameConfigManager.getInstance().getConfig().getStringData("RiverSDK.SLD", GlobalConfig.DEFAULT_SLD);

        // Config已经配置好，获取EventsApi
        ApiConstants.EVENTS_API = GlobalConfig.getEventsApiUrl();
        // BASE_URL is the passport host, because getBaseUrl is an alias of getPassportUrl. Each
        // getter's own loadDomainConfig does nothing here unless a value came back empty.
        ApiConstants.BASE_URL = GlobalConfig.getBaseUrl();
        ApiConstants.SDK_BASE_URL = GlobalConfig.getSdkBaseUrl();
        // 初始化实体类
        UserSession.getInstance().init(context);

        // Loads the session data only after init has run on the same session object.
        UserSession.getInstance().load(context);

        GlobalUserInfo.getInstance().init(context);
        //设置初始的语言
        GlobalSdkUtils.applyStoredLanguage(context);

        //参数加载成功后，开始激活数据收集
        ActivationCollector.getInstance().init(context);
    }
}
