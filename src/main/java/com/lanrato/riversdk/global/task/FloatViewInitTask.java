/*
 * Background-priority startup task that initializes the remaining SDK pieces in a fixed order.
 * These are the login manager, purchase business, floating view, web-view interceptor, privacy
 * info, resupply plugin, the error-dialog switch, the data monitor's UI ignore list, web operation
 * reports, chunked networking and the job manager. It ends by calling
 * StartupHelper.onInitFinished, so that signal comes only after every earlier step has returned.
 */
package com.lanrato.riversdk.global.task;

import android.content.Context;
import android.os.Process;

import com.lanrato.riversdk.core.ignite.SDKTask;
import com.lanrato.riversdk.core.jobservice.RiverJobManager;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.monitor.WebOperationTrackManager;
import com.lanrato.riversdk.core.net.chunks.ChunksManager;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;
import com.lanrato.riversdk.core.startup.StartupHelper;
import com.lanrato.riversdk.core.util.ErrorDialogHelper;
import com.lanrato.riversdk.global.GlobalSDKApi;
import com.lanrato.riversdk.global.business.PrivacyManager;
import com.lanrato.riversdk.global.floatview.FloatViewManager;
import com.lanrato.riversdk.global.login.base.GlobalLoginManager;
import com.lanrato.riversdk.global.login.view.WelcomeDialog;
import com.lanrato.riversdk.global.webview.GlobalWebviewInterceptor;

import java.util.HashSet;
import java.util.Set;

public class FloatViewInitTask extends SDKTask {

    private static final String TAG = "OtherInitTask";

    private Context context;
    private GlobalSDKApi sdkApi;

    public FloatViewInitTask(Context context, GlobalSDKApi sdkApi) {
        super(TAG);
        // Lowers this task's thread priority so its work yields to foreground threads.
        setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        this.context = context;
        this.sdkApi = sdkApi;
    }

    @Override
    public void execute() {
        //初始化Loginmanager
        GlobalLoginManager.getInstance().getLoginManager(this.context);

        sdkApi.getPurchaseBusiness().init(this.context);

        FloatViewManager.getInstance().init(this.context);

        //init WebViewInterceptor
        sdkApi.initWebInterceptor(this.context, "global", GlobalWebviewInterceptor.class);

        PrivacyManager.getInstance().initSdkInfo(context);

        ResupplyPlugin.getInstance().init(context);

        // RiverSDK.HideErrorDialog defaults to false, so error dialogs stay visible unless the
        // config turns the flag on.
        ErrorDialogHelper.setHideErrorDialog(GameConfigManager.getInstance().getConfig().getBoolData("RiverSDK.HideErrorDialog", false));

        // Gives the data monitor's UI ignore list a set holding WelcomeDialog's fully qualified
        // class name.
        Set<String> ignoreUIList = new HashSet<>();
        ignoreUIList.add(WelcomeDialog.class.getName());
        RiverDataMonitor.getInstance().addIgoreUIShowList(ignoreUIList);

        //设置统计日志收集
        WebOperationTrackManager.getInstance().reportExistedOperations();

        ChunksManager.init(context);

        RiverJobManager.getInstance().init(this.context);

        StartupHelper.onInitFinished();
    }
}
