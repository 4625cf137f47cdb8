/*
 * Startup task that reports SDK initialization to the data monitor, then runs the SDK API's
 * handleInit with the loaded config and the INIT callback registered in SDKCallbackInstance.
 */
package com.lanrato.riversdk.global.task;

import android.content.Context;
import android.os.Process;

import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.ignite.SDKTask;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.global.GlobalSDKApi;

public class PurchaseInitTask extends SDKTask {

    private static final String TAG = "CallbackTask";

    private Context context;
    private GlobalSDKApi sdkApi;

    public PurchaseInitTask(Context context, GlobalSDKApi sdkApi) {
        super(TAG, 4, true);
        // Keeps the default thread priority, unlike FloatViewInitTask, which runs at background
        // priority.
        setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        this.context = context;
        this.sdkApi = sdkApi;
    }

    /**
     * Reports SDK init to monitoring, then runs init with the loaded config and the registered
     * INIT callback, which must be an SDKCallback.
     */
    @Override
    public void execute() {
        // 启动流程的入口，这里告知激活初始化信息
        RiverDataMonitor.getInstance().trackSDKInit();

        // The callback is looked up when the task runs, not when it is constructed, so a
        // registration made in between is still picked up.
        sdkApi.handleInit(context, GameConfigManager.getInstance().getConfig(),
                SDKCallbackInstance.getInstance()
                        .getCallback(SDKCallbackInstance.SDKCallbackType.INIT));
    }
}
