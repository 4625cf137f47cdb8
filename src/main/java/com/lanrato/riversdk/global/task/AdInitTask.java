/*
 * Startup task that passes GameConfigManager's params to the SDK API to initialize ads, then asks
 * AdManager to preload an ad. The params are read when the task runs, not when it is constructed.
 */
package com.lanrato.riversdk.global.task;

import android.content.Context;

import com.lanrato.riversdk.core.ad.AdManager;
import com.lanrato.riversdk.core.ignite.SDKTask;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.global.GlobalSDKApi;

public class AdInitTask extends SDKTask {

    public static final String TAG = "ADPluginInitTask";

    private Context context;
    private GlobalSDKApi sdkApi;

    public AdInitTask(Context context, GlobalSDKApi sdkApi) {
        super(TAG);
        this.context = context;
        this.sdkApi = sdkApi;
    }

    @Override
    public void execute() {
        sdkApi.initAdSdk(this.context, GameConfigManager.getInstance().getParams());
        AdManager.getInstance().preloadAd(this.context);
    }

}
