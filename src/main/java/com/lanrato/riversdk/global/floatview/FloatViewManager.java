/*
 * Manages one process-wide floating SDK button. init reads the "RiverSDK.ShowFloatView" config
 * flag and the locally cached function info. show and onResume require a logged-in user and an
 * initialized manager, then call showFloatView, which checks canShowFloatView and creates and
 * shows the view on the activity's UI thread. Function info comes from that cache, from
 * loadFunctionList's fetch or from setFunctionInfo, and downloadThenShow fetches its resources
 * first. hide and onPause only hide the view. destroy tears the view down and clears the info and
 * the initialized flag, so the next show initializes again.
 */
package com.lanrato.riversdk.global.floatview;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.floatview.BaseFloatViewManager;
import com.lanrato.riversdk.core.floatview.FloatPermissionHelper;
import com.lanrato.riversdk.core.floatview.download.FunctionResourceDownloader;
import com.lanrato.riversdk.core.floatview.model.FunctionInfo;
import com.lanrato.riversdk.core.floatview.presenter.FloatViewFunctionApi;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.global.floatview.handler.GameHelperFunctionHandler;
import com.lanrato.riversdk.global.floatview.view.GlobalApplyPermissionDialog;
import com.lanrato.riversdk.global.floatview.view.GlobalFloatView;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;

import java.util.concurrent.atomic.AtomicBoolean;

public class FloatViewManager extends BaseFloatViewManager {

    public static final String TAG = "FloatViewManager";
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile FloatViewManager instance = null;

    /**
     * Static and shared: it sends the show statistic and fetches the function list for
     * loadFunctionList.
     */
    private static FloatViewFunctionApi presenter = new GameHelperFunctionHandler();
    /**
     * Stays true until init overwrites it from config, which also defaults to true when the key is
     * absent.
     */
    private AtomicBoolean floatViewEnabled = new AtomicBoolean(true);
    /**
     * Changed only through setDismissed; while it is true, canShowFloatView returns false.
     */
    private AtomicBoolean dismissed = new AtomicBoolean(false);
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private boolean permissionRequesting = false;
    /**
     * Keeps the "show_window" statistic to one send per manager. destroy does not reset it, so the
     * singleton sends it at most once per process.
     */
    private boolean showReported;

    /**
     * Created on the first successful show with that call's activity and reused afterwards.
     * destroy sets it back to null.
     */
    private GlobalFloatView floatView;
    private FunctionInfo functionInfo;
    private FloatPermissionHelper helper;

    private FloatViewManager() {
    }

    public static FloatViewManager getInstance() {
        if (instance == null) {
            synchronized (FloatViewManager.class) {
                if (instance == null) {
                    instance = new FloatViewManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        LogHelper.i(TAG, "init");
        // The helper gets the application context, so it is not tied to the activity passed in.
        helper = new FloatPermissionHelper(context.getApplicationContext());
        boolean isEnabled = GameConfigManager.getInstance().getConfigData().getBoolData("RiverSDK.ShowFloatView", true);
        floatViewEnabled.set(isEnabled);
        // May be null. canShowFloatView then stays false until loadFunctionList or setFunctionInfo
        // supplies info.
        functionInfo = GlobalLoginDao.getInstance().getFloatViewFunInfo(context.getApplicationContext());
        // A direct call to init also counts as initialized, so a later show goes straight to
        // showFloatView.
        initialized.set(true);
    }

    @Override
    public void show(final Activity activity) {
        LogHelper.i(TAG, "show");

        // Without a logged-in user nothing happens. The first call after start or destroy only
        // initializes and returns, so nothing appears until a later show or onResume.
        if(TextUtils.isEmpty(UserSession.getInstance().getUserId())) {
            return;
        }

        if(!isInitialized()){
            initialized.set(true);
            init(activity.getApplicationContext());
            return;
        }

        showFloatView(activity, true);
    }

    private void showFloatView(final Activity activity, boolean needShowPermissionDialog) {
        // The gate is evaluated on the calling thread, before any work is posted to the UI thread.
        boolean shouldShow = canShowFloatView();

        LogHelper.w(TAG,"showFloatView isShow = "+shouldShow);

        if (shouldShow && ActivityUtils.isAlive(activity)) {
            // View creation and show calls are posted to the activity's UI thread, where views
            // must be touched.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //创建悬浮窗
                    createFloatView(activity);
                    // The current info is applied on every show, so info replaced by
                    // loadFunctionList reaches a view that already exists.
                    floatView.setFunctionInfo(functionInfo);
                    floatView.show();
                    floatView.setShowing(true);

                    if (!showReported) {
                        presenter.statisticClick(activity, "1", "显示浮层", "show_window");
                        showReported = true;
                    }
                }
            });
        }
    }

    private void requestOverlayPermission(final Activity activity) {
        permissionRequesting = true;
        showPermissionDialog(activity);
    }

    private void showPermissionDialog(final Activity activity) {
        // Confirm and cancel both clear the requesting flag; only confirm hands the activity to
        // the permission helper. Never-show stores the preference through GlobalLoginDao.
        final GlobalApplyPermissionDialog permissionDialog = new GlobalApplyPermissionDialog(activity, new DialogCallback() {
            @Override
            public void onConfirm() {
                permissionRequesting = false;
                helper.requestPermission(activity);
            }

            @Override
            public void onCancel() {
                permissionRequesting = false;
            }

            @Override
            public void onNeverShow() {
                GlobalLoginDao.getInstance().setFloatViewNeverShow(activity.getApplicationContext(), true);
            }
        });
        permissionDialog.show();
    }

    private void createFloatView(Activity activity) {
        // Builds the view only once, and only for an alive activity with non-null info. Later
        // calls reuse the existing view even when the activity is different.
        if (ActivityUtils.isAlive(activity) && floatView == null) {
            if (functionInfo == null) {
                return;
            }
            // The UI event is tracked only when a view is built, not on each show.
            floatView = new GlobalFloatView(activity, functionInfo);
            //上报统计
            RiverDataMonitor.getInstance().trackEvent("custom_sdk_ui", "floatview", "");
        }
    }

    /**
     * On success the fetched info replaces the cache, then show runs, which only initializes on
     * its first call. Failure and error are only logged, and the old cache is kept.
     */
    public void loadFunctionList(final Activity activity) {
        if (presenter != null) {
            //启动获取函数列表
            presenter.fetchFunctionList(activity.getApplicationContext(), new ResultCallback<FunctionInfo>() {
                @Override
                public void onSuccess(int code, FunctionInfo functionInfo) {
                    // The fetched info replaces the cache even while a view exists. The following
                    // show passes it to that view.
                    FloatViewManager.this.functionInfo = functionInfo;
                    FloatViewManager.this.show(activity);
                }

                @Override
                public void onFailure(int code, String msg) {
                    LogHelper.w(TAG, "getFunctionList onFailure statusCode = " + code + " msg = " + msg);
                }

                @Override
                public void onError(int code, String msg) {
                    LogHelper.e(TAG, "getFunctionList onError msg = " + msg);
                }
            });
        }
    }

    private boolean canShowFloatView() {
        // All of these must hold. Example: sdk_state "1" with two functions shows; sdk_state "0",
        // a null list or an empty list hides. A null sdk_state passes, because "0".equals(null) is
        // false.
        return isFloatViewEnabled() && !isDismissed()
                && functionInfo != null && !"0".equals(functionInfo.getSdk_state())
                && functionInfo.getFunction_lists() != null
                && functionInfo.getFunction_lists().size() != 0;
    }

    @Override
    public void hide(final Activity activity) {
        LogHelper.i(TAG, "hide");

        // The view is only hidden, not released, so the next show reuses it.
        if (floatView != null && ActivityUtils.isAlive(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    floatView.hide();
                    floatView.setShowing(false);
                }
            });
        }
    }

    /**
     * Downloads resources for the cached info; nothing happens when it is null. show runs after
     * the download only if download is true, whatever the success flag logged above says.
     */
    public void downloadThenShow(final Activity activity, final boolean download){
        // With no cached info, nothing is downloaded and the listener never runs.
        if(functionInfo != null) {
            FunctionResourceDownloader.getInstance().download(activity.getApplicationContext(), functionInfo,
                    new FunctionResourceDownloader.DownloadListener() {
                        @Override
                        public void onFinished() {
                            LogHelper.e(TAG, "download onFinished!");
                            LogHelper.e(TAG, "download mSuccessFlag=" + FunctionResourceDownloader.getInstance().isSuccess());
                            if (download) {
                                FloatViewManager.this.show(activity);
                            }
                        }
                    });
        }
    }

    public boolean isInitialized() {
        if(initialized == null){
            return false;
        }
        return initialized.get();
    }

    /**
     * Same gate as show: no user means nothing happens, and an uninitialized manager only
     * initializes.
     */
    public void onResume(Activity activity) {
        LogHelper.i(TAG, "onResume");

        if(TextUtils.isEmpty(UserSession.getInstance().getUserId())) {
            return;
        }

        if(!isInitialized()){
            initialized.set(true);
            init(activity.getApplicationContext());
            return;
        }
        showFloatView(activity, false);
    }

    public void onPause(Activity activity) {
        // Pausing only hides the view; the view and its info stay for onResume.
        hide(activity);
    }

    @Override
    public void destroy() {
        LogHelper.i(TAG, "destroy");
        // The view is hidden and marked not showing before its own teardown runs.
        if (floatView != null) {
            floatView.hide();
            floatView.setShowing(false);
            floatView.destory();
        }
        reference = null;
        floatView = null;
        // With the info and the initialized flag cleared, the next show or onResume re-reads the
        // cache in init and returns without showing.
        functionInfo = null;
        initialized.set(false);
    }

    public boolean isFloatViewEnabled() {
        if(floatViewEnabled == null){
            return false;
        }
        return floatViewEnabled.get();
    }

    public void setFloatViewEnabled(boolean enabled) {
        if (floatViewEnabled != null) {
            floatViewEnabled.set(enabled);
        }
    }

    public boolean isDismissed() {
        if(dismissed == null){
            return false;
        }
        return dismissed.get();
    }

    public void setDismissed(boolean dismiss) {
        if (dismissed != null) {
            dismissed.set(dismiss);
        }
    }

    public FunctionInfo getFunctionInfo() {
        return functionInfo;
    }

    /**
     * An existing view does not receive the new info until the next show or onResume.
     */
    public void setFunctionInfo(FunctionInfo functionInfo) {
        this.functionInfo = functionInfo;
    }
}
